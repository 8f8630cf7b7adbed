/*
 * The host's part: the phone's speech engine, Robolectric's ShadowTextToSpeech that connects (onInit SUCCESS
 * through the looper, as the service binding does) and speaks its queue one utterance after another, each taking
 * 50 ms a character by the looper's clock, with onStart and onDone; stop() empties the queue and the utterance
 * being spoken gets onStop. What it said is in `said`, in order.
 */
package engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TextToSpeech.class)
public class ShadowTextToSpeech extends org.robolectric.shadows.ShadowTextToSpeech
{
	public final List<String> said = new ArrayList<>();
	private final ArrayDeque<String[]> queue = new ArrayDeque<>();
	private String[] current;
	private final Handler looper = new Handler(Looper.getMainLooper());
	private final Runnable done = this::done;

	@Override
	@Implementation
	protected int initTts()
	{
		looper.post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
		return TextToSpeech.SUCCESS;
	}

	@Override
	@Implementation
	protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId)
	{
		if (isShutdown())
			return TextToSpeech.ERROR;
		if (queueMode == TextToSpeech.QUEUE_FLUSH)
			stop();
		queue.add(new String[] {utteranceId, text.toString()});
		if (current == null)
			next();
		return TextToSpeech.SUCCESS;
	}

	private void next()
	{
		String[] u = current = queue.poll();
		said.add(u[1]);
		// onStart arrives here inside speak() on the caller's thread; Android delivers progress
		// callbacks later, from a thread of its own.
		if (getUtteranceProgressListener() != null)
			getUtteranceProgressListener().onStart(u[0]);
		looper.postDelayed(done, 50L * u[1].length());
	}

	private void done()
	{
		String[] u = current;
		current = null;
		if (getUtteranceProgressListener() != null)
			getUtteranceProgressListener().onDone(u[0]);
		if (current == null && !queue.isEmpty())
			next();
	}

	@Implementation
	protected boolean isSpeaking()
	{
		return current != null;
	}

	@Override
	@Implementation
	protected int stop()
	{
		looper.removeCallbacks(done);
		String[] u = current;
		current = null;
		queue.clear();
		if (u != null && getUtteranceProgressListener() != null)
			getUtteranceProgressListener().onStop(u[0], true);
		return super.stop();
	}
}
