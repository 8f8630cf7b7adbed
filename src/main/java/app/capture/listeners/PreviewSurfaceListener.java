/*
 * Opens the recorded video at activity.resultPath on the texture view's surface as soon as that
 * surface exists, and stores the player in the activity. The prepared listener fills in the
 * duration and the seek bar range. The video's size is then handed to the view, and the relayout
 * sizes the view to the video.
 */
package app.capture.listeners;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.e1c.mobile.CaptureActivity;

import java.io.IOException;

/**
 * Once the video view's surface exists, opens the recorded video on it and sizes the view to the
 * video.
 */
public class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {

	public final CaptureActivity activity;
	public final CaptureActivity.AspectTextureView view;

	public PreviewSurfaceListener(CaptureActivity activity, CaptureActivity.AspectTextureView view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		MediaPlayer player = new MediaPlayer();
		// Stored before setup, so the activity holds the player even when opening the file fails.
		activity.mediaPlayer = player;
		try {
			player.setDataSource(activity.resultPath);
			player.setSurface(new Surface(surface));
			player.setOnPreparedListener(new PlayerPreparedListener(activity));
			// prepare() blocks until the file is ready, so the video size read below is known; an
			// IOException is only printed.
			player.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
		view.videoWidth = player.getVideoWidth();
		view.videoHeight = player.getVideoHeight();
		view.requestLayout();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the SurfaceTexture be released when the view's surface goes away.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
