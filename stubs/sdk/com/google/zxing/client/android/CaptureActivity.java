// Stand-in for zxing's Android scanner activity (com.google.zxing.client.android.CaptureActivity of the
// barcode scanner library), which no registry serves. It shows the camera under a viewfinder, hands
// preview frames to the app's ResultHandler / DecodeHandler and broadcasts
// com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION when it closes.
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

	/** Closes the scanner after five minutes without a result; onActivity() restarts the count. */
	public static final class InactivityTimer implements Runnable {
		public final Activity activity;
		public final Handler handler = new Handler();

		public InactivityTimer(Activity activity) {
			this.activity = activity;
			onActivity();
		}

		public void onActivity() {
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

	public Handler handler;
	public ViewfinderView viewfinderView;
	public InactivityTimer inactivityTimer;
	public ScanFeedback scanFeedback;
	public Canvas thumbnailCanvas = new Canvas();
	public Paint pointPaint = new Paint();
	public ViewGroup resultContainer;
	public ImageView resultImage;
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
		viewfinderView = new ViewfinderView(this);
		root.addView(viewfinderView);
		resultContainer = new RelativeLayout(this);
		root.addView(resultContainer);
		resultImage = new ImageView(this);
		message = new TextView(this);
		root.addView(message, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(root);
		pointPaint.setColor(0xC000FF00);
		inactivityTimer = new InactivityTimer(this);
		scanFeedback = new ScanFeedback(this);
	}

	/** Redraws the viewfinder after a result. */
	public void drawViewfinder() {
		viewfinderView.invalidate();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		cameraManager = new CameraManager(holder);
		if (cameraManager.camera == null) {
			finish();
			return;
		}
		// The result handler starts in its SUCCESS state; restart_preview asks for the first frame.
		handler = new ResultHandler(this, cameraManager, 0);
		handler.sendEmptyMessage(R.id.restart_preview);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopScanning();
	}

	public void stopScanning() {
		if (handler != null) {
			Message.obtain(((ResultHandler) handler).decodeThread.getHandler(), R.id.quit).sendToTarget();
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (cameraManager != null) {
			cameraManager.close();
			cameraManager = null;
		}
	}

	@Override
	protected void onDestroy() {
		stopScanning();
		inactivityTimer.handler.removeCallbacks(inactivityTimer);
		if (scanFeedback.mediaPlayer != null) {
			scanFeedback.mediaPlayer.release();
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
