/*
 * Wraps an Android Canvas with three paints, one for outlines, one for fills and one for text and
 * images, and offers drawing, clipping, transform and text measuring calls plus static helpers for
 * Path objects. Instances come from a shared pool: obtainInstance hands out a free one or adds a
 * new one, the create methods attach either a given Canvas or the instance's own Canvas drawing
 * into a new or supplied bitmap, and free resets the paints, releases the surface and marks the
 * instance free again. The static scratch objects are shared by all instances and helpers without
 * locking; only the pool is synchronized.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.Log;

import shared.text.strings.util.StringUtils;

import java.util.Vector;

public class GraphicsImpl {
	/**
	 * Shared result of computeBounds; each call returns this same object, so callers must copy it
	 * before the next call.
	 */
	public static RectF boundsRect = new RectF();
	public static Rect dstRect = new Rect();
	/**
	 * Values for Matrix.setValues; the six affine entries and MPERSP_2 are written on each use,
	 * and the two other perspective entries stay at their initial 0.
	 */
	public static float matrixValues[] = new float[9];
	public static Matrix matrix = new Matrix();
	/**
	 * Instances are never removed from the pool; free only clears inUse so obtainInstance can hand
	 * them out again.
	 */
	public static Vector<GraphicsImpl> pool = new Vector<GraphicsImpl>(3); 
	public static Paint scratchPaint = new Paint();
	public static Path scratchPath = new Path();
	public static Rect srcRect = new Rect();
	public static RectF tempRectF = new RectF();
	public boolean inUse;
	public Bitmap bitmap;
	public Canvas canvas;
	public Paint fillPaint;
	/**
	 * Above 0 only when attachCanvas made and saved the instance's own Canvas (KitKat and later);
	 * free then restores to this count and keeps that Canvas for reuse instead of dropping it.
	 */
	public int saveCount;
	public Paint strokePaint;
	public Paint textPaint;

	public GraphicsImpl() {
		strokePaint = new Paint();
		fillPaint = new Paint();
		textPaint = new Paint();

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		// A new instance is handed out at once, so it starts in use.
		inUse = true;
	}

	public static GraphicsImpl obtainInstance(Canvas canvas) {
		synchronized (pool) {
			// Searches from the newest instance backwards and takes the first one not in use.
			for (int i = pool.size() - 1; i >= 0; i--) {
				GraphicsImpl graphics = pool.elementAt(i);
				if (!graphics.inUse) {
					graphics.inUse = true;
					graphics.attachCanvas(canvas);
					return graphics;
				}
			}
			GraphicsImpl graphics = new GraphicsImpl();
			graphics.attachCanvas(canvas);
			pool.add(graphics);
			return graphics;
		}
	}

	@Keep
	public static void addArcToPath(Path path, float left, float top, float right, float bottom, float start,
		float extent) {
		tempRectF.set(left, top, right, bottom);
		// Sweeps of a full turn or more are split into 180-degree pieces, because Path.arcTo takes
		// its sweep modulo 360. Start 0 with extent 450 gives arcs of 180 at 0 and at 180, then 90
		// at 360. Smaller sweeps go in one call.
		if (extent >= 360) {
			while (extent >= 180) {
				path.arcTo(tempRectF, start, 180);
				start += 180;
				extent -= 180;
			}
			if (extent > 0)
				path.arcTo(tempRectF, start, extent);
		} else if (extent <= -360)
		{
			while (extent <= -180) {
				path.arcTo(tempRectF, start, -180);
				start -= 180;
				extent += 180;
			}
			if (extent < 0)
				path.arcTo(tempRectF, start, extent);
		}
		else {
			path.arcTo(tempRectF, start, extent);
		}
	}

	@Keep
	public static void addPath(Path path, Path anotherPath) {
		path.addPath(anotherPath);
	}

	@Keep
	public static RectF computeBounds(Path path) {
		path.computeBounds(boundsRect, false);
		return boundsRect;
	}

	@Keep
	public static RectF computeBounds(Path path, float m0, float m1, float m2, float m3, float m4, float m5) {
		// Transforms into a new path, leaving the argument unchanged; m0 to m5 are scale x, skew
		// y, skew x, scale y, translate x and translate y, and the result is the shared
		// boundsRect.
		Path newPath = new Path();
		matrixValues[Matrix.MSCALE_X] = m0;
		matrixValues[Matrix.MSKEW_Y] = m1;
		matrixValues[Matrix.MSKEW_X] = m2;
		matrixValues[Matrix.MSCALE_Y] = m3;
		matrixValues[Matrix.MTRANS_X] = m4;
		matrixValues[Matrix.MTRANS_Y] = m5;
		matrixValues[Matrix.MPERSP_2] = 1;
		matrix.setValues(matrixValues);
		path.transform(matrix, newPath);
		return computeBounds(newPath);
	}

	@Keep
	public static GraphicsImpl create(int width, int height) {
		// A null canvas makes the instance use its own Canvas, which is then pointed at the new
		// ARGB_8888 bitmap.
		GraphicsImpl graphics = obtainInstance(null);
		graphics.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		graphics.canvas.setBitmap(graphics.bitmap);
		return graphics;
	}

	@Keep
	public static GraphicsImpl create(Bitmap bitmap, boolean clear) {
		GraphicsImpl graphics = obtainInstance(null);
		graphics.bitmap = bitmap;
		graphics.canvas.setBitmap(bitmap);
		// Clearing makes every pixel of the supplied bitmap transparent before drawing.
		if (clear)
			graphics.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		return graphics;
	}

	@Keep
	public static GraphicsImpl create(Canvas canvas) {
		return obtainInstance(canvas);
	}

	@Keep
	public static Typeface createFont(String fontFamily, boolean bold, boolean italic) {
		int style;
		// Italic requests always use the serif family, whatever fontFamily was passed.
		if (italic) {
			fontFamily = "serif";
			style = bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC;
		} else {
			style = bold ? Typeface.BOLD : Typeface.NORMAL;
		}
		return Typeface.create(fontFamily, style);
	}

	@Keep
	public static Path createPath() {
		Path path = new Path();
		path.setFillType(Path.FillType.WINDING);
		return path;
	}

	@Keep
	public static void getFontMetricsInt(Typeface typeface, float textSize, char text[], float widths[],
		Paint.FontMetricsInt fontMetricsInt) {
		scratchPaint.reset();
		scratchPaint.setAntiAlias(true);
		scratchPaint.setTypeface(typeface);
		scratchPaint.setTextSize(textSize);
		// Widths are measured for widths.length characters, so text must hold at least that many;
		// null for either skips measuring and only the metrics are filled.
		if (text != null && widths != null)
			scratchPaint.getTextWidths(text, 0, widths.length, widths);
		scratchPaint.getFontMetricsInt(fontMetricsInt);
	}

	@Keep
	public static boolean pathContainsPoint(Path path, float x, float y) {
		path.computeBounds(tempRectF, true);
		// The bounds only clip the region; the point is tested against the path's own area.
		tempRectF.roundOut(dstRect);
		Region region = new Region();
		region.setPath(path, new Region(dstRect));
		// Coordinates are floored, so (2.7, -0.3) is tested as pixel (2, -1).
		return region.contains((int) Math.floor(x), (int) Math.floor(y));
	}

	@Keep
	public static void setFillType(Path path, boolean winding) {
		path.setFillType(winding ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
	}

	@Keep
	public static void transform(Path path, float m0, float m1, float m2, float m3, float m4, float m5) {
		matrixValues[Matrix.MSCALE_X] = m0;
		matrixValues[Matrix.MSKEW_Y] = m1;
		matrixValues[Matrix.MSKEW_X] = m2;
		matrixValues[Matrix.MSCALE_Y] = m3;
		matrixValues[Matrix.MTRANS_X] = m4;
		matrixValues[Matrix.MTRANS_Y] = m5;
		matrixValues[Matrix.MPERSP_2] = 1;
		matrix.setValues(matrixValues);
		path.transform(matrix);
	}

	@Keep
	public void addGlyphToPath(int id, float x, float y, Path path) {
		// Only the first character is turned into a path, from the id cut to 16 bits, in
		// textPaint's current font; each call also writes a debug log line.
		char text[] = new char[2];
		text[0] = (char)id;
		Log.d("e1C", StringUtils.newBuilder("addGlyphToPath ").append(text[0]).toString());
		textPaint.getTextPath(text, 0, 1, x, y, path);
	}

	@Keep
	public void applyAlphaMask(int x, int y, int width, int height, Bitmap bitmap, Bitmap mask) {
		Shader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// The bitmap and the mask both start at (x, y); only width by height of them is painted.
		matrix.setTranslate(x, y);
		shader.setLocalMatrix(matrix);
		scratchPaint.setShader(shader);
		// extractAlpha gives an alpha-only copy, so the mask decides where pixels land and the
		// shader supplies their colours from the bitmap; the shader is removed afterwards.
		mask = mask.extractAlpha();
		srcRect.set(0, 0, width, height);
		dstRect.set(x, y, x + width, y + height);
		canvas.drawBitmap(mask, srcRect, dstRect, scratchPaint);
		scratchPaint.setShader(null);
	}

	public final void attachCanvas(Canvas canvas) {
		// A supplied canvas replaces the current one with saveCount 0. Without one, an instance
		// that still owns a Canvas keeps it and its saveCount, and otherwise a new Canvas is made
		// and saved so free can roll it back.
		int saveCount = 0;
		if (canvas != null) {
			this.canvas = canvas;
		} else {
			if (this.canvas != null)
				return;
			this.canvas = new Canvas();
			saveCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? this.canvas.save() : 0;
		}
		this.saveCount = saveCount;
	}

	@Keep
	public void drawArc(int left, int top, int right, int bottom, float start, float extent) {
		tempRectF.set(left, top, right, bottom);
		canvas.drawArc(tempRectF, start, extent, false, strokePaint);
	}

	@Keep
	public void drawEllipse(int left, int top, int right, int bottom) {
		tempRectF.set(left, top, right, bottom);
		canvas.drawOval(tempRectF, strokePaint);
	}

	@Keep
	public void drawImage(int dstX, int dstY, int dstWidth, int dstHeight, Bitmap bitmap, int srcX,
		int srcY, int srcWidth, int srcHeight) {
		srcRect.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
		dstRect.set(dstX, dstY, dstX + dstWidth, dstY + dstHeight);
		// Images are drawn with textPaint, so the alpha from setAlpha applies to them as to text;
		// filtering is on only for this call.
		textPaint.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, srcRect, dstRect, textPaint);
		textPaint.setFilterBitmap(false);
	}

	@Keep
	public void drawLine(float fromX, float fromY, float toX, float toY) {
		canvas.drawLine(fromX, fromY, toX, toY, strokePaint);
	}

	@Keep
	public void drawLines(float points[]) {
		canvas.drawLines(points, strokePaint);
	}

	@Keep
	public void drawMaskedImage(int dstX, int dstY, int dstWidth, int dstHeight, Bitmap bitmap, int srcX,
		int srcY, int srcWidth, int srcHeight, int color) {
		srcRect.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
		dstRect.set(dstX, dstY, dstX + dstWidth, dstY + dstHeight);
		textPaint.setFilterBitmap(true);
		// The colour multiplies each pixel, tinting the image; the filter is removed afterwards so
		// later text and images are drawn without it.
		textPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(bitmap, srcRect, dstRect, textPaint);
		textPaint.setColorFilter(null);
		textPaint.setFilterBitmap(false);
	}

	@Keep
	public void drawPath(Path path) {
		canvas.drawPath(path, strokePaint);
	}

	@Keep
	public void drawPie(int left, int top, int right, int bottom, float start, float extent) {
		scratchPath.reset();
		tempRectF.set(left, top, right, bottom);
		scratchPath.arcTo(tempRectF, start, extent);
		// The arc, a line to the rectangle's centre and a close give the wedge outline.
		scratchPath.lineTo(tempRectF.centerX(), tempRectF.centerY());
		scratchPath.close();
		canvas.drawPath(scratchPath, strokePaint);
	}

	@Keep
	public void drawPolygon(float points[]) {
		int n = points.length;
		scratchPath.reset();
		// points holds x, y pairs, the first pair being the start; closing adds the edge back to
		// it.
		scratchPath.moveTo(points[0], points[1]);
		for (int i = 2; i < n; i += 2)
			scratchPath.lineTo(points[i], points[i + 1]);
		scratchPath.close();
		canvas.drawPath(scratchPath, strokePaint);
	}

	@Keep
	public void drawRect(int left, int top, int right, int bottom) {
		canvas.drawRect(left, top, right, bottom, strokePaint);
	}

	@Keep
	public void drawText(char text[], int length, float x, float y) {
		// y is the top of the text: ascent is negative, so with ascent -12 and y 10 the baseline
		// is drawn at 22.
		canvas.drawText(text, 0, length, x, y - textPaint.ascent(), textPaint);
	}

	@Keep
	public void drawText(char text[], int length, float x, float y, double rotationAngle, float dx, float dy) {
		canvas.save();
		// The angle is in radians counterclockwise, turned into clockwise degrees about (x, y); dx
		// and dy move the baseline directly, without the ascent shift above, and save and restore
		// keep the rotation off later drawing.
		canvas.rotate((float)Math.toDegrees(-rotationAngle), x, y);
		canvas.drawText(text, 0, length, x + dx, y + dy, textPaint);
		canvas.restore();
	}

	@Keep
	public void drawUnderline(float x, float y, float width) {
		// Drawn with textPaint, so the line takes the font colour and alpha.
		canvas.drawLine(x, y, x + width, y, textPaint);
	}

	@Keep
	public void fillEllipse(int left, int top, int right, int bottom) {
		tempRectF.set(left, top, right, bottom);
		canvas.drawOval(tempRectF, fillPaint);
	}

	@Keep
	public void fillPath(Path path) {
		// Anti-aliasing is on for this fill whatever the brush setting, which is kept after it.
		boolean brushAntiAlias = fillPaint.isAntiAlias();
		fillPaint.setAntiAlias(true);
		canvas.drawPath(path, fillPaint);
		fillPaint.setAntiAlias(brushAntiAlias);
	}

	@Keep
	public void fillPie(int left, int top, int right, int bottom, float start, float extent, boolean closeRequired) {
		scratchPath.reset();
		tempRectF.set(left, top, right, bottom);
		scratchPath.arcTo(tempRectF, start, extent);
		scratchPath.lineTo(tempRectF.centerX(), tempRectF.centerY());
		scratchPath.close();
		boolean brushAntiAlias = fillPaint.isAntiAlias();
		fillPaint.setAntiAlias(true);
		canvas.drawPath(scratchPath, fillPaint);
		fillPaint.setAntiAlias(brushAntiAlias);
		// When closeRequired is set, the filled wedge is also outlined with the pen.
		if (closeRequired)
			canvas.drawPath(scratchPath, strokePaint);
	}

	@Keep
	public void fillPolygon(float points[]) {
		int n = points.length;
		scratchPath.reset();
		scratchPath.moveTo(points[0], points[1]);
		for (int i = 2; i < n; i += 2)
			scratchPath.lineTo(points[i], points[i + 1]);
		scratchPath.close();
		canvas.drawPath(scratchPath, fillPaint);
	}

	@Keep
	public void fillRect(int left, int top, int right, int bottom) {
		canvas.drawRect(left, top, right, bottom, fillPaint);
	}

	@Keep
	public void free() {
		// Own canvases are restored and detached from their bitmap so they can be reused, while
		// external ones are dropped. The paints then get the same defaults the constructor sets,
		// and the two must stay in step.
		if (saveCount > 0) {
			canvas.restoreToCount(saveCount);
			canvas.setBitmap(null);
		} else {
			canvas = null;
		}
		bitmap = null;
		strokePaint.reset();
		fillPaint.reset();
		textPaint.reset();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		inUse = false;
	}

	@Keep
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Keep
	public void getTextWidths(char text[], int length, float widths[]) {
		textPaint.getTextWidths(text, 0, length, widths);
	}

	@Keep
	public boolean intersectClip(int left, int top, int right, int bottom) {
		// Narrows the clip to its intersection with the rectangle, where setClip replaces it;
		// returns whether the clip is still non-empty.
		return canvas.clipRect(left, top, right, bottom, Region.Op.INTERSECT);
	}

	@Keep
	public void restore() {
		canvas.restore();
	}

	@Keep
	public void rotate(float angle) {
		canvas.rotate(angle);
	}

	@Keep
	public int save() {
		return canvas.save();
	}

	@Keep
	public void scale(float x, float y) {
		canvas.scale(x, y);
	}

	@Keep
	public void setAlpha(int alpha) {
		// Only textPaint's alpha changes, which affects text, underlines and images but not pen or
		// brush.
		textPaint.setAlpha(alpha);
	}

	@Keep
	public void setAntiAliasing(boolean pen, boolean brush, boolean font) {
		strokePaint.setAntiAlias(pen);
		fillPaint.setAntiAlias(brush);
		textPaint.setAntiAlias(font);
	}

	@Keep
	public void setBrush(int color) {
		fillPaint.setColor(color);
	}

	@Keep
	public void setBrush(Bitmap bitmap) {
		// The tiled shader stays on fillPaint until free resets the paint.
		fillPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
	}

	@Keep
	public boolean setClip(int left, int top, int right, int bottom) {
		return canvas.clipRect(left, top, right, bottom, Region.Op.REPLACE);
	}

	@Keep
	public void setFont(Typeface typeface, float size, int color) {
		// A null typeface leaves size and colour unchanged as well.
		if (typeface != null) {
			this.textPaint.setTypeface(typeface);
			this.textPaint.setTextSize(size);
			this.textPaint.setColor(color);
		}
	}

	@Keep
	public void setMatrix(float m0, float m1, float m2, float m3, float m4, float m5) {
		matrixValues[Matrix.MSCALE_X] = m0;
		matrixValues[Matrix.MSKEW_Y] = m1;
		matrixValues[Matrix.MSKEW_X] = m2;
		matrixValues[Matrix.MSCALE_Y] = m3;
		matrixValues[Matrix.MTRANS_X] = m4;
		matrixValues[Matrix.MTRANS_Y] = m5;
		matrixValues[Matrix.MPERSP_2] = 1;
		matrix.setValues(matrixValues);
		// Replaces the whole canvas matrix, where translate, rotate and scale add to the current
		// one.
		canvas.setMatrix(matrix);
	}

	@Keep
	public void setPen(int color, float width, int lineStyle, int lineDecoration, float dash[]) {
		strokePaint.setColor(color);
		strokePaint.setStrokeWidth(width);
		// lineStyle 2 gives round joins, 1 bevel and anything else miter; lineDecoration 2 gives
		// square caps, 1 round and anything else butt. A null dash draws solid lines, otherwise
		// dash holds on and off lengths starting at phase 0.
		strokePaint.setStrokeJoin(lineStyle == 2 ? Paint.Join.ROUND : lineStyle == 1 ? Paint.Join.BEVEL :
			Paint.Join.MITER);
		strokePaint.setStrokeCap(lineDecoration == 2 ? Paint.Cap.SQUARE : lineDecoration == 1 ? Paint.Cap.ROUND :
			Paint.Cap.BUTT);
		strokePaint.setPathEffect(dash == null ? null : new DashPathEffect(dash, 0));
	}

	@Keep
	public void translate(float dx, float dy) {
		canvas.translate(dx, dy);
	}
}
