// Stand-in for zxing's Android camera manager (com.google.zxing.client.android.camera.CameraManager of the
// barcode scanner library, old Camera API): opens the back camera on the scanner's surface and hands one
// preview frame at a time, cropped to the centred frame, to a handler as a DecodeRequest.
package com.google.zxing.client.android.oldcamera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import barcode.scan.feedback.DecodeRequest;

public final class CameraManager implements Camera.PreviewCallback {

	/** The result handler that drives this manager (set by ResultHandler). */
	public Handler resultHandler;
	public Camera camera;
	public Handler previewHandler;
	public int previewMessage;

	public CameraManager(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
	}

	public static Rect centredFrame(int width, int height) {
		return new Rect(width / 8, height / 4, width - width / 8, height - height / 4);
	}

	/** Sends the next preview frame to handler as message what. */
	public void requestPreviewFrame(Handler handler, int what) {
		if (camera != null) {
			previewHandler = handler;
			previewMessage = what;
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Handler handler = previewHandler;
		if (handler != null) {
			previewHandler = null;
			Camera.Size size = camera.getParameters().getPreviewSize();
			handler.obtainMessage(previewMessage, new DecodeRequest(data, size.width, size.height,
					centredFrame(size.width, size.height))).sendToTarget();
		}
	}

	public void close() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
