/*
 * Drives call audio routing through the engine harness under Robolectric: a JSON message to
 * RtcEngine opens a local stream, simulated wired and Bluetooth headset events follow, and the
 * AudioManager state is checked after each one. One test follows the routing as headsets come and
 * go and checks that closing the stream restores mode, speaker and microphone. The other follows a
 * dropped SCO link through its retries. call() sets the shared audio field, so each test runs it
 * first.
 */
package app.capture.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.media.AudioManager;
import android.os.Looper;

import engine.Devices;
import engine.Host;
import engine.RtcEngine;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtcAudioRouterTest
{
	private static final String HEADSET = "00:11:22:33:44:55";

	private AudioManager audio;

	/** Starts the app and a call's local stream on a phone with the headset profile. */
	private void call()
	{
		Host.start();
		Devices.headsetProfile();
		audio = Devices.audioManager();
		// The speaker starts off and the microphone muted, so the checks can see the call switch
		// both and the close switch them back.
		audio.setSpeakerphoneOn(false);
		audio.setMicrophoneMute(true);
		RtcEngine.start();
		RtcEngine.send("{\"type\":\"makeLocalStream\",\"peerId\":1}");
	}

	@Test
	public void callAudioFollowsTheHeadsetsAndIsRestoredAtTheEnd()
	{
		call();
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		assertFalse(audio.isMicrophoneMute());
		assertTrue(audio.isSpeakerphoneOn());
		Devices.wiredHeadset(true);
		assertFalse(audio.isSpeakerphoneOn());
		Devices.headset(HEADSET, true);
		assertTrue(audio.isBluetoothScoOn());
		// The wired headset is still plugged in, so the speaker was already off; the check shows
		// that connected SCO audio keeps it off.
		Devices.scoAudio(BluetoothHeadset.STATE_AUDIO_CONNECTED);
		assertFalse(audio.isSpeakerphoneOn());
		Devices.headset(HEADSET, false);
		assertFalse(audio.isBluetoothScoOn());
		Devices.wiredHeadset(false);
		assertTrue(audio.isSpeakerphoneOn());

		RtcEngine.send("{\"type\":\"closeMediaStream\",\"peerId\":1}");
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertFalse(audio.isSpeakerphoneOn());
		assertTrue(audio.isMicrophoneMute());
	}

	@Test
	public void aDroppedScoLinkGoesBackToTheSpeakerAndIsTriedTwice()
	{
		call();
		Devices.headset(HEADSET, true);
		Devices.scoAudio(BluetoothHeadset.STATE_AUDIO_CONNECTED);
		assertFalse(audio.isSpeakerphoneOn());
		Devices.scoAudio(BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
		assertTrue(audio.isSpeakerphoneOn());
		// the link is started again, and once more after the first 4 s timeout; then it is given up
		assertTrue(audio.isBluetoothScoOn());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertTrue(audio.isBluetoothScoOn());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertFalse(audio.isBluetoothScoOn());
		assertTrue(audio.isSpeakerphoneOn());
	}
}
