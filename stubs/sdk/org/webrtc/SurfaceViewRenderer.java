// Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer (libwebrtc Android SDK): counts the frames it gets and reports
// the first frame and size changes to its RendererEvents; it draws no GL.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

	RendererCommon.RendererEvents rendererEvents;
	boolean initialized;
	boolean mirror;
	long framesRendered;
	int frameWidth;
	int frameHeight;

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
		this.rendererEvents = rendererEvents;
		initialized = true;
	}

	public void setMirror(boolean mirror) {
		this.mirror = mirror;
	}

	public void release() {
		initialized = false;
		rendererEvents = null;
	}

	@Override
	public void onFrame(VideoFrame frame) {
		if (!initialized)
			return;
		RendererCommon.RendererEvents events = rendererEvents;
		if (framesRendered++ == 0 && events != null)
			events.onFirstFrameRendered();
		if (frameWidth != frame.getRotatedWidth() || frameHeight != frame.getRotatedHeight()) {
			frameWidth = frame.getRotatedWidth();
			frameHeight = frame.getRotatedHeight();
			if (events != null)
				events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
		}
	}
}
