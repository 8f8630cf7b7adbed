/*
 * Drives CaptureActivity in photo and video mode over simulated cameras under Robolectric. It
 * covers the legacy Camera API (Media.camera, handled by CameraOldImpl) and camera2
 * (Media.camera2, handled by CameraNewImpl), with the chosen class kept in the static
 * CaptureActivity.cameraClass. Each test starts the host, declares the phone's cameras, shows the
 * activity with a handle, taps buttons and reads the single NativeOnResult report through
 * result(), which CaptureAudioTest also uses. Other tests cover focusing before the tap, a retake
 * while a save is pending, flash and back handling, video recording and playback, and the static
 * camera queries.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import engine.EngineLog;
import engine.Host;
import engine.Media;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureCameraTest
{
	/** The capture's report to the engine, once it came: handle, path, mime, code, text. */
	static List<Object> result()
	{
		// Waits up to 3 s for the report and then requires exactly one, so a capture that reported
		// twice fails here.
		assertTrue(Media.until(() -> !EngineLog.calls("CaptureActivity.NativeOnResult").isEmpty(), 3000));
		assertEquals(1, EngineLog.calls("CaptureActivity.NativeOnResult").size());
		return Arrays.asList(EngineLog.calls("CaptureActivity.NativeOnResult").get(0).args);
	}

	static void photo(long handle, int facing, int width, int height) throws Exception
	{
		// Red on the left and blue on the right lets assertUprightMirrored1600x1200 tell how the
		// picture was flipped and turned.
		Media.see("#FF0000,#0000FF");
		CaptureActivity.show(handle, CaptureActivity.MODE_PHOTO, facing, width, height, 90, false, 0, false, null, 0, false, 0,
			0, false, false, true);
		CaptureActivity ca = (CaptureActivity) Media.launch();
		// Each step waits for its button because the camera opens and the picture is taken
		// asynchronously.
		assertTrue(Media.until(() -> ca.captureButton != null, 2000));
		ca.captureButton.performClick();
		assertTrue(Media.until(() -> ca.okButton != null, 3000));
		ca.okButton.performClick();
	}

	/** The saved photo: a 4:3 request gets the nearest 4:3 size, the front camera's picture is mirrored back and stood upright. */
	static void assertUprightMirrored1600x1200(String path)
	{
		Bitmap photo = BitmapFactory.decodeFile(path);
		// Width 1200 and height 1600 show that the 1600x1200 picture was turned a quarter to stand
		// upright.
		assertEquals(1200, photo.getWidth());
		assertEquals(1600, photo.getHeight());
		// the scene is red on the left, blue on the right: mirrored and turned a quarter, red comes on top
		int top = photo.getPixel(600, 20), bottom = photo.getPixel(600, 1580);
		// The thresholds 200 and 60 leave room for JPEG compression shifting the colours.
		assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
		assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);
	}

	@Test
	public void photoOfTheOldCameraIsSavedAndReported() throws Exception
	{
		Host.start();
		Media.camera(1, true, "1600x1200,1280x720,640x480");
		// The answer is the count followed by width and height pairs in the declared order: 3
		// sizes give 1 + 6 = 7 ints.
		assertArrayEquals(new int[] {3, 1600, 1200, 1280, 720, 640, 480}, CaptureActivity.getSupportedCameraResolutions(1));
		// A 1200x900 request is 4:3; of the 4:3 sizes 1600x1200 and 640x480, 1600x1200 is nearer
		// (400 against 560 in width), so it is taken.
		photo(5, 1, 1200, 900);
		// Only legacy cameras are declared here, so the old implementation is chosen.
		assertEquals(CameraOldImpl.class, CaptureActivity.cameraClass);
		List<Object> r = result();
		assertEquals(Arrays.asList(5L, "image/jpeg", 0, null), Arrays.asList(r.get(0), r.get(2), r.get(3), r.get(4)));
		// The photo is saved in the cache's multimedia/photo folder, named by eight date digits
		// and six time digits.
		assertTrue(((String) r.get(1)).matches(".*/cache/multimedia/photo/\\d{8}_\\d{6}\\.jpg"));
		assertUprightMirrored1600x1200((String) r.get(1));
	}

	@Test
	public void photoOfTheCamera2CameraIsSavedAndReported() throws Exception
	{
		Host.start();
		Media.camera2("0", false, 1, "1600x1200,1280x720,640x480", "1920x1080,1280x720");
		Media.camera2("1", true, 1, "1600x1200,1280x720,640x480", "1920x1080,1280x720");
		photo(6, 1, 1200, 900);
		// With camera2 cameras declared, CameraNewImpl is chosen, and the same 1200x900 request
		// gives the same upright, mirrored 1600x1200 picture.
		assertEquals(CameraNewImpl.class, CaptureActivity.cameraClass);
		List<Object> r = result();
		assertEquals(Arrays.asList(6L, "image/jpeg", 0), Arrays.asList(r.get(0), r.get(2), r.get(3)));
		assertUprightMirrored1600x1200((String) r.get(1));
	}

	@Test
	public void theCamera2PreviewFocusesWithoutTakingAPictureUntilTheUserTaps() throws Exception
	{
		Host.start();
		// a lens that focuses only when asked: no continuous focus
		Media.camera2("0", false, 1, "1600x1200,640x480", "1280x720");
		CameraManager cameras = (CameraManager) Host.screen.getSystemService(Context.CAMERA_SERVICE);
		// Modes 0 and 1 are CONTROL_AF_MODE_OFF and CONTROL_AF_MODE_AUTO.
		shadowOf(cameras.getCameraCharacteristics("0")).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1});
		CaptureActivity.show(10, CaptureActivity.MODE_PHOTO, 0, 1600, 1200, 90, false, 0, false, null, 0, false, 0, 0, false, false, false);
		CaptureActivity ca = (CaptureActivity) Media.launch();
		assertTrue(Media.until(() -> ca.captureButton != null, 2000));
		Media.idle(500);
		// Half a second after the preview appears, the activity is still capturing and has no OK
		// button, so focusing did not take a picture.
		assertTrue(ca.capturing && ca.okButton == null);
		ca.captureButton.performClick();
		assertTrue(Media.until(() -> ca.okButton != null, 3000));
		ca.okButton.performClick();
		List<Object> r = result();
		assertEquals(Arrays.asList(10L, "image/jpeg", 0), Arrays.asList(r.get(0), r.get(2), r.get(3)));
	}

	@Test
	public void aPhotoRetakenWhileTheFirstIsSavingIsWaitedForOnOk() throws Exception
	{
		Host.start();
		Media.camera(0, false, "1280x960");
		// the photos are saved when the test lets them
		List<Runnable> saves = new ArrayList<>();
		// Async tasks are collected in saves instead of running, so each photo save waits until
		// the test runs it.
		ShadowPausedAsyncTask.overrideExecutor(saves::add);
		CaptureActivity.show(11, CaptureActivity.MODE_PHOTO, 0, 0, 0, 90, false, 0, false, null, 0, false, 0, 0, false, false, false);
		CaptureActivity ca = (CaptureActivity) Media.launch();
		assertTrue(Media.until(() -> ca.captureButton != null, 2000));
		ca.captureButton.performClick();
		assertTrue(Media.until(() -> ca.okButton != null, 3000));
		// Back from the first photo's review returns to the camera while that photo's save is
		// still pending.
		ca.onBackPressed();
		assertTrue(Media.until(() -> ca.captureButton != null, 2000));
		ca.captureButton.performClick();
		assertTrue(Media.until(() -> ca.okButton != null, 3000));
		// the first photo's save ends only now, after the retake
		saves.get(0).run();
		Media.idle(10);
		ca.okButton.performClick();
		// OK with the second save still pending does not finish the activity; it waits for the
		// save.
		assertFalse(ca.isFinishing());
		saves.get(1).run();
		// Once the second save runs, exactly one report follows, not one per photo taken.
		List<Object> r = result();
		assertEquals(Arrays.asList(11L, "image/jpeg", 0), Arrays.asList(r.get(0), r.get(2), r.get(3)));
	}

	@Test
	public void backFromThePhotoGoesToTheCameraAndThenCancels() throws Exception
	{
		Host.start();
		Media.camera(0, false, "1280x960");
		CaptureActivity.show(7, CaptureActivity.MODE_PHOTO, 0, 0, 0, 90, false, 2, false, null, 0, false, 0, 0, false, false, false);
		CaptureActivity ca = (CaptureActivity) Media.launch();
		assertTrue(Media.until(() -> ca.flashButton != null, 2000));
		ca.flashButton.performClick();
		assertEquals(0, ca.flashMode);
		// One tap on the flash button leaves flashMode 0 and the legacy camera's flash parameter
		// off.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, ((CameraOldImpl) ca.capturer).camera.getParameters().getFlashMode());
		ca.captureButton.performClick();
		assertTrue(Media.until(() -> ca.okButton != null, 3000));
		ca.onBackPressed();
		// Back from the review returns to capturing with no preview layout, without finishing the
		// activity.
		assertTrue(ca.capturing && ca.previewLayout == null && !ca.isFinishing());
		assertTrue(Media.until(() -> ca.closeButton != null && ca.captureButton != null, 2000));
		ca.closeButton.performClick();
		// Closing from the camera cancels: code 1, with no path, mime or text.
		assertEquals(Arrays.asList(7L, null, null, 1, null), result());
	}

	@Test
	public void videoIsRecordedPlayedBackAndReported() throws Exception
	{
		Host.start();
		Media.camera(0, false, "1280x960");
		Media.camera(1, true, "640x480");
		CaptureActivity.show(8, CaptureActivity.MODE_VIDEO, 0, 0, 0, 0, false, 0, false, null, 0, false, 0, 0, false, false, false);
		CaptureActivity ca = (CaptureActivity) Media.launch();
		assertTrue(Media.until(() -> ca.captureButton != null && ca.switchButton != null, 2000));
		ca.captureButton.performClick();
		// A second camera makes the switch button appear, and it is removed while recording.
		assertTrue(ca.recording && ca.switchButton == null);
		Media.idle(2000);
		ca.captureButton.performClick();
		assertTrue(Media.until(() -> ca.mediaPlayer != null, 2000));
		// Stopping after 2000 ms prepares the player, and the duration shows 00:02.
		assertEquals("00:02", ca.durationText.getText().toString());
		ca.playButton.performClick();
		Media.idle(1100);
		assertTrue(ca.playing);
		// 1.1 s into playback the elapsed time reads 00:01; by 2.5 s the 2 s clip has ended.
		assertEquals("00:01", ca.elapsedText.getText().toString());
		Media.idle(1400);
		assertFalse(ca.playing);
		ca.okButton.performClick();
		List<Object> r = result();
		assertEquals(Arrays.asList(8L, "video/mp4", 0), Arrays.asList(r.get(0), r.get(2), r.get(3)));
		// The saved video lasts 2000 ms within 50 ms.
		assertEquals(2000, Media.length((String) r.get(1)), 50);
	}

	@Test
	public void cameraQueriesAnswerFromThePhonesCameras()
	{
		Host.start();
		// With no cameras declared, support is false and the resolutions are null.
		assertFalse(CaptureActivity.isCameraSupported());
		assertNull(CaptureActivity.getSupportedCameraResolutions(0));
		Media.camera2("0", false, 3, "1600x1200,640x480", "1280x720");
		assertTrue(CaptureActivity.isCameraSupported());
		assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(0));
		assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(1));
		// Only the first size list is answered, 1280x720 from the second list does not appear, and
		// 2 sizes give 1 + 4 = 5 ints.
		assertArrayEquals(new int[] {2, 1600, 1200, 640, 480}, CaptureActivity.getSupportedCameraResolutions(0));
		assertNull(CaptureActivity.getSupportedCameraResolutions(1));
		// Querying camera2 cameras alone sets cameraClass to CameraNewImpl, without showing the
		// activity.
		assertEquals(CameraNewImpl.class, CaptureActivity.cameraClass);
	}
}
