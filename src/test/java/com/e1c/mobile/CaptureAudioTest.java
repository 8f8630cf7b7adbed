/*
 * Tests audio recording under Robolectric through two entry points: CaptureActivity in record mode
 * and the headless MultimediaToolsImpl. In CaptureActivity, format 0 gives a file reported as
 * audio/mp4 and format 1 one reported as audio/wav. Media simulates the clock, leaving the app,
 * and file lengths. CaptureCameraTest.result reads the single NativeOnResult report as handle,
 * path, mime, code and text. The tests cover recording then listening, pausing while away, going
 * back from listening, and headless recordings that pause while the app is away or fail to start.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import engine.EngineLog;
import engine.Host;
import engine.Media;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureAudioTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * start decides whether recording begins on launch, and disableListen whether stopping reports
	 * at once instead of offering playback; the other arguments stay fixed.
	 */
	static CaptureActivity record(long handle, String path, int format, boolean start, boolean disableListen) throws Exception
	{
		CaptureActivity.show(handle, CaptureActivity.MODE_RECORD, 0, 0, 0, 0, false, 0, false, path, format, false, 16000, 64000,
			start, disableListen, false);
		return (CaptureActivity) Media.launch();
	}

	@Test
	public void audioIsRecordedListenedToAndReported() throws Exception
	{
		Host.start();
		String path = dir.getRoot() + "/voice.m4a";
		// the take runs from the start of the launch (the window's fullscreen takes clock time) to the click
		long begun = SystemClock.uptimeMillis();
		CaptureActivity ca = record(8, path, 0, true, false);
		assertTrue(ca.recording);
		Media.idle(2000);
		long take = SystemClock.uptimeMillis() - begun;
		ca.captureButton.performClick();
		// 2000 ms of recording shows as 00:02 once the take is stopped and listening begins.
		assertTrue(Media.until(() -> "00:02".equals(ca.durationText.getText().toString()), 1000));
		ca.playButton.performClick();
		// After 1.1 s of playback the elapsed time reads 00:01 and playback continues; by 2.5 s
		// the two-second take has ended.
		Media.idle(1100);
		assertTrue(ca.playing);
		assertEquals("00:01", ca.elapsedText.getText().toString());
		Media.idle(1400);
		assertFalse(ca.playing);
		ca.okButton.performClick();
		assertEquals(Arrays.asList(8L, path, "audio/mp4", 0, null), CaptureCameraTest.result());
		// The file length matches the measured take within 100 ms, so the recording runs from
		// launch to the click.
		assertEquals(take, Media.length(path), 100);
	}

	@Test
	public void wavRecordingPausesWithTheActivityAndIsReportedWithoutListening() throws Exception
	{
		Host.start();
		String path = dir.getRoot() + "/voice.wav";
		CaptureActivity ca = record(9, path, 1, false, true);
		ca.captureButton.performClick();
		assertTrue(ca.recording);
		Media.idle(1000);
		// Leaving for 700 ms loads the paused message from the engine strings exactly once.
		Media.away(700);
		assertEquals(1, EngineLog.calls("Utils.NativeLoadString").stream()
			.filter(c -> c.args[0].equals("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED")).count());
		NotificationManager notifications = (NotificationManager) ca.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(1879048192));
		Media.idle(500);
		ca.captureButton.performClick();
		assertEquals(Arrays.asList(9L, path, "audio/wav", 0, null), CaptureCameraTest.result());
		// the 700 ms away are not in the recording
		assertTrue(Media.until(() -> Media.length(path) > 0, 1000));
		// 1000 ms before leaving plus 500 ms after returning gives 1500 ms, within 60 ms.
		assertEquals(1500, Media.length(path), 60);
	}

	@Test
	public void backFromListeningReturnsToRecordingAndThenCancels() throws Exception
	{
		Host.start();
		String path = dir.getRoot() + "/voice.m4a";
		CaptureActivity ca = record(10, path, 0, true, false);
		Media.idle(500);
		ca.captureButton.performClick();
		// Stopping the take switches to listening: the play button exists and the capture button
		// is gone.
		assertTrue(ca.playButton != null && ca.captureButton == null);
		ca.onBackPressed();
		// Back from listening returns to recording instead of finishing the activity.
		assertTrue(ca.playButton == null && ca.captureButton != null && !ca.isFinishing());
		ca.captureButton.performClick();
		assertTrue(ca.recording);
		ca.closeButton.performClick();
		assertFalse(ca.recording);
		// Closing cancels: there is no path or mime, and the code is 1.
		assertEquals(Arrays.asList(10L, null, null, 1, null), CaptureCameraTest.result());
	}

	@Test
	public void headlessRecordingFollowsTheAppAndReportsItsStop() throws Exception
	{
		Host.start();
		String path = dir.getRoot() + "/memo.m4a";
		MultimediaToolsImpl tools = new MultimediaToolsImpl(11);
		// startAudioRecording returns 0 when recording has started.
		assertEquals(0, tools.startAudioRecording(path, 0, false, 22050, 64000, true));
		Media.idle(1500);
		Media.away(1000);
		Media.idle(500);
		tools.stopAudioRecording(true);
		Media.idle(10);
		assertEquals(Arrays.asList(11L), Arrays.asList(EngineLog.calls("MultimediaToolsImpl.NativeOnStopAudioRecording").get(0).args));
		// The 1500 ms before and the 500 ms after the 1000 ms away add up to 2000 ms, and
		// getAudioDuration reports whole seconds, 2.
		assertEquals(2000, Media.length(path), 50);
		assertEquals(2, tools.getAudioDuration(path));
	}

	@Test
	public void headlessWavRecordingAtARateTheMicrophoneRefusesFails()
	{
		Host.start();
		MultimediaToolsImpl tools = new MultimediaToolsImpl(12);
		// A sample rate of 0 for wav makes the call return 5 and leaves no audioStreamRecorder
		// behind.
		assertEquals(5, tools.startAudioRecording(dir.getRoot() + "/memo.wav", 1, false, 0, 64000, false));
		assertNull(tools.audioStreamRecorder);
	}
}
