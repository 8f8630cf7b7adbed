/*
 * Presents a native file handle as an OutputStream, passing every write, flush and close to a
 * static native method together with the handle. close calls the native close only while the
 * handle is nonzero and then zeroes it; detachNative zeroes it without that call.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.OutputStream;

public class NativeFileOutputStream extends OutputStream {
	public long nativeHandle;
	
	@Keep
	public NativeFileOutputStream(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	public static native void NativeWriteByte(long nativeHandle, int oneByte);
	
	public static native void NativeWrite(long nativeHandle, byte[] buffer, int size, int offset, int byteCount);
	
	public static native void NativeFlush(long nativeHandle);
	
	public static native void NativeClose(long nativeHandle);
	
	public static native long NativeGetFileSize(long nativeHandle);
	
	public static native void NativeJump(long nativeHandle, long offset);
	
	@Override
	public void close() {
		if (nativeHandle != 0) {
			NativeClose(nativeHandle);
			detachNative();
		}
	}
	
	@Keep
	public void detachNative() {
		nativeHandle = 0;
	}
	
	@Override
	public void flush() {
		NativeFlush(nativeHandle);
	}
	
	@Override
	public void write(int oneByte) {
		NativeWriteByte(nativeHandle, oneByte);
	}
	
	@Override
	public void write(byte[] buffer) {
		// Writes the whole array, from offset 0 for its full length.
		NativeWrite(nativeHandle, buffer, buffer.length, 0, buffer.length);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int byteCount) {
		// The array length goes along with offset and count.
		NativeWrite(nativeHandle, buffer, buffer.length, offset, byteCount);
	}
}
