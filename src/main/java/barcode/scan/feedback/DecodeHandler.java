package barcode.scan.feedback;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import b.a.a.BinaryBitmap;
import b.a.a.DecodeHintType;
import b.a.a.MultiFormatReader;
import b.a.a.PlanarYUVLuminanceSource;
import b.a.a.Result;

import com.google.zxing.client.android.CaptureActivity;
import com.kl1c.mobil.sklad.R;

import java.util.Map;

public final class DecodeHandler extends Handler {
    public final CaptureActivity activity;
    public final MultiFormatReader decoder;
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
            DecodeRequest data = (DecodeRequest)message.obj;
             data.prepare();
             byte[] data1 = data.data;
             data.prepare();
             int w = data.width;
             data.prepare();
             int h = data.height;
             Rect sourceRect = data.frame;
             Result result = null;
             PlanarYUVLuminanceSource source = null;
            if(w > 0 && h > 0 && sourceRect.width() > 0 && sourceRect.height() > 0) {
               try {
                   source = new PlanarYUVLuminanceSource(data1, w, h, sourceRect.left, sourceRect.top, sourceRect.width(), sourceRect.height(), false);
                   BinaryBitmap bitmap = new BinaryBitmap(new b.a.a.r.g(source));
                   if(decoder.b_4 == null) {
                      decoder.setHints(null);
                   }
                   result = decoder.c(bitmap);
               } catch (Exception e) {
                  // штрихкод в кадре не найден
               } finally {
                  this.decoder.reset();
               }
            }

            Handler handler = this.activity.d;
            if(handler != null) {
               if(result != null) {

                  Message message1 = Message.obtain(handler, R.id.decode_succeeded, result);
                  // уменьшенная вдвое серая копия кадра для миниатюры
                  Bundle bundle = new Bundle();
                  int width = source.width/2;
                  int height = source.height/2;
                  int[] pixels = new int[width * height];
                  byte[] data2 = source.yuvData;
                  int dataWidth = source.dataWidth;
                  int left = source.left;
                  int top = source.top;
                  int offset = top * dataWidth + left;

                  for (int y = 0; y < height; y++) {
                     int outputOffset = y * width;
                     for (int x = 0; x < width; x++) {
                        int grey = data2[offset + x * 2] & 255;
                        pixels[outputOffset + x] = 0xFF000000 | grey * 0x00010101;
                     }
                     offset += dataWidth * 2;
                  }

                  bundle.putIntArray("barcode_thumbnail", pixels);
                  bundle.putInt("barcode_thumbnail_width", source.width/2);
                  bundle.putInt("barcode_thumbnail_height", source.height/2);
                  bundle.putInt("barcode_source_width", source.width);
                  message1.setData(bundle);
                  message1.sendToTarget();
               } else {
                  Message message2 = Message.obtain(handler, R.id.decode_failed);
                  message2.sendToTarget();
               }
            }
         } else if (message.what == R.id.quit) {
            this.active = false;
            Looper.myLooper().quit();
         }
      }
   }
}
