// Stand-in for zxing's Android scanner activity (com.google.zxing.client.android.CaptureActivity of the
// barcode scanner library, under the shrunk member names the app uses), which no registry serves. It shows
// the camera under a viewfinder, hands preview frames to the app's ResultHandler / DecodeHandler and
// broadcasts com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION when it closes.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import barcode.scan.feedback.ResultHandler;
import barcode.scan.feedback.ScanFeedback;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.oldcamera.CameraManager;
import com.kl1c.mobil.sklad.R;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	/** The camera manager as the result handler knows it. */
	public interface d_2 {
	}

	/** Closes the scanner after five minutes without a result; b() restarts the count. */
	public static final class InactivityTimer implements Runnable {
		public final Activity activity;
		public final Handler handler = new Handler();

		public InactivityTimer(Activity activity) {
			this.activity = activity;
			b();
		}

		public void b() {
			handler.removeCallbacks(this);
			handler.postDelayed(this, 5 * 60 * 1000);
		}

		@Override
		public void run() {
			activity.finish();
		}
	}

	/** The scanner on screen, for the static calls. */
	public static CaptureActivity current;

	public Handler d;
	public ViewfinderView e_3;
	public InactivityTimer h;
	public ScanFeedback i;
	public Canvas w = new Canvas();
	public Paint x = new Paint();
	public ViewGroup k;
	public ImageView l;
	public TextView message;
	public CameraManager cameraManager;

	public static void showScanner(Context context, String title, int mode) {
		Intent intent = new Intent(context, CaptureActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("mode", mode);
		context.startActivity(intent);
	}

	public static void closeScanner() {
		if (current != null) {
			current.finish();
		}
	}

	public static void showResultMessage(boolean isSuccess, String text) {
		if (current != null) {
			current.message.setText(text);
			current.message.setTextColor(isSuccess ? Color.GREEN : Color.RED);
		}
	}

	/** Draws a line between two result points of the thumbnail, scaled by scaleFactor. */
	public static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
		if (a != null && b != null) {
			canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(), scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setTitle(getIntent().getStringExtra("title"));
		FrameLayout root = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		root.addView(preview);
		e_3 = new ViewfinderView(this);
		root.addView(e_3);
		k = new RelativeLayout(this);
		root.addView(k);
		l = new ImageView(this);
		message = new TextView(this);
		root.addView(message, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(root);
		x.setColor(0xC000FF00);
		h = new InactivityTimer(this);
		i = new ScanFeedback(this);
	}

	/** Redraws the viewfinder after a result. */
	public void d() {
		e_3.invalidate();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		cameraManager = new CameraManager(holder);
		if (cameraManager.camera == null) {
			finish();
			return;
		}
		// The result handler starts in its SUCCESS state; restart_preview asks for the first frame.
		d = new ResultHandler(this, cameraManager, 0);
		d.sendEmptyMessage(R.id.restart_preview);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopScanning();
	}

	public void stopScanning() {
		if (d != null) {
			Message.obtain(((ResultHandler) d).decodeThread.getHandler(), R.id.quit).sendToTarget();
			d.removeCallbacksAndMessages(null);
			d = null;
		}
		if (cameraManager != null) {
			cameraManager.close();
			cameraManager = null;
		}
	}

	@Override
	protected void onDestroy() {
		stopScanning();
		h.handler.removeCallbacks(h);
		if (i.mediaPlayer != null) {
			i.mediaPlayer.release();
		}
		if (current == this) {
			current = null;
		}
		// Sent to each receiver by name, as the result handler does, since receivers declared in the
		// manifest get no implicit broadcasts from API 26.
		Intent intent = new Intent("com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION");
		for (ResolveInfo info : getPackageManager().queryBroadcastReceivers(intent, 0)) {
			sendBroadcast(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
		}
		super.onDestroy();
	}
}
