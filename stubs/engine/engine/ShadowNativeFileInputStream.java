/*
 * Engine stand-in for the engine's open files behind com.e1c.mobile.NativeFileInputStream: open(file) opens a
 * file as the engine does and gives its handle; the natives read that file's bytes (-1 at the end), skip, mark
 * and reset in it, and close it.
 */
package engine;

import com.e1c.mobile.NativeFileInputStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeFileInputStream.class)
public class ShadowNativeFileInputStream
{
	interface Io<T>
	{
		T run() throws IOException;
	}

	static final AtomicLong handles = new AtomicLong(0x1000);
	private static final Map<Long, RandomAccessFile> files = new ConcurrentHashMap<>();
	private static final Map<Long, Long> marks = new ConcurrentHashMap<>();

	/** Opens a file for reading, as the engine does, and returns its handle. */
	public static long open(String path) throws IOException
	{
		long handle = handles.incrementAndGet();
		files.put(handle, new RandomAccessFile(path, "r"));
		return handle;
	}

	static <T> T io(Io<T> call)
	{
		try
		{
			return call.run();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Implementation
	protected static int NativeReadByte(long handle)
	{
		return io(() -> files.get(handle).read());
	}

	@Implementation
	protected static int NativeRead(long handle, byte[] b, int size, int off, int len)
	{
		if (off < 0 || len < 0 || off + len > size)
			throw new IndexOutOfBoundsException("off " + off + ", len " + len + ", size " + size);
		return len == 0 ? 0 : io(() -> files.get(handle).read(b, off, len));
	}

	@Implementation
	protected static int NativeReadFull(long handle, byte[] b)
	{
		return NativeRead(handle, b, b.length, 0, b.length);
	}

	@Implementation
	protected static int NativeAvailable(long handle)
	{
		return io(() -> (int) (files.get(handle).length() - files.get(handle).getFilePointer()));
	}

	@Implementation
	protected static long NativeSkip(long handle, long byteCount)
	{
		long n = Math.max(0, Math.min(byteCount, NativeAvailable(handle)));
		io(() -> {
			files.get(handle).seek(files.get(handle).getFilePointer() + n);
			return null;
		});
		return n;
	}

	@Implementation
	protected static void NativeMark(long handle, int readlimit)
	{
		marks.put(handle, io(() -> files.get(handle).getFilePointer()));
	}

	@Implementation
	protected static void NativeReset(long handle)
	{
		io(() -> {
			files.get(handle).seek(marks.getOrDefault(handle, 0L));
			return null;
		});
	}

	@Implementation
	protected static void NativeClose(long handle)
	{
		marks.remove(handle);
		io(() -> {
			files.remove(handle).close();
			return null;
		});
	}
}
