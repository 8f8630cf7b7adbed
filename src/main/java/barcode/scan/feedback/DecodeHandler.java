/*
 * Runs on the decode thread's looper and turns each preview frame handed over in a decode message
 * into a barcode result. The frame bytes are cropped to the request's rectangle, binarized and
 * passed to a MultiFormatReader set up with the given hints. The outcome goes back to the
 * activity's handler either as a success message carrying the result and a thumbnail bundle, or as
 * a failure message. A quit message stops the looper and makes the handler ignore anything still
 * queued.
 */
package barcode.scan.feedback;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import com.google.zxing.client.android.CaptureActivity;
import com.kl1c.mobil.sklad.R;

import java.util.Map;

public final class DecodeHandler extends Handler {
    public final CaptureActivity activity;
    public final MultiFormatReader decoder;
    /**
     * Cleared only by the quit message; once false, every later message, decode requests included,
     * is dropped without a reply.
     */
    public boolean active = true;

    public DecodeHandler(CaptureActivity activity, Map<DecodeHintType,Object> hints) {
        this.decoder = new MultiFormatReader();
        this.decoder.setHints(hints);
        this.activity = activity;
    }

   @Override
   public void handleMessage(Message message) {
      if(this.active) {
         if(message.what == R.id.decode) {
            DecodeRequest request = (DecodeRequest)message.obj;
             request.prepare();
             byte[] data = request.data;
             request.prepare();
             int w = request.width;
             request.prepare();
             int h = request.height;
             Rect sourceRect = request.frame;
             Result result = null;
             PlanarYUVLuminanceSource source = null;
            // A zero-sized frame or crop rectangle skips decoding and falls through with a null
            // result, so the activity still gets a failure reply and the scan loop keeps going.
            if(w > 0 && h > 0 && sourceRect.width() > 0 && sourceRect.height() > 0) {
               try {
                   source = new PlanarYUVLuminanceSource(data, w, h, sourceRect.left, sourceRect.top, sourceRect.width(), sourceRect.height(), false);
                   BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                   // decodeWithState sets up the readers itself when no hints were set
                   result = decoder.decodeWithState(bitmap);
               } catch (Exception e) {
                  // штрихкод в кадре не найден
               } finally {
                  // Reset after every attempt, found or not, so no reader state from this frame
                  // carries into the next one.
                  this.decoder.reset();
               }
            }

            Handler handler = this.activity.handler;
            if(handler != null) {
               if(result != null) {

                  Message reply = Message.obtain(handler, R.id.decode_succeeded, result);
                  // уменьшенная вдвое серая копия кадра для миниатюры
                  Bundle bundle = new Bundle();
                  // source is non-null here because a result can only be set after it was built.
                  // These four bundle keys are the ones ResultHandler reads back to rebuild the
                  // thumbnail and its scale factor.
                  int[] pixels = source.renderThumbnail();
                  bundle.putIntArray("barcode_thumbnail", pixels);
                  bundle.putInt("barcode_thumbnail_width", source.getThumbnailWidth());
                  bundle.putInt("barcode_thumbnail_height", source.getThumbnailHeight());
                  bundle.putInt("barcode_source_width", source.getWidth());
                  reply.setData(bundle);
                  reply.sendToTarget();
               } else {
                  Message.obtain(handler, R.id.decode_failed).sendToTarget();
               }
            }
         } else if (message.what == R.id.quit) {
            this.active = false;
            // handleMessage runs on this handler's own looper, so this ends the decode thread's
            // message loop.
            Looper.myLooper().quit();
         }
      }
   }
}
