/*
 * Wraps a TLS client socket in blocking calls that do the network work on other threads. Connect
 * runs HandshakeTask and waits for it. ReadBytes and SendBytes pass each request to a new thread
 * through the shared buffer and wait on it. Connection state lives in the stream fields, which
 * isReadable and isWritable test and CloseThread clears.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SimpleSSLSocket {
	// Hand-off between the caller and a worker, and also the lock they share. length carries the
	// requested size in and the byte count or -1 out.
	public class IoBuffer {
		public int length;
		public byte[] data;
	}

	public class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			synchronized (buffer) {
				int size = buffer.length;
				// Set to -1 first so that an IOException reports failure. The end of the stream
				// also gives -1.
				buffer.length = -1;
				try {
					buffer.length = inputStream.read(buffer.data, 0, size);
				} catch (IOException ignored) {
				}
				buffer.notify();
			}
		}
	}

	public class WriteThread extends Thread {
		@Override
		public void run() {
			super.run();
			synchronized (buffer) {
				try {
					outputStream.write(buffer.data, 0, buffer.length);
				} catch (IOException e) {
					buffer.length = -1;
				}
				buffer.notify();
			}
		}
	}

	public class CloseThread extends Thread {
		@Override
		public void run() {
			super.run();
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
				outputStream = null;
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
				inputStream = null;
			}

			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
				socket = null;
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
	public class HandshakeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				SSLContext sslcontext = SSLContext.getInstance("SSL");
				// Null arguments select the default key and trust managers.
				sslcontext.init(null, null, null);
				SSLSocketFactory factory = sslcontext.getSocketFactory();
				Socket sock = new Socket(host, port);
				socket = (SSLSocket) factory.createSocket(sock, host, port, true);
				socket.startHandshake();
				// The handshake does not check the host name, so the session is checked here. On a
				// mismatch the exception is caught below and both streams stay null, so Connect
				// returns false.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
					socket.close();
					socket = null;
					throw new SSLPeerUnverifiedException("Host name verification failed: " + host);
				}
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public final IoBuffer buffer = new IoBuffer();

	public SSLSocket socket;
	public OutputStream outputStream;
	public InputStream inputStream;

	public String host;
	public int port;

	@Keep
	public SimpleSSLSocket() {
	}

	@Keep
	public boolean Connect(String host, int port) {
		this.host = host;
		this.port = port;
		try {
			HandshakeTask task = new HandshakeTask();
			task.execute();
			// get blocks until the handshake ends. Success depends only on both streams being set.
			task.get();
			return outputStream != null && inputStream != null;
		} catch (Exception ignored) {
			return false;
		}
	}

	@Keep
	public void Disconnect() {
		CloseThread ct = new CloseThread();
		// Returns without waiting. Once the thread clears the streams, reads and writes return -1.
		ct.start();
	}


	@Keep
	public int ReadBytes(byte[] buffer, int size) {
		if (isReadable()) {
			synchronized (this.buffer) {
				this.buffer.length = size;
				this.buffer.data = buffer;
				// The worker needs the buffer lock, which is only released when wait starts, so
				// its notify cannot come before the wait.
				ReadThread t = new ReadThread();
				t.start();
				try {
					this.buffer.wait();
				} catch (InterruptedException ignored) {
				}
				return this.buffer.length;
			}
		} else
			return -1;
	}

	@Keep
	public int SendBytes(byte[] buffer, int size) {
		if (isWritable()) {
			synchronized (this.buffer) {
				this.buffer.length = size;
				this.buffer.data = buffer.clone();
				WriteThread t = new WriteThread();
				t.start();
				try {
					this.buffer.wait();
				} catch (InterruptedException ignored) {
				}
				// size on success, or -1 if the write threw.
				return this.buffer.length;
			}
		} else
			return -1;
	}

	@Keep
	public boolean isReadable() {
		return inputStream != null;
	}

	@Keep
	public boolean isWritable() {
		return outputStream != null;
	}
}
