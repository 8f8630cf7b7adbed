/*
 * Drives the scan loop on the activity's side: it takes decode outcomes from the decode thread,
 * decides whether a reading is accepted, then either gives feedback and broadcasts the text or
 * asks the camera for another preview frame. Readings of CODE_39 and ITF go into a three-slot ring
 * buffer and are accepted only after a vote over the last three reads; other formats are accepted
 * at once. The state field gates restarts: a restart message requests a new frame only in SUCCESS,
 * which is also the state the constructor sets.
 */
package barcode.scan.feedback;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.oldcamera.CameraManager;
import com.kl1c.mobil.sklad.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** обработчик результата распознования: снимок результата показывается поверх рамки с анимацией */
public final class ResultHandler extends Handler {
    public static final String TAG = ResultHandler.class.getSimpleName();
    public final CaptureActivity activity;
    public final DecodeThread decodeThread;
    /**
     * PREVIEW while frames are being decoded; SUCCESS from an accepted result until the next
     * restart message.
     */
    public State state;
    public final CameraManager cameraManager;

   public enum State {
      PREVIEW,
      SUCCESS,
      DONE;
   }

    @Override
   public void handleMessage(Message message) {
      if(message.what == R.id.restart_preview) {
         Log.d(TAG, "Got restart preview message");
         // Acts only after a success, so a restart arriving while frames are already being
         // requested does not start a second request chain.
         if(this.state == State.SUCCESS) {
            this.state = State.PREVIEW;
            this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler(), R.id.decode);
            this.activity.viewfinderView.invalidate();
         }
      } else if(message.what == R.id.decode_succeeded) {
         Result rawResult = (Result)message.obj;
         Log.d(TAG, "Got result. " + rawResult.getBarcodeFormat() + " #" + this.consecutiveCount + ": " + rawResult.getText());

         Candidate res = this.recentResults[this.resultIndex];
         res.text = rawResult.getText();
         res.format = rawResult.getBarcodeFormat();
         // The index wraps after three writes, e.g. 2 becomes 0, so each new reading overwrites
         // the oldest of the three slots.
         this.resultIndex = (this.resultIndex + 1) % 3;
         // результаты форматов CODE_39 и ITF подтверждаются голосованием по трём последним чтениям
         BarcodeFormat format = rawResult.getBarcodeFormat();
         if(format == BarcodeFormat.CODE_39 || format == BarcodeFormat.ITF) {
            // Counts CODE_39/ITF reads since the last accepted result or failed decode; below
            // three, no vote is held and the reading is rejected.
            this.consecutiveCount++;
            // в противных случае присваивается null
            if(this.consecutiveCount >= 3) {
               HashMap<Candidate, Integer> table = new HashMap();
               int i;
               for(i = 0; i < 3; i++) {
                  Candidate candidate = this.recentResults[i];
                  if(candidate.format != BarcodeFormat.CODE_39 && candidate.format != BarcodeFormat.ITF) {
                     // The first tally counts only slots holding other formats, and a winner needs
                     // two entries equal in both text and format.
                     table.put(candidate, table.containsKey(candidate)?table.get(candidate).intValue() + 1:1);
                  }
               }

               res = mostFrequentResult(table);

               // With no winner, all three slots are counted. Example: slots ("123",CODE_39),
               // ("123",CODE_39), ("124",CODE_39) leave the first tally empty; the second gives
               // "123" two votes, so the result is rebuilt with text "123". Three different
               // readings give nobody two votes and the reading is dropped.
               if(res == null) {
                  table.clear();
                  for (i = 0; i < 3; i++) {
                     Candidate candidate = this.recentResults[i];
                     table.put(candidate, table.containsKey(candidate) ? table.get(candidate) + 1 : 1);
                  }

                  res = mostFrequentResult(table);
               }
               if(res != null) {
                  // Keeps the raw bytes and result points of the latest read, but takes text and
                  // format from the winning candidate.
                  rawResult = new Result(res.text, rawResult.getRawBytes(), rawResult.getResultPoints(), res.format);
               } else rawResult = null;
            } else rawResult = null;
         }

         if(rawResult != null) {
            // Resetting the count means the next CODE_39/ITF result needs three more reads before
            // another vote.
            this.consecutiveCount = 0;
            this.state = State.SUCCESS;
            float scaleFactor = 1.0F;
            Bitmap thumbnail = null;
            Bundle bundle = message.getData();
            if(bundle != null) {
               int[] pixels = bundle.getIntArray("barcode_thumbnail");
               int width = bundle.getInt("barcode_thumbnail_width");
               int height = bundle.getInt("barcode_thumbnail_height");
               int sourceWidth = bundle.getInt("barcode_source_width");
               if(pixels != null) {
                   // The copy makes the bitmap mutable, which the canvas drawing of result points
                   // below needs.
                   thumbnail = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
                   // Result points are in source-frame coordinates and this factor maps them onto
                   // the thumbnail, e.g. a 320-wide thumbnail of a 640-wide source gives 0.5, so a
                   // point at x = 100 is drawn at x = 50.
                   scaleFactor = (float) width / sourceWidth;
               }
            }

            Log.d(TAG, "Return result: " + rawResult.getText());
            activity.inactivityTimer.onActivity();
            // Beep, vibration and point markers happen only when a thumbnail came with the
            // message.
            if (thumbnail != null) {
               if (this.activity.scanFeedback.playBeep && activity.scanFeedback.mediaPlayer != null) {
                  activity.scanFeedback.mediaPlayer.start();
               }

               if (activity.scanFeedback.vibrate) {
                  Vibrator vibrator = (Vibrator) activity.scanFeedback.activity.getSystemService(Context.VIBRATOR_SERVICE);
                  vibrator.vibrate(200L);
               }

              ResultPoint resultPoints[] = rawResult.getResultPoints();
              if (resultPoints != null && resultPoints.length > 0) {
                 activity.thumbnailCanvas.setBitmap(thumbnail);
                 // Two points are joined by a 4-pixel line; four points of UPC_A or EAN_13 become
                 // two hairlines between point pairs; any other count draws each non-null point as
                 // a 10-pixel dot.
                 if (resultPoints.length == 2) {
                    activity.pointPaint.setStrokeWidth(4.0F);
                    CaptureActivity.drawLine(activity.thumbnailCanvas, activity.pointPaint, resultPoints[0], resultPoints[1], scaleFactor);
                 } else if (resultPoints.length == 4
                    && (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A
                    || rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
                    activity.pointPaint.setStrokeWidth(0.0F);
                    CaptureActivity.drawLine(activity.thumbnailCanvas, activity.pointPaint, resultPoints[0], resultPoints[1], scaleFactor);
                    CaptureActivity.drawLine(activity.thumbnailCanvas, activity.pointPaint, resultPoints[2], resultPoints[3], scaleFactor);
                 } else {
                    activity.pointPaint.setStrokeWidth(10.0F);
                    for (ResultPoint point : resultPoints) {
                       if (point != null) {
                          activity.thumbnailCanvas.drawPoint(point.getX() * scaleFactor, point.getY() *
                             scaleFactor, activity.pointPaint);
                       }
                    }
                 }
              }
            }


            Intent broadcast = new Intent();
            broadcast.setAction("com.zxing.scanner.BARCODE_RECEIVED");
            broadcast.putExtra("BARCODE_RECEIVED", rawResult.getText());
            // From API level N the same intent is addressed in turn to each receiver the package
            // manager resolves for the action by setting its class name, so each gets an explicit
            // broadcast and nothing is sent when none match. Older versions send one implicit
            // broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               List<ResolveInfo> list = activity.getPackageManager().queryBroadcastReceivers(broadcast, 0);
               for (ResolveInfo rti : list) {
                  broadcast.setClassName(rti.activityInfo.packageName, rti.activityInfo.name);
                  activity.sendBroadcast(broadcast);
               }
            } else {
               activity.sendBroadcast(broadcast);
            }
            if(activity.handler != null) {
               // This branch requests no new frame; the delayed restart_preview message is what
               // ends the SUCCESS pause.
               activity.handler.sendEmptyMessageDelayed(R.id.restart_preview, 2000);
            }
            activity.drawViewfinder();

            // снимок штрихкода ложится точно на рамку видоискателя и проигрывается анимация
            Rect frame = activity.viewfinderView.getFrame();
            RelativeLayout.LayoutParams layoutParams =
               new RelativeLayout.LayoutParams(frame.width() + 1, frame.height() + 1);
            layoutParams.leftMargin = frame.left;
            layoutParams.topMargin = frame.top;
            activity.resultImage.setLayoutParams(layoutParams);
            activity.resultImage.setImageBitmap(thumbnail);
            activity.resultContainer.removeAllViews();
            activity.resultContainer.addView(activity.resultImage);
            activity.resultImage.setVisibility(View.VISIBLE);
            Animation scanAnimation = AnimationUtils.loadAnimation(activity, R.animator.scan_animation);
            scanAnimation.setAnimationListener(new ResultAnimationListener(activity));
            activity.resultImage.startAnimation(scanAnimation);
            activity.viewfinderView.scanLineVisible = false;
         } else {
            // A rejected vote asks for another frame without changing state, so voting goes on
            // with the next read.
            this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler(), R.id.decode);
         }
      } else if(message.what == R.id.decode_failed) {
         // A failed frame clears the vote count, so CODE_39/ITF readings must come three in a row
         // with no failure in between.
         this.consecutiveCount = 0;
         this.state = State.PREVIEW;
         this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler(), R.id.decode);
      }
   }

   public ResultHandler(CaptureActivity activity, CameraManager cameraManager, int resultContainerMargin) {
      this.activity = activity;
      // The decode thread is created and started here, before any frame can be requested from its
      // handler.
      this.decodeThread = new DecodeThread(activity, activity.viewfinderView, resultContainerMargin);
      this.decodeThread.start();
      this.state = State.SUCCESS;

      for(int i = 0; i < 3; ++i) {
         // Slots must be non-null because each reading writes into an existing Candidate instead
         // of replacing it.
         this.recentResults[i] = new Candidate();
      }

      this.cameraManager = cameraManager;
      cameraManager.resultHandler = this;
   }

   /**
    * Returns the key with the highest count, the first in the map's iteration order winning ties,
    * and only if it was seen at least twice; an empty table or all counts of 1 give null.
    */
   public final Candidate mostFrequentResult(HashMap<Candidate, Integer> table) {
      Candidate result = null;
      int bestCount = 0;

      Iterator<Map.Entry<Candidate, Integer>> iterator = table.entrySet().iterator();

      while (iterator.hasNext()) {
         Map.Entry<Candidate, Integer> entry = iterator.next();
         if (entry.getValue() > bestCount) {
            result = entry.getKey();
            bestCount = entry.getValue();
         }
      }

      return bestCount >= 2 ? result : null;
   }

    /**
     * Mutable ring-buffer slot; equals and hashCode compare text and format together, so equal
     * readings share one key in the tally map.
     */
    public static class Candidate {
        public BarcodeFormat format = BarcodeFormat.CODE_39;
        public String text = "";

       @Override
       public boolean equals(Object arg) {
          if(arg == null) {
             return false;
          } else if(arg == this) {
             return true;
          } else if(!(arg instanceof Candidate)) {
             return false;
          } else {
             Candidate c = (Candidate)arg;
             boolean sameText = c.text == null ? this.text == null : c.text.equals(this.text);
             return sameText && c.format == this.format;
          }
       }

       @Override
       public int hashCode() {
          return (text == null ? 0 : text.hashCode()) * 31 + (format == null ? 0 : format.hashCode());
       }
    }

   public int resultIndex;
   public int consecutiveCount;
   /**
    * Fixed at three slots, matching the modulo and both vote loops.
    */
   public Candidate[] recentResults = new Candidate[3];
}
