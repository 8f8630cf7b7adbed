/*
 * Connects native code to a barcode scanner activity: showScanner stores the caller's handle in a
 * static field and opens the scanner, and this receiver forwards the scanner's barcode and close
 * broadcasts to native methods with that handle. A handle of zero means no session is active, so
 * broadcasts are then ignored. Being static, the handle allows only one session at a time.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;

import com.google.zxing.client.android.CaptureActivity;

public class BarcodeScannerImpl extends BroadcastReceiver {

    public static long scannerHandle = 0;

    @Keep
    public static void showScanner(long nativeHandle, String title, int scanMode) {
        scannerHandle = nativeHandle;
        CaptureActivity.showScanner(App.sActivity, title, scanMode);
    }

    @Keep
    public static void closeScanner() {
        CaptureActivity.closeScanner();
    }

    @Keep
    public static void showResultMessage(boolean isSuccess, String message) {
        CaptureActivity.showResultMessage(isSuccess, message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.zxing.scanner.BARCODE_RECEIVED") && scannerHandle != 0) {
            NativeOnBarcodeReceive(scannerHandle, intent.getStringExtra("BARCODE_RECEIVED"));
        }

        if (intent.getAction().equals("com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION") && scannerHandle != 0) {
            NativeOnCloseScanner(scannerHandle);
            // Reset after reporting the close, so later barcode broadcasts are dropped.
            scannerHandle = 0;
        }
    }

    public static native void NativeOnBarcodeReceive(long nativeHandle, String barcode);

    public static native void NativeOnCloseScanner(long nativeHandle);
}
