/*
 * Presents a native file handle as an InputStream, passing every call to a static native method
 * together with the handle. close calls the native close only while the handle is nonzero and then
 * zeroes it, so closing twice is harmless; detachNative zeroes the handle without the native close
 * call.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.InputStream;

public class NativeFileInputStream extends InputStream {
	
	public long nativeHandle;
	
	public static native void NativeClose(long nativeHandle);
	
	/**
	 * Receives the array length along with offset and count.
	 */
	public static native int NativeRead(long nativeHandle, byte[] b, int size, int off, int len);
	
	public static native int NativeReadByte(long nativeHandle);
	
	public static native int NativeReadFull(long nativeHandle, byte[] b);
	
	public static native int NativeAvailable(long nativeHandle);
	
	public static native long NativeSkip(long nativeHandle, long byteCount);
	
	public static native void NativeMark(long nativeHandle, int readlimit);
	
	public static native void NativeReset(long nativeHandle);
	
	@Keep
	public NativeFileInputStream(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	@Override
	public int available() {
		return NativeAvailable(nativeHandle);
	}
	
	@Override
	public void close() {
		// The nonzero check makes a second close do nothing.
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
	public void mark(int readlimit) {
		NativeMark(nativeHandle, readlimit);
	}
	
	@Override
	public boolean markSupported() {
		// Marks are always reported as supported; mark and reset are carried out by native code.
		return true;
	}
	
	@Override
	public int read() {
		return NativeReadByte(nativeHandle);
	}
	
	@Override
	public int read(byte[] b) {
		// Uses the whole-array native read instead of read(b, 0, b.length).
		return NativeReadFull(nativeHandle, b);
	}
	
	@Override
	public int read(byte[] b, int off, int len) {
		return NativeRead(nativeHandle, b, b.length, off, len);
	}
	
	@Override
	public synchronized void reset() {
		NativeReset(nativeHandle);
	}
	
	@Override
	public long skip(long byteCount) {
		return NativeSkip(nativeHandle, byteCount);
	}
}
