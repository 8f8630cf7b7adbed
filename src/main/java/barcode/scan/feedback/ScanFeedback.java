/*
 * Holds the beep and vibration settings used when a scan result is accepted, read from the default
 * shared preferences, and prepares a MediaPlayer for the beep sound. The constructor runs
 * initialize at once; ResultHandler later reads playBeep, vibrate and mediaPlayer directly.
 */
package barcode.scan.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.kl1c.mobil.sklad.R;

import java.io.IOException;

public final class ScanFeedback {
   public final Activity activity;
   public MediaPlayer mediaPlayer;
   public boolean playBeep;
   public boolean vibrate;

   /** читает настройки звука и вибрации, при необходимости готовит плеер для сигнала */
   public void initialize() {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
      boolean shouldPlayBeep = prefs.getBoolean("preferences_play_beep", true);
      // сигнал звучит только в обычном режиме звонка
      if(shouldPlayBeep && ((AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
         shouldPlayBeep = false;
      }

      this.playBeep = shouldPlayBeep;
      this.vibrate = prefs.getBoolean("preferences_vibrate", false);
      // The player is built once; later calls keep an existing player even if the settings
      // changed.
      if(this.playBeep && this.mediaPlayer == null) {
         // Lets the volume keys adjust the music stream the beep plays on.
         this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        MediaPlayer mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(new BeepCompletionListener());
        AssetFileDescriptor file = this.activity.getResources().openRawResourceFd(R.raw.beep);

         try {
            mPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            mPlayer.setVolume(0.1F, 0.1F);
            mPlayer.prepare();
         } catch (IOException e) {
            Log.w("c", e);
            // On a load failure the player stays null while playBeep stays true, and
            // ResultHandler's null check then skips the beep.
            mPlayer = null;
         }

         this.mediaPlayer = mPlayer;
     }

   }

   public ScanFeedback(Activity activity) {
       this.activity = activity;
       this.mediaPlayer = null;
       initialize();
   }
}
