// Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer (libwebrtc Android SDK): a SurfaceView that takes frames; it
// draws no GL.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
	}

	public void setMirror(boolean mirror) {
		setScaleX(mirror ? -1 : 1);
	}

	public void release() {
	}

	@Override
	public void onFrame(VideoFrame frame) {
	}
}
