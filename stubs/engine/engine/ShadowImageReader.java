/*
 * The host's part: an image reader fed by the phone's camera, Robolectric's ShadowImageReader holding the JPEG
 * images a capture session exposed on its surface (a JPEG of the scene at the reader's size); acquiring one hands
 * it out, and each exposure is announced to the reader's listener on its handler.
 */
package engine;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(ImageReader.class)
public class ShadowImageReader extends org.robolectric.shadows.ShadowImageReader
{
	private static final Map<Surface, ImageReader> readers = new WeakHashMap<>();

	@RealObject
	private ImageReader reader;
	private final ArrayDeque<Image> images = new ArrayDeque<>();

	@Override
	@Implementation
	protected Surface nativeGetSurface()
	{
		Surface surface = super.nativeGetSurface();
		synchronized (readers)
		{
			readers.put(surface, reader);
		}
		return surface;
	}

	/** The camera exposes a picture on a surface: if an image reader owns it, it gets a JPEG of the scene. */
	static void expose(Surface surface)
	{
		ImageReader reader;
		synchronized (readers)
		{
			reader = readers.get(surface);
		}
		if (reader == null)
			return;
		ShadowImageReader shadow = Shadow.extract(reader);
		byte[] jpeg = Media.jpeg(reader.getWidth(), reader.getHeight());
		synchronized (shadow.images)
		{
			shadow.images.add(new Picture(reader.getWidth(), reader.getHeight(), jpeg));
		}
		ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
		Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
		if (listener != null && executor != null)
			executor.execute(() -> listener.onImageAvailable(reader));
	}

	@Implementation
	protected Image acquireNextImage()
	{
		synchronized (images)
		{
			return images.poll();
		}
	}

	/** A JPEG image: one plane holding the compressed bytes. */
	static class Picture extends Image
	{
		final int width, height;
		final ByteBuffer data;

		Picture(int width, int height, byte[] jpeg)
		{
			this.width = width;
			this.height = height;
			data = ByteBuffer.wrap(jpeg);
		}

		@Override public int getFormat() { return ImageFormat.JPEG; }
		@Override public int getWidth() { return width; }
		@Override public int getHeight() { return height; }
		@Override public long getTimestamp() { return 0; }
		@Override public int getTransform() { return 0; }
		@Override public int getScalingMode() { return 0; }
		/**
		 * close() frees nothing here, so acquired images never count against maxImages; Android
		 * throws IllegalStateException once maxImages images are acquired and still open.
		 */
		@Override public void close() { }

		@Override
		public Plane[] getPlanes()
		{
			return new Plane[] {new Plane()
			{
				@Override public int getRowStride() { return 0; }
				@Override public int getPixelStride() { return 0; }
				@Override public ByteBuffer getBuffer() { return data; }
			}};
		}
	}
}
