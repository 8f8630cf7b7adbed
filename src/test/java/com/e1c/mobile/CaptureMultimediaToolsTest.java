/*
 * Robolectric tests of MultimediaToolsImpl that cover speech, audio file playback and sound
 * alerts. Results are checked through the native calls recorded in EngineLog and through
 * Robolectric shadows. Each test calls Host.start() and prepares the media environment through
 * Media before it builds a tools object with a numeric id. The tests that speak call initTts() and
 * idle before playText. Time moves on through Media.idle and Media.away, and the assertions
 * compare what was spoken, which completion codes came back and who got the audio focus back,
 * while the wav helper writes the files the playback tests use.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import engine.EngineLog;
import engine.Host;
import engine.Media;
import engine.ShadowTextToSpeech;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureMultimediaToolsTest
{
	/**
	 * Gives each test a fresh directory for its WAV files.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A WAV file of ms of silence (8 kHz, 8-bit mono), as the engine writes one. */
	String wav(String path, int ms) throws Exception
	{
		// RandomAccessFile writes ints big-endian while WAV fields are little-endian, so every
		// number below goes through Integer.reverseBytes.
		try (RandomAccessFile f = new RandomAccessFile(path, "rw"))
		{
			// Mode rw keeps an existing file's bytes, so the length is cut first; otherwise a
			// longer old file would leave bytes trailing the new data.
			f.setLength(0);
			f.writeBytes("RIFF");
			// The RIFF size is the 36 header bytes after this field plus the data. At 8000
			// one-byte samples per second each ms is 8 bytes, so 2500 ms gives 20000 data bytes
			// and 20036 here.
			f.writeInt(Integer.reverseBytes(36 + ms * 8));
			f.writeBytes("WAVEfmt ");
			// The fmt chunk holds its length 16, then PCM format 1 with 1 channel packed into one
			// int, a sample rate of 8000, a byte rate of 8000, and block align 1 with 8 bits per
			// sample packed into the last int.
			for (int v : new int[] {16, 1 | 1 << 16, 8000, 8000, 1 | 8 << 16})
				f.writeInt(Integer.reverseBytes(v));
			f.writeBytes("data");
			f.writeInt(Integer.reverseBytes(ms * 8));
			// ms * 8 zero bytes of samples; only their count matters, as it sets the duration the
			// tools report.
			f.write(new byte[ms * 8]);
		}
		return path;
	}

	/**
	 * Collects the second argument of each recorded call to the named native, in call order; the
	 * playback tests read it as the completion code.
	 */
	static List<Object> completions(String what)
	{
		return EngineLog.calls("MultimediaToolsImpl." + what).stream().map(c -> c.args[1]).collect(Collectors.toList());
	}

	/**
	 * Reads the utterances recorded by the TextToSpeech shadow behind the tools' tts field, in the
	 * order they were spoken.
	 */
	static List<String> said(MultimediaToolsImpl tools)
	{
		return ((ShadowTextToSpeech) Shadow.extract(tools.tts)).said;
	}

	@Test
	public void textIsSpokenSentenceBySentenceAndItsEndReported()
	{
		Host.start();
		Media.voice("en-US");
		MultimediaToolsImpl tools = new MultimediaToolsImpl(12);
		tools.initTts();
		Media.idle(10);
		// The id given to the constructor, 12, is the only argument of the NativeTtsInitialized
		// report.
		assertEquals(Arrays.asList(12L), Arrays.asList(EngineLog.calls("MultimediaToolsImpl.NativeTtsInitialized").get(0).args));
		// With only an en-US voice installed, en_US is accepted too, while fr-FR is refused and
		// playText returns false for it.
		assertTrue(tools.isTextPlaybackSupported("en_US"));
		assertFalse(tools.isTextPlaybackSupported("fr-FR"));
		assertFalse(tools.playText("Bonjour.", "fr-FR", 1, 1, false));
		// Expected to be spoken as three utterances; the newline after the second sentence comes
		// out as a trailing space.
		assertTrue(tools.playText("First sentence. Second one.\nThird.", "en-US", 1.5, 0.8, false));
		Media.idle(1000);
		// After 1000 ms the text is not yet all spoken, so nothing is reported; the single report
		// comes once all three pieces are done.
		assertTrue(EngineLog.calls("MultimediaToolsImpl.NativeOnPlayTextComplete").isEmpty());
		Media.idle(1000);
		assertEquals(Arrays.asList("First sentence. ", "Second one. ", "Third."), said(tools));
		assertEquals(1, EngineLog.calls("MultimediaToolsImpl.NativeOnPlayTextComplete").size());
	}

	@Test
	public void textThatCannotBeSpokenIsRefusedAndGivesTheAudioFocusBack()
	{
		Host.start();
		Media.voice("en-US");
		MultimediaToolsImpl empty = new MultimediaToolsImpl(12), french = new MultimediaToolsImpl(13);
		empty.initTts();
		french.initTts();
		Media.idle(10);
		ShadowAudioManager audio = shadowOf(empty.audioManager);
		// Empty text is refused, and the text focus listener is still handed back to the audio
		// manager.
		assertFalse(empty.playText("", "en-US", 1, 1, false));
		assertEquals(empty.textFocusListener, audio.getLastAbandonedAudioFocusListener());
		assertFalse(french.playText("Bonjour.", "fr-FR", 1, 1, false));
		assertEquals(french.textFocusListener, shadowOf(french.audioManager).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void longSentencesAreSpokenInChunksOfAtMost300Characters()
	{
		Host.start();
		Media.voice("en-US");
		MultimediaToolsImpl tools = new MultimediaToolsImpl(12);
		tools.initTts();
		Media.idle(10);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 100; i++)
			text.append("word").append(i).append(' ');
		char[] word = new char[350];
		Arrays.fill(word, 'x');
		text.append(word).append('.');
		// 100 short words take 690 characters: word0 to word9 take 6 characters each and word10 to
		// word99 take 7. A 350-letter word and a period follow, for 1041 characters with no
		// sentence break before the end.
		tools.playText(text.toString(), "en-US", 1, 1, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		List<String> chunks = said(tools);
		assertEquals(text.toString(), String.join("", chunks));
		// The pieces must rejoin to the exact text and none may exceed 300. 298 + 300 + 92 cover
		// the 690 characters of words, and the long word goes out as 300 letters, then 51 (50
		// letters and the period).
		assertEquals(Arrays.asList(298, 300, 92, 300, 51), chunks.stream().map(String::length).collect(Collectors.toList()));
		assertEquals(1, EngineLog.calls("MultimediaToolsImpl.NativeOnPlayTextComplete").size());
		assertEquals(tools.textFocusListener, shadowOf(tools.audioManager).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void stoppedTextIsNotSpokenFurther()
	{
		Host.start();
		Media.voice("en-US");
		MultimediaToolsImpl tools = new MultimediaToolsImpl(12);
		tools.initTts();
		Media.idle(10);
		tools.playText("One. Two. Three.", "en-US", 1, 1, false);
		Media.idle(100);
		tools.stopTextPlayback();
		Media.idle(2000);
		// Stopping after the first sentence drops the rest: two more seconds of idling add
		// nothing.
		assertEquals(Arrays.asList("One. "), said(tools));
		assertFalse(tools.tts.isSpeaking());
	}

	@Test
	public void audioIsPlayedAndItsEndOrStopReported() throws Exception
	{
		Host.start();
		Media.phone();
		String path = wav(dir.getRoot() + "/a.wav", 2500);
		MultimediaToolsImpl tools = new MultimediaToolsImpl(13);
		// 2500 ms of audio is reported as 2, and a missing file as -1.
		assertEquals(2, tools.getAudioDuration(path));
		assertEquals(-1, tools.getAudioDuration(dir.getRoot() + "/none.wav"));
		assertTrue(tools.playAudio(path, 1, false));
		// Played with 1 as its second argument, the file is expected to end between 1400 and 1600
		// ms of idling; the end reports code 2.
		Media.idle(1400);
		assertTrue(completions("NativePlayAudioComplete").isEmpty());
		Media.idle(200);
		assertEquals(Arrays.asList(2), completions("NativePlayAudioComplete"));
		tools.playAudio(path, 0, false);
		Media.idle(1200);
		tools.stopAudioPlayback();
		// Stopping the second playback midway adds a report with code 1.
		assertEquals(Arrays.asList(2, 1), completions("NativePlayAudioComplete"));
	}

	@Test
	public void tempFilePlaysOnWhileAwayWhenInterruptibleAndIsDeletedAtTheEnd() throws Exception
	{
		Host.start();
		Media.phone();
		MultimediaToolsImpl tools = new MultimediaToolsImpl(13);
		// The no-argument getAudioDuration measures the file at the requested temp path, reports 1
		// for 1000 ms and leaves that file deleted.
		String temp = wav(tools.requestTempFilePath(), 1000);
		assertEquals(1, tools.getAudioDuration());
		assertFalse(new File(temp).exists());
		temp = wav(tools.requestTempFilePath(), 2000);
		// With the interruptible flag the temp file keeps playing while the app is away; at its
		// end code 2 is reported and the file is deleted.
		tools.playAudio(0, true);
		Media.away(500);
		assertTrue(tools.audioPlayer.isPlaying());
		Media.idle(1600);
		assertEquals(Arrays.asList(2), completions("NativePlayAudioComplete"));
		assertFalse(new File(temp).exists());
		// Without the flag, going away stops playback and reports code 0.
		tools.playAudio(wav(dir.getRoot() + "/b.wav", 2000), 0, false);
		Media.away(500);
		assertFalse(tools.audioPlayer.isPlaying());
		assertEquals(Arrays.asList(2, 0), completions("NativePlayAudioComplete"));
	}

	@Test
	public void soundAlertsPlayAndVibrate() throws Exception
	{
		Host.start();
		Media.vibrator(true);
		Media.notificationSound(wav(dir.getRoot() + "/ding.wav", 300));
		MultimediaToolsImpl tools = new MultimediaToolsImpl(14);
		Vibrator vibrator = (Vibrator) Host.screen.getSystemService(Context.VIBRATOR_SERVICE);
		// The signal alert plays a 992 ms sound and passes the vibration pattern to the vibrator
		// unchanged.
		assertTrue(tools.playSoundAlert("signal", new long[] {0, 100, 50, 100}, false));
		assertTrue(tools.alertPlayer.isPlaying());
		assertEquals(992, tools.alertPlayer.getDuration());
		assertArrayEquals(new long[] {0, 100, 50, 100}, shadowOf(vibrator).getPattern());
		// An unknown name is refused. newMessage.wav plays a 496 ms sound, and defaultSoundAlert
		// plays the notification sound set above, which lasts 300 ms.
		assertFalse(tools.playSoundAlert("nosuch", new long[] {0, 10}, false));
		assertTrue(tools.playSoundAlert("newMessage.wav", new long[] {0, 10}, true));
		assertEquals(496, tools.alertPlayer.getDuration());
		assertTrue(tools.playSoundAlert("defaultSoundAlert", new long[] {0, 20}, false));
		assertEquals(300, tools.alertPlayer.getDuration());
		// After 400 ms the 300 ms sound has finished.
		Media.idle(400);
		assertFalse(tools.alertPlayer.isPlaying());
		// emptySoundAlert succeeds and still vibrates with its pattern, but plays no sound.
		assertTrue(tools.playSoundAlert("emptySoundAlert", new long[] {0, 30}, false));
		assertFalse(tools.alertPlayer.isPlaying());
		assertArrayEquals(new long[] {0, 30}, shadowOf(vibrator).getPattern());
		// playVibro vibrates for 400 ms.
		tools.playVibro();
		assertEquals(400, shadowOf(vibrator).getMilliseconds());
	}
}
