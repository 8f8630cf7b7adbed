/*
 * A video surface that watches the rotated size of incoming frames. When the size changes, it asks
 * its UIVideoRenderer parent to lay itself out again on the UI thread, then renders the frame as
 * usual.
 */
package app.capture.listeners;

import android.content.Context;

import com.e1c.mobile.App;
import com.e1c.mobile.UIVideoRenderer;

import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

public class SizeAwareVideoView extends SurfaceViewRenderer {

	/**
	 * The size starts at 0x0, so the first frame with real dimensions always triggers a layout.
	 */
	public Size frameSize = new Size(0, 0);

	public SizeAwareVideoView(Context context) {
		super(context);
	}

	@Override
	public void onFrame(VideoFrame frame) {
		int videoWidth = frame.getRotatedWidth();
		int videoHeight = frame.getRotatedHeight();

		if (frameSize.width != videoWidth || frameSize.height != videoHeight) {
			frameSize.width = videoWidth;
			frameSize.height = videoHeight;

			// The parent must be a UIVideoRenderer; any other parent type fails this cast.
			UIVideoRenderer parent = (UIVideoRenderer) getParent();
			if (parent != null)
				App.sActivity.runOnUiThread(parent::layoutRenderer);
		}

		// Every frame is rendered, whether or not its size changed.
		super.onFrame(frame);
	}
}
