/*
 * Gives native code text-to-speech, music-style audio playback, sound alerts with vibration, and
 * audio recording, reporting progress back through static native calls that carry the handle given
 * to the constructor. Playback paths request audio focus before starting and abandon it when they
 * end, and each focus listener pauses, ducks or stops its own player, or stops speech, when focus
 * is lost. Text is cut into chunks of at most 300 characters, and only the first is queued
 * directly; the progress listener queues each next chunk until the last index is done. Recording
 * goes either to a file through MediaRecorder or as PCM to a native stream, and activity lifecycle
 * callbacks pause, resume or stop these according to the pausable and interruptible flags.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Keep;

import app.capture.listeners.AudioPlaybackCompletionListener;
import app.capture.listeners.AudioRecordingStoppedTask;
import app.capture.listeners.AudioStreamRecorder;
import app.capture.listeners.SoundAlertCompletionListener;
import app.capture.listeners.TtsInitListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MultimediaToolsImpl implements App.ActivityLifecycleListener {
	
	/**
	 * Created by initTts and null until then, so stopTextPlayback and freeResources check it
	 * before use.
	 */
	public TextToSpeech tts;
	public Object ttsListener;
	/**
	 * Built without a player, so focus loss on this listener stops speech instead of a
	 * MediaPlayer.
	 */
	public AudioFocusListener textFocusListener;
	/**
	 * Set by playText; when false, onStop2 stops speech as the activity stops.
	 */
	public boolean textInterruptible;
	public MediaPlayer audioPlayer;
	public AudioFocusListener audioPlayerFocusListener;
	public boolean audioInterruptible;
	public MediaPlayer alertPlayer;
	public AudioFocusListener alertFocusListener;
	/**
	 * Chunks of the current text, each at most 300 characters; cleared when the last chunk
	 * finishes or on an error.
	 */
	public List<String> sentences;
	/**
	 * Index of the next chunk to queue; its decimal string is also that chunk's utterance id.
	 */
	public int utteranceIndex;
	/**
	 * Utterance id whose completion ends playback instead of queuing another chunk.
	 */
	public int lastUtteranceIndex;
	/**
	 * Reflected four-argument speak, looked up by playText on Lollipop and later; while null, the
	 * map-based speak is used.
	 */
	public Method speakMethod;
	public AudioManager audioManager;
	/**
	 * File from requestTempFilePath; the overloads of getAudioDuration and playAudio without a
	 * path read it, and getAudioDuration deletes it.
	 */
	public File tempFile;
	/**
	 * tempFile handed over by playAudio; deleted when that playback is stopped or paused by focus
	 * loss.
	 */
	public File playbackTempFile;
	public MediaRecorder recorder;
	/**
	 * Set by startAudioRecording; makes onPause2 and onResume2 pause and resume recording, and is
	 * the event flag for stops.
	 */
	public boolean recordingPausable;
	public AudioStreamRecorder audioStreamRecorder;
	public Vibrator vibrator;
	/**
	 * Stays false unless the reflective probe in the constructor succeeds, and every vibration
	 * path checks it first.
	 */
	public boolean hasVibrator;
	public long nativeHandle;
	
	public static native void NativeTtsInitialized(long nativeHandle);
	public static native void NativeOnPlayTextComplete(long nativeHandle);
	public static native void NativePlayAudioComplete(long nativeHandle, int seconds);
	public static native void NativeOnStopAudioRecording(long nativeHandle);
	public static native OutputStream NativeOpenAudioRecordStream(long nativeHandle);
	public static native boolean NativeTryLockDevices(int deviceId);
	public static native void NativeUnlockDevices(int deviceId);
	
	@Keep
	public MultimediaToolsImpl(long nativeHandle) {
		audioManager = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
		audioPlayer = new MediaPlayer();
		audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		audioPlayer.setOnCompletionListener(new AudioPlaybackCompletionListener(this));
		audioPlayerFocusListener = new AudioFocusListener(audioPlayer);
		alertPlayer = new MediaPlayer();
		alertPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		alertPlayer.setOnCompletionListener(new SoundAlertCompletionListener(this));
		alertFocusListener = new AudioFocusListener(alertPlayer);
		textFocusListener = new AudioFocusListener();
		vibrator = ((Vibrator)App.sActivity.getSystemService(Context.VIBRATOR_SERVICE));
		hasVibrator = false;
		try {
			// Looked up by reflection so the code runs where the method is missing; any failure
			// leaves hasVibrator false.
			Method hasVibratorMethod = Vibrator.class.getMethod("hasVibrator");
			hasVibrator = (Boolean) hasVibratorMethod.invoke(vibrator);
		}
		catch (Throwable ignore) {
		}
		this.nativeHandle = nativeHandle;
		tempFile = null;
		playbackTempFile = null;
		// freeResources removes this registration again.
		App.sActivity.lifecycleListeners.add(this);
	}
	
	@Keep
	public void freeResources() {
		if (tts != null) {
			if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				try {
					// On API 15 and later the progress listener is cleared by reflection, and a
					// failure there is ignored.
					Method setOnUtteranceProgressListenerMethod = TextToSpeech.class.getMethod("setOnUtteranceProgressListener", Class.forName("android.speech.tts.UtteranceProgressListener"));
					setOnUtteranceProgressListenerMethod.invoke(tts, new Object[] { null });
				}
				catch (Throwable ignore) {
				}
			}
			else {
				tts.setOnUtteranceCompletedListener(null);
			}
			// Listeners are cleared before stopping, so no progress callback reaches native code
			// while the engine shuts down.
			audioManager.abandonAudioFocus(textFocusListener);
			stopTextPlayback();
			tts.shutdown();
		}
		
		if (audioPlayer != null) {
			// The completion listener is removed before stopping, so this teardown does not report
			// a completed playback.
			audioPlayer.setOnCompletionListener(null);
			audioManager.abandonAudioFocus(audioPlayerFocusListener);
			audioPlayer.stop();
			audioPlayer.release();
			if (playbackTempFile != null)
			{
				playbackTempFile.delete();
				playbackTempFile = null;
			}
		}
		
		if (alertPlayer != null) {
			alertPlayer.setOnCompletionListener(null);
			audioManager.abandonAudioFocus(alertFocusListener);
			alertPlayer.stop();
			alertPlayer.release();
		}
		
		App.sActivity.lifecycleListeners.remove(this);
	}
	
	@SuppressLint("NewApi")
	@Keep
	public class TTSUtteranceProgressListener extends UtteranceProgressListener {
		
		@Override
		public void onStart(String utteranceId) {
		}
		
		@Override
		public void onDone(String utteranceId) {
			// Ids are the decimal chunk indexes; with three chunks the ids are "0", "1" and "2",
			// and only "2" ends playback.
			if (utteranceId.equals(String.valueOf(lastUtteranceIndex))) {
				sentences.clear();
				audioManager.abandonAudioFocus(textFocusListener);
				NativeOnPlayTextComplete(nativeHandle);
			}
			else {
				speakNextSentence();
			}
		}
		
		@Override
		public void onError(String utteranceId) {
			// Any error ends the whole text and still reports completion to native code.
			sentences.clear();
			audioManager.abandonAudioFocus(textFocusListener);
			NativeOnPlayTextComplete(nativeHandle);
		}
	}
	
	/**
	 * Reacts to focus changes for one player, or for speech when built without a player.
	 */
	public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		
		public AudioFocusListener() {
			player = null;
		}

		public AudioFocusListener(MediaPlayer player) {
			this.player = player;
		}
		
		public MediaPlayer player;
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				// Only the music player is restarted on regaining focus, at full volume after any
				// ducking.
				case AudioManager.AUDIOFOCUS_GAIN:
					if (player != null && player == audioPlayer) {
						player.setVolume(1, 1);
						player.start();}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					if (player != null) {
						stopAudioPlayback();
					}
					else {
						stopTextPlayback();
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					if (player != null && player == audioPlayer) {
						// Ducking lowers music to 20% of full volume until focus is regained.
						player.setVolume(0.2f, 0.2f);
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					if (player != null) {
						if (player == audioPlayer) {
							// The music player is paused, not stopped, yet its position is
							// reported in whole seconds as a completion, for example 7,350 ms
							// reports 7, and the handed-over temp file is deleted at once.
							player.pause();
							NativePlayAudioComplete(nativeHandle, audioPlayer.getCurrentPosition() / 1000);
							if (playbackTempFile != null)
							{
								playbackTempFile.delete();
								playbackTempFile = null;
							}
						}
						else {
							// The alert player is stopped rather than paused, so it does not
							// resume.
							player.stop();
						}
					}
					else {
						stopTextPlayback();
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Splits a tag such as "en_US" or "en-US-POSIX" on underscore or hyphen into language, country
	 * and variant; one part, or more than three, becomes a language-only Locale of the whole
	 * string, and an empty tag means the device default. Returns null when the engine reports
	 * missing data or no support, and needs tts from initTts.
	 */
	public final Locale findLocale(String language) {
		Locale locale;
		if (language.isEmpty()) {
			locale = Locale.getDefault();
		}
		else {
			String[] tag = language.split("[_-]");
			if (tag.length == 3) {
				locale = new Locale(tag[0], tag[1], tag[2]);
			}
			else if (tag.length == 2) {
				locale = new Locale(tag[0], tag[1]);
			}
			else {
				locale = new Locale(language);
			}
		}
		// Every other result, such as country or variant support, counts as available.
		boolean localeIsAvailable = tts.isLanguageAvailable(locale) != TextToSpeech.LANG_MISSING_DATA && tts.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED;
		if (!localeIsAvailable) {
			locale = null;
		}
		return locale;
	}
	
	@Keep
	public void initTts() {
		// Engine startup is asynchronous; TtsInitListener receives its outcome.
		tts = new TextToSpeech(App.sActivity, new TtsInitListener(this));
	}
	
	@Keep
	public boolean isTextPlaybackSupported(String language) {
		Locale locale = findLocale(language);
		return locale != null;
	}
	
	/**
	 * Queues chunk utteranceIndex and advances the index; the caller keeps the index in range,
	 * which onDone does by stopping at lastUtteranceIndex.
	 */
	public final void speakNextSentence() {
		String sentence = sentences.get(utteranceIndex);
		if (speakMethod != null) {
			try {
				// API 21 speak(CharSequence, int, Bundle, String) is called by reflection. QUEUE_ADD
				// appends, and the last argument is the utterance id.
				speakMethod.invoke(tts, sentence, TextToSpeech.QUEUE_ADD, null, String.valueOf(utteranceIndex));
			}
			catch (Throwable ignore) {
			}
		}
		else {
			HashMap<String, String> speakParams = new HashMap();
			// Before Lollipop the utterance id travels in the params map, so onDone receives the
			// same index string.
			speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(utteranceIndex));
			tts.speak(sentence, TextToSpeech.QUEUE_ADD, speakParams);
		}
		utteranceIndex++;
	}
	
	@Keep
	public boolean playText(String text, String language, double speech_rate, double pitch, boolean interruptible) {
		stopTextPlayback();
		boolean success = audioManager.requestAudioFocus(textFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		if (!success) {
			return true;
		}
		textInterruptible = interruptible;
		Locale locale = findLocale(language);
		// A fresh list is made before any early return, so chunks of earlier text are dropped.
		sentences = new ArrayList<>();
		utteranceIndex = 0;
		if (locale == null) {
			audioManager.abandonAudioFocus(textFocusListener);
			return false;
		}
		tts.setLanguage(locale);
		tts.setSpeechRate((float)speech_rate);
		tts.setPitch((float)pitch);
		BreakIterator iterator = BreakIterator.getSentenceInstance(locale);
		// Newlines become spaces, so a line break alone does not end a sentence.
		text = text.replace('\n', ' ');
		iterator.setText(text);
		int start = iterator.first();
		// Each pass takes the span between two consecutive sentence boundaries.
		for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
			if (end - start > 300) {
				// Sentences longer than 300 characters are split at word boundaries
				BreakIterator wordIterator = BreakIterator.getWordInstance(locale);
				String temp = text.substring(start, end);
				wordIterator.setText(temp);
				int wordStart = wordIterator.first();
				int wordEnd = wordIterator.next();
				// cut is the end of the last word that still fits in the current piece; -1 means
				// none fits yet.
				int cut = -1;
				while (wordEnd != BreakIterator.DONE) {
					// With word ends at 120, 280 and 330, cut reaches 280, then 330 minus 0
					// exceeds 300, so characters 0 to 280 are emitted and counting restarts at
					// 280; a single word over 300 characters is cut hard at 300.
					if (wordEnd - wordStart > 300) {
						if (cut == -1) {
							cut = wordStart + 300;
						}
						sentences.add(temp.substring(wordStart, cut));
						wordStart = cut;
						cut = -1;
					}
					else {
						cut = wordEnd;
						wordEnd = wordIterator.next();
					}
				}
				// Emits what remains after the last emitted piece.
				if (cut != -1) {
					sentences.add(temp.substring(wordStart, cut));
				}
			}
			else {
				sentences.add(text.substring(start, end));
			}
		}
		// Text without sentences has nothing to speak and returns false, as an unsupported language does.
		if (sentences.isEmpty()) {
			audioManager.abandonAudioFocus(textFocusListener);
			return false;
		}
		// The last chunk's index becomes the id that ends playback in onDone.
		lastUtteranceIndex = sentences.size() - 1;
		// On Lollipop and later the four-argument speak is looked up, and if that fails the method
		// returns false.
		if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.LOLLIPOP) {
			Class[] paramClasses = {CharSequence.class, int.class, Bundle.class, String.class};
			try {
				speakMethod = TextToSpeech.class.getMethod("speak", paramClasses);
			}
			catch (Throwable t) {
				return false;
			}
		}
		speakNextSentence();
		
		return true;
	}
	
	@Keep
	public void stopTextPlayback() {
		if (tts != null) {
			if (tts.isSpeaking()) {
				// The last queued chunk becomes final, so a later onDone for it ends playback
				// rather than queuing more.
				lastUtteranceIndex = utteranceIndex - 1;
				tts.stop();
			}
		}
	}
	
	@Keep
	public void stopAudioPlayback() {
		if (audioPlayer != null) {
			if (audioPlayer.isPlaying()) {
				audioPlayer.stop();
				audioManager.abandonAudioFocus(audioPlayerFocusListener);
				NativePlayAudioComplete(nativeHandle, audioPlayer.getCurrentPosition() / 1000);
				if (playbackTempFile != null) {
					playbackTempFile.delete();
					playbackTempFile = null;
				}
			}
		}
	}
	
	/**
	 * Resets the player and prepares it synchronously from a URI; any of the caught exceptions
	 * gives false and leaves the player unprepared.
	 */
	public final boolean setPlayerSource(Uri uri, MediaPlayer player) {
		try {
			player.reset();
			player.setDataSource(App.sActivity, uri);
			player.prepare();
		}
		catch (IllegalArgumentException e) {
			return false;
		}
		catch (SecurityException e) {
			return false;
		}
		catch (IllegalStateException e) {
			return false;
		}
		catch (IOException e) {
			return false;
		}
		return true;
	}
	
	public final boolean setAssetPlayerSource(String file, MediaPlayer player, String asset) {
		try {
			AssetFileDescriptor afd = App.sActivity.getAssets().openFd(String.format("%s/%s.mp3", asset, file));
			player.reset();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepare();
		}
		catch (IOException e) {
			return false;
		}
		return true;
	}
	
	@SuppressLint("MissingPermission")
	@Keep
	public boolean playSoundAlert(String file, long[] vibration, boolean isPlatformSound) {
		if (alertPlayer.isPlaying()) {
			alertPlayer.stop();
		}
		boolean success = true;
		boolean playSound = true;
		if (file.equals("defaultSoundAlert")) {
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (uri == null) {
				playSound = false;
			}
			else {
				playSound = setPlayerSource(uri, alertPlayer);
			}
		}
		else if (file.equals("emptySoundAlert")) {
			playSound = false;
		}
		else if (isPlatformSound) {
			success = setAssetPlayerSource(file, alertPlayer, "platform_sounds");
		}
		else {
			success = setAssetPlayerSource(file, alertPlayer, "sounds");
		}
		if (!success) {
			return false;
		}
		if (playSound) {
			success = audioManager.requestAudioFocus(alertFocusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			if (success) {
				alertPlayer.start();
			}
		}
		// The pattern is alternating off and on times in milliseconds, and -1 means play once; on
		// Lollipop and later the notification usage is attached by reflection, and any failure
		// there skips vibration.
		if (hasVibrator) {
			if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					Class audioAttributesClass = Class.forName("android.media.AudioAttributes");
					Class audioAttributesBuilderClass = Class.forName("android.media.AudioAttributes$Builder");
					Object audioAttributesBuilder = audioAttributesBuilderClass.newInstance();
					Method setUsageMethod = audioAttributesBuilderClass.getMethod("setUsage", int.class);
					Field usageNotificationField = audioAttributesClass.getField("USAGE_NOTIFICATION");
					setUsageMethod.invoke(audioAttributesBuilder, usageNotificationField.getInt(null));
					Method build = audioAttributesBuilderClass.getMethod("build");
					Object audioAttributes = build.invoke(audioAttributesBuilder);
					Method vibrateMethod = Vibrator.class.getMethod("vibrate", Class.forName("[J"), int.class, audioAttributesClass);
					vibrateMethod.invoke(vibrator, vibration, -1, audioAttributes);
				}
				catch (Throwable ignore) {
				}
			}
			else {
				vibrator.vibrate(vibration, -1);
			}
		}
		return true;
	}

	@SuppressLint("MissingPermission")
	@Keep
	public void playVibro() {
		if (hasVibrator) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
			else vibrator.vibrate(400);
		}
	}
	
	@Keep
	public int startAudioRecording(String filePath, int codec, boolean isStereo, int sampleRate, int bitRate, boolean _recordingPausable) {
		recordingPausable = _recordingPausable;
		int result = 5;
		if (codec == 0) {
			if (recorder == null) {
				try {
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					recorder.setAudioSamplingRate(sampleRate);
					recorder.setAudioEncodingBitRate(bitRate);
					recorder.setAudioChannels(isStereo ? 2 : 1);
					recorder.setOutputFile(filePath);
					recorder.prepare();
					recorder.start();
					// Returning here skips the stop at the end, which would otherwise release this
					// recorder.
					return 0;
				} catch (IllegalStateException e) {
					result = 6;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				result = 0;
			}
		} else if (codec == 1 && audioStreamRecorder == null) {
			int channels = isStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
			// Error values mean the rate and channel setting cannot be recorded.
			int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
			OutputStream stream;
			if (minBufferSize != AudioRecord.ERROR && minBufferSize != AudioRecord.ERROR_BAD_VALUE
					&& (stream = NativeOpenAudioRecordStream(nativeHandle)) != null) {
				try {
					audioStreamRecorder = new AudioStreamRecorder(this, stream, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
					return 0;
				} catch (IllegalStateException e) {
					result = 6;
				} catch (Exception e) {
				}
			} else {
				// No buffer size or no stream to record to: the recording fails.
				result = 5;
			}
		} else {
			result = 0;
		}

		// Any path that did not start a new recording stops the current one
		stopAudioRecording(_recordingPausable);
		return result;
	}
	
	@Keep
	public void stopAudioRecording(boolean sendEvent) {
		if (audioStreamRecorder != null) {
			audioStreamRecorder.running = false;
			audioStreamRecorder = null;
		}
		if (recorder != null) {
			try {
				recorder.stop();
			}
			catch (RuntimeException ignore) {

			}
			recorder.release();
			recorder = null;
			if (sendEvent) {
				App.sActivity.runOnUiThread(new AudioRecordingStoppedTask(this));
			}
		}
	}
	
	@Keep
	public String requestTempFilePath() {
		try {
			tempFile = File.createTempFile("tempAudioFile", null, App.sActivity.getCacheDir());
		}
		catch (IOException ignore) {
			return null;
		}
		return tempFile.getAbsolutePath();
	}
	
	@Keep
	public int getAudioDuration() {
		return getAudioDuration(tempFile.getAbsolutePath(), false);
	}

	@Keep
	public int getAudioDuration(String file) {
		return getAudioDuration(file, false);
	}

	@Keep
	public int getAudioDuration(String file, boolean isPlatformSound) {
		int seconds;
		boolean success = true;
		MediaPlayer player = new MediaPlayer();		
		if (isPlatformSound) {
			success = setAssetPlayerSource(file, player, "platform_sounds");
		}
		else
		{
			success = setPlayerSource(Uri.parse(file), player);
		}
		if (success) {
			// getDuration is in milliseconds, so dividing by 1000 gives whole seconds, for
			// example 4,800 ms gives 4. Failure returns -1.
			seconds = player.getDuration() / 1000;
			player.release();
		}
		else {
			seconds = -1;
			player.release();
		}
		if (tempFile != null)
		{
			tempFile.delete();
			tempFile = null;
		}
		return seconds;
	}
	
	@Keep
	public boolean playAudio(int start, boolean interruptible) {
		return playAudio(tempFile.getAbsolutePath(), start, interruptible, false);
	}
	
	@Keep
	public boolean playAudio(String file, int start, boolean interruptible) {
		return playAudio(file, start, interruptible, false);
	}

	@Keep
	public boolean playAudio(String file, int start, boolean interruptible, boolean isPlatformSound) {
		stopAudioPlayback();
		playbackTempFile = tempFile;
		audioInterruptible = interruptible;
		boolean success;
		if (isPlatformSound) {
			success = setAssetPlayerSource(file, audioPlayer, "platform_sounds");
		}
		else
		{
			success = setPlayerSource(Uri.parse(file), audioPlayer);
		}
		if (!success) {
			return false;
		}
		success = audioManager.requestAudioFocus(audioPlayerFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		if (success) {
			// Shift binds looser than multiplication, so this is (500 * start) << 1, that is start
			// * 1000 ms; start 3 seeks to 3,000 ms.
			audioPlayer.seekTo(500 * start << 1);
			audioPlayer.start();
		}
		return true;
	}
	
	// 1879048192 is the id of the "recording paused" notification
	public final void showPausedNotification(Context context) {
		// Message text comes from native string resources, with the app name as title.
		PushNotificationService.showNotification(context, Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED"), Utils.getAppName(context), null, 0, null,
			null, null, 1879048192, PushNotificationService.ChannelType.Default, null, true);
	}
	
	/**
	 * Returns true only when recording is paused in place: the stream recorder by its flag,
	 * MediaRecorder by reflection on API 24 and later.
	 */
	public boolean pauseAudioRecording(Context context) {
		if (audioStreamRecorder != null) {
			audioStreamRecorder.paused = true;
			showPausedNotification(context);
			return true;
		}
		if (recorder != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					Method method = recorder.getClass().getDeclaredMethod("pause");
					method.invoke(recorder);
					showPausedNotification(context);
					return true;
				} catch (Exception ignored) {
					return false;
				}
			} else {
				// Before API 24 MediaRecorder cannot pause, so the recording ends instead and the
				// method returns false; the stopped event is sent when recordingPausable is set.
				stopAudioRecording(recordingPausable);
				showPausedNotification(context);
			}
		}
		return false;
	}
	
	/**
	 * Removes the paused notification and resumes; a recording ended by the pre-API-24 path stays
	 * ended because recorder is null.
	 */
	public void resumeAudioRecording(Context context)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1879048192);
		if (audioStreamRecorder != null) {
			audioStreamRecorder.paused = false;
		}
		if (recorder != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					Method method = recorder.getClass().getDeclaredMethod("resume");
					method.invoke(recorder);
				} catch (Exception ignored) {
				}
			}
		}
	}

	@Override
	public void onStart2() {
	}
	
	@Override
	public void onPause2() {
		if (recordingPausable) pauseAudioRecording(App.sActivity);
	}
	
	@Override
	public void onResume2() {
		if (recordingPausable) resumeAudioRecording(App.sActivity);
	}
	
	@Override
	public void onStop2() {
		// Playback whose interruptible flag is false stops with the activity; with the flag true
		// it keeps playing.
		if (!textInterruptible) {
			stopTextPlayback();
		}
		if (!audioInterruptible) {
			stopAudioPlayback();
		}
	}
	
	@Override
	public void onConfigurationChanged2() {

	}
	
	@Override
	public void onDestroy2() {
	}
}
