/*
 * Engine stand-in for the engine's open files behind com.e1c.mobile.NativeFileOutputStream: create(file) creates
 * a file as the engine does and gives its handle; the natives write to it at the current position, flush it,
 * report its size, move the position (jump) and close it.
 */
package engine;

import static engine.ShadowNativeFileInputStream.io;

import com.e1c.mobile.NativeFileOutputStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeFileOutputStream.class)
public class ShadowNativeFileOutputStream
{
	private static final Map<Long, RandomAccessFile> files = new ConcurrentHashMap<>();

	/** Creates (or empties) a file for writing, as the engine does, and returns its handle. */
	public static long create(String path) throws IOException
	{
		long handle = ShadowNativeFileInputStream.handles.incrementAndGet();
		RandomAccessFile file = new RandomAccessFile(path, "rw");
		file.setLength(0);
		files.put(handle, file);
		return handle;
	}

	@Implementation
	protected static void NativeWriteByte(long handle, int oneByte)
	{
		io(() -> {
			files.get(handle).write(oneByte);
			return null;
		});
	}

	@Implementation
	protected static void NativeWrite(long handle, byte[] buffer, int size, int offset, int byteCount)
	{
		if (offset < 0 || byteCount < 0 || offset + byteCount > size)
			throw new IndexOutOfBoundsException("offset " + offset + ", count " + byteCount + ", size " + size);
		io(() -> {
			files.get(handle).write(buffer, offset, byteCount);
			return null;
		});
	}

	@Implementation
	protected static void NativeFlush(long handle)
	{
		io(() -> {
			files.get(handle).getFD().sync();
			return null;
		});
	}

	@Implementation
	protected static long NativeGetFileSize(long handle)
	{
		return io(() -> files.get(handle).length());
	}

	@Implementation
	protected static void NativeJump(long handle, long offset)
	{
		io(() -> {
			files.get(handle).seek(offset);
			return null;
		});
	}

	@Implementation
	protected static void NativeClose(long handle)
	{
		io(() -> {
			files.remove(handle).close();
			return null;
		});
	}
}
