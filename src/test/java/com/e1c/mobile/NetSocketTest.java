/*
 * Runs SimpleSSLSocket against loopback servers: a TLS echo server built by NetServer, and a plain
 * TCP server that answers in clear text. setUp starts the host and trusts the test certificates
 * through the javax.net.ssl trust-store system properties. tearDown clears those properties and
 * puts back the default hostname verifier, so each test starts from the same JVM-wide TLS state.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.Host;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** SunJSSE reads the trust store that setUp names; Conscrypt keeps the first one it read in this JVM. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NetSocketTest
{
	SSLServerSocket server;
	/**
	 * Captured when the instance is built, before setUp runs, so tearDown can restore whatever
	 * verifier was the default at that point.
	 */
	HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		NetServer.trustTestCertificates();
	}

	@After
	public void tearDown() throws Exception
	{
		if (server != null)
			server.close();
		// These properties are global to the JVM, so leaving them set would carry this test's
		// trust store into later tests.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
		HttpsURLConnection.setDefaultHostnameVerifier(verifier);
	}

	@Test
	public void socketSendsAndReadsToTheEnd() throws Exception
	{
		server = NetServer.echo(0, "server");
		SimpleSSLSocket socket = new SimpleSSLSocket();
		assertTrue(socket.Connect("127.0.0.1", server.getLocalPort()));
		assertTrue(socket.isReadable() && socket.isWritable());
		assertEquals(6, socket.SendBytes("hello\n".getBytes(), 6));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buf = new byte[4];
		// The reply is 12 bytes, so a 4-byte buffer takes three reads; the loop stops only when
		// ReadBytes returns -1 at the end of the stream.
		for (int n; (n = socket.ReadBytes(buf, 4)) != -1; )
			got.write(buf, 0, n);
		assertEquals("echo: hello\n", got.toString());
		socket.Disconnect();
		// Polls every 10 ms, for at most 5 seconds, until the socket no longer reports itself
		// writable after Disconnect.
		for (long end = System.currentTimeMillis() + 5000; socket.isWritable() && System.currentTimeMillis() < end; )
			Thread.sleep(10);
		assertFalse(socket.isReadable() || socket.isWritable());
		assertEquals(-1, socket.SendBytes("more\n".getBytes(), 5));
	}

	@Test
	public void connectFailsOnAClosedPortOrAnotherName() throws Exception
	{
		int closed;
		// Binding port 0 takes a free port, and closing it at once leaves a port that nothing
		// listens on.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		SimpleSSLSocket socket = new SimpleSSLSocket();
		assertFalse(socket.Connect("127.0.0.1", closed));
		server = NetServer.echo(0, "server");
		assertFalse(socket.Connect("localhost", server.getLocalPort()));
		assertEquals(-1, socket.ReadBytes(new byte[4], 4));
	}

	@Test
	public void aServerThatSpeaksNoTlsSeesTheConnectionClosed() throws Exception
	{
		try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			FutureTask<Integer> peer = new FutureTask<>(() -> {
				try (Socket s = plain.accept())
				{
					s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
					// The timeout bounds the drain: if the client never closed, read would throw
					// and peer.get() would fail instead of returning -1.
					s.setSoTimeout(5000);
					while (s.getInputStream().read() != -1)
						;
					return -1;
				}
			});
			new Thread(peer).start();
			assertFalse(new SimpleSSLSocket().Connect("127.0.0.1", plain.getLocalPort()));
			// the peer reads to the end of the stream (it does not time out): the client's TCP socket is closed
			assertEquals(-1, (int) peer.get());
		}
	}
}
