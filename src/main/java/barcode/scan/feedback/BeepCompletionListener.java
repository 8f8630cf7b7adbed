package barcode.scan.feedback;

import android.media.MediaPlayer;

/** после сигнала плеер перематывается в начало для следующего */
public final class BeepCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds to 0 so the player sits at the start when next started.
        mp.seekTo(0);
    }
}
