// Stand-in for WebRTC's org.webrtc.Camera2Enumerator (libwebrtc Android SDK): lists the cameras of
// android.hardware.camera2.CameraManager.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {

	final Context context;
	final CameraManager cameraManager;

	public Camera2Enumerator(Context context) {
		this.context = context;
		cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
	}

	public String[] getDeviceNames() {
		try {
			return cameraManager.getCameraIdList();
		} catch (CameraAccessException e) {
			return new String[0];
		}
	}

	public boolean isFrontFacing(String deviceName) {
		return lensFacing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT;
	}

	public boolean isBackFacing(String deviceName) {
		return lensFacing(deviceName) == CameraCharacteristics.LENS_FACING_BACK;
	}

	/**
	 * The events handler goes to a Camera2Capturer that ignores it in this stub, whereas WebRTC's
	 * capturer reports camera opening, errors and closing to it.
	 */
	public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
		return new Camera2Capturer(context, deviceName, eventsHandler);
	}

	int lensFacing(String deviceName) {
		try {
			Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
			return facing == null ? -1 : facing;
		} catch (CameraAccessException e) {
			return -1;
		}
	}
}
