/*
 * Runs a thread with its own Looper whose DecodeHandler, built from the activity and the shared
 * hints map, receives frames to decode. getHandler blocks on a one-shot latch that run releases
 * only after assigning the handler, so callers do not read the field before it is set.
 */
package barcode.scan.feedback;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.DecodeHintType;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.ViewfinderView;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** поток распознавания со своим Looper; кадры принимает DecodeHandler */
public final class DecodeThread extends Thread {
    public final CaptureActivity activity;
    public final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    public final CountDownLatch ready = new CountDownLatch(1);
    public Handler handler;

    public DecodeThread(CaptureActivity activity, ViewfinderView viewfinder, int resultContainerMargin) {
        this.activity = activity;
    }

    /** ждёт, пока поток создаст свой обработчик */
    public Handler getHandler() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the wait ends early, so the handler returned may
            // then still be null.
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        ready.countDown();
        Looper.loop();
    }
}
