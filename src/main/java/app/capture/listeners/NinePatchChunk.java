package app.capture.listeners;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * A view's content image. With buffer set it is drawn as a nine-patch whose serialized chunk
 * (84 bytes, divs at bytes 32..47) the view fills in; otherwise the bitmap is stretched over the
 * content area, or fitted with its aspect ratio kept and centered when bit 1 of the view's flags
 * is set (the splash image).
 */
public class NinePatchChunk {

	public ByteBuffer buffer;
	public Rect insets = new Rect();
	public Bitmap bitmap;
	public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	public Rect dst = new Rect();

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void draw(Canvas canvas, int w, int h, int flags, PorterDuffColorFilter tint, int borderWidth) {
		if (bitmap == null)
			return;
		// The content area inside border and insets; border 2, insets 4 and w 100 give left 6 and
		// right 98.
		dst.set(borderWidth + insets.left, borderWidth + insets.top,
			borderWidth + w - insets.right, borderWidth + h - insets.bottom);
		// An empty or inverted area draws nothing, which also keeps the fit scale from dividing
		// into zero.
		if (dst.isEmpty())
			return;
		paint.setColorFilter(tint);
		if (buffer != null) {
			// Built on each draw from the buffer's current bytes, so changes the view makes to the
			// chunk show on the next draw.
			new NinePatch(bitmap, buffer.array()).draw(canvas, dst, paint);
			return;
		}
		if ((flags & 1) != 0) {
			// Aspect fit: a 200x100 image in a 100x100 area becomes 100x50 at y 25.
			float scale = Math.min((float) dst.width() / bitmap.getWidth(), (float) dst.height() / bitmap.getHeight());
			int bw = Math.round(bitmap.getWidth() * scale);
			int bh = Math.round(bitmap.getHeight() * scale);
			int left = dst.left + (dst.width() - bw) / 2;
			int top = dst.top + (dst.height() - bh) / 2;
			dst.set(left, top, left + bw, top + bh);
		}
		canvas.drawBitmap(bitmap, null, dst, paint);
	}
}
