/*
 * Hosts one WebRTC video renderer as the only child of a view controlled from native code. A track
 * id picks a video track from the shared registry, and the renderer is added to that track as its
 * sink. Showing the view reattaches the last track, while hiding or detaching it removes the sink
 * and releases the renderer. Layout either stretches the renderer over the view or fits the frame
 * inside it with its aspect ratio kept. A bounds change relays out the renderer and scrolls the
 * view by the screen offset.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import app.capture.listeners.MediaStreamRegistry;
import app.capture.listeners.SizeAwareVideoView;

import org.webrtc.VideoTrack;

public class UIVideoRenderer extends UIView {

    public SizeAwareVideoView renderer;
    /**
     * 1 stretches the renderer over the whole view; any other value keeps the frame's aspect ratio
     * (see layoutRenderer).
     */
    public int videoMode;
    /**
     * -1 means no track has been added yet, and setVisible reattaches a track only when this is
     * not -1.
     */
    public int trackId;
    public boolean mirrored;

    @Keep
    public static IView create(long view) {
        return new UIVideoRenderer(view);
    }

    public UIVideoRenderer(long view) {
        super(App.sActivity.getApplicationContext());

        // Makes sure the shared EGL context exists before a renderer needs it
        MediaStreamRegistry.getInstance();
        videoMode = 0;
        trackId = -1;
        mirrored = false;
        nativeView = view;
    }

    @Override
    public void doSyncChildren(IView[] views) {}

    /**
     * Showing the view reattaches the last track. Hiding it detaches the renderer from the track and
     * releases it and its surface; a later show creates a new one.
     */
    @Override
    public void setVisible(boolean renderVideo) {
        super.setVisible(renderVideo);
        if (renderVideo && trackId != -1) {
            addVideoTrack(trackId);
        }
        // The track id is kept, so a later show builds a new renderer through addVideoTrack and
        // attaches it to the same track.
        if (!renderVideo && renderer != null) {
            VideoTrack track = MediaStreamRegistry.getInstance().videoTracks.get(trackId);
            if (track != null)
                track.removeSink(renderer);
            removeView(renderer);
            renderer.release();
            renderer = null;
        }
    }

    @Override
    public void setBounds(float screenLeft, float screenTop, float width, float height) {
        // Layout is redone only when the size changes, but the position below is updated on every
        // call.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            if (isPreLollipop) {
                int originLeft = Math.round(posX - width / 2f);
                int originTop = Math.round(posY - height / 2f);
                this.layout(originLeft, originTop, originLeft + Math.round(width), originTop + Math.round(height));
                // A child exists only after addVideoTrack has created the renderer, so renderer is
                // not null here.
                if (getChildCount() > 0) {
                    layoutRenderer();
                    renderer.requestLayout();
                }
            } else {
                if (getChildCount() > 0) {
                    layoutRenderer();
                    renderer.requestLayout();
                }
            }
        }
        left = screenLeft;
        top = screenTop;
        // Scrolls this view's content by the rounded screen offset.
        scrollTo(Math.round(screenLeft), Math.round(screenTop));
    }

    @Override
    public void detachNative() {
        // A child count of 1 means the renderer is attached and must be detached from the track and
        // released.
        if (getChildCount() == 1) {
            VideoTrack track = MediaStreamRegistry.getInstance().videoTracks.get(trackId);
            if (track != null)
                track.removeSink(renderer);
            removeView(renderer);
            renderer.release();
            renderer = null;
        }
        super.detachNative();
    }

    @Override
    public void traceViews(int level) {}

    @Keep
    public void setMirror(boolean mirror) {
        // Stored so that a renderer created later in addVideoTrack gets the same mirroring.
        mirrored = mirror;
        if (renderer != null) {
            renderer.setMirror(mirror);
        }
    }

    @Keep
    public void setVideoMode(int mode) {
        videoMode = mode;
        // Takes effect at once when a renderer exists; otherwise layoutRenderer returns early.
        layoutRenderer();
    }

    @Keep
    public void addVideoTrack(long id) {
        // The renderer is created only when there is no child. Later calls reuse it, detach it from
        // the previous track and attach the new track as a sink.
        if (getChildCount() == 0) {
            renderer = new SizeAwareVideoView(App.sActivity.getApplicationContext());
            renderer.init(MediaStreamRegistry.getInstance().eglBase.getEglBaseContext(), null);
            // The selected id is checked only when the renderer is created, so switching to
            // another track later does not change the Z order.
            if ((int) id == MediaStreamRegistry.getInstance().selectedId) {
                renderer.setZOrderMediaOverlay(true);
            }

            addView(renderer);
            renderer.setMirror(mirrored);
        }
        // When the registry has no track for the old id, nothing is detached.
        VideoTrack previous = MediaStreamRegistry.getInstance().videoTracks.get(trackId);
        if (previous != null)
            previous.removeSink(renderer);
        // Narrowed to int to match trackId, the same cast used in the selected-id check above.
        trackId = (int) id;
        VideoTrack track = MediaStreamRegistry.getInstance().videoTracks.get(trackId);
        if (track != null) {
            track.addSink(renderer);
        }
        renderer.requestLayout();
    }

    public void layoutRenderer() {
        if (renderer == null) {
            return;
        }

        final org.webrtc.Size rendererSize = renderer.frameSize;
        // Without a known frame size (null or zero width), or in mode 1, the renderer fills the
        // whole view.
        if (rendererSize == null || rendererSize.width == 0 || videoMode == 1) {
            renderer.layout(0, 0, Math.round(width), Math.round(height));
        } else {
            float videoRatio = (float) rendererSize.width / rendererSize.height;
            float viewRatio = width / height;

            float inPictureW, inPictureH;
            int inPictureLeft, inPictureTop;

            // A frame wider than the view fills the width and is centred vertically. For example,
            // 640x480 video (ratio 1.33) in a 400x400 view gives 400x300 at top 50. Otherwise the
            // frame fills the height and is centred horizontally.
            if (videoRatio > viewRatio) {
                inPictureW = width;
                inPictureH = width / videoRatio;
                inPictureLeft = 0;
                inPictureTop = Math.round((height - inPictureH) / 2f);
            } else {
                inPictureH = height;
                inPictureW = height * videoRatio;
                inPictureLeft = Math.round((width - inPictureW) / 2f);
                inPictureTop = 0;
            }
            renderer.layout(inPictureLeft, inPictureTop,
                    inPictureLeft + Math.round(inPictureW), inPictureTop + Math.round(inPictureH));
        }
    }
}
