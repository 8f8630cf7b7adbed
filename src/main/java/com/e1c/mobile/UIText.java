/*
 * Draws text through native code unless a content image is set, in which case the image is drawn
 * inset by the border on every side.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.support.annotation.Keep;

public class UIText extends UIView {

    @Keep
    public static IView create(long view) {
        UIText text = new UIText();
        if (isPreLollipop) {
            text.setLayerType(layerType, layerPaint);
        }
        text.nativeView = view;
        return text;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (contentImage != null) {
            // Twice the border is taken off each size so the image fits inside the border on both
            // sides; for example a 100x40 view with a border of 5 gives a 90x30 image.
            contentImage.draw(canvas,
                    getWidth() - borderWidth * 2, getHeight() - borderWidth * 2, flags, tintFilter, borderWidth);
        } else {
            GraphicsImpl imp = GraphicsImpl.obtainInstance(canvas);
            NativeOnDraw(nativeView, imp, getWidth(), getHeight());
            // The graphics wrapper is obtained for this canvas and freed right after each native
            // draw.
            imp.free();
        }
    }

    public static native void NativeOnDraw(long nativeView, GraphicsImpl canvas, int width, int height);
}
