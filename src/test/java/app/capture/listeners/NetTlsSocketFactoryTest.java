/*
 * Checks that TlsSocketFactory, wrapping the JVM's default SSL socket factory, returns sockets
 * whose enabled protocols are exactly the TLS versions they support, TLSv1.2 among them, both for
 * a new socket and for one layered over a plain TCP connection.
 */
package app.capture.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

/** setupSsl wraps its factory in TlsSocketFactory only below SDK 21, which the host cannot run: tested by itself. */
public class NetTlsSocketFactoryTest
{
	@Test
	public void socketsSpeakOnlyTls() throws Exception
	{
		TlsSocketFactory factory = new TlsSocketFactory(SSLContext.getDefault().getSocketFactory());
		// Port 0 lets the system choose a free port; the plain client connects into the backlog
		// without any accept call.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			Socket plain = new Socket("127.0.0.1", server.getLocalPort()))
		{
			for (Socket s : new Socket[] {factory.createSocket(), factory.createSocket(plain, "localhost", server.getLocalPort(), false)})
			{
				SSLSocket ssl = (SSLSocket) s;
				List<String> tls = Arrays.stream(ssl.getSupportedProtocols()).filter(p -> p.startsWith("TLS")).collect(Collectors.toList());
				assertTrue(tls.contains("TLSv1.2"));
				assertEquals(tls, Arrays.asList(ssl.getEnabledProtocols()));
				s.close();
			}
		}
	}
}
