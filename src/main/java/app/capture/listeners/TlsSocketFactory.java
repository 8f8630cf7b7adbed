/*
 * An SSL socket factory that wraps another factory. Every socket it creates has all supported
 * protocols whose names start with "TLS" enabled. Each createSocket overload delegates and then
 * passes the result through enableAllProtocols. Cipher suite lists come straight from the
 * delegate.
 */
package app.capture.listeners;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
	public SSLSocketFactory delegate;

	public TlsSocketFactory(SSLSocketFactory f) { this.delegate = f; }

	/**
	 * A socket that is not an SSLSocket is returned unchanged.
	 */
	public final Socket enableAllProtocols(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			sslSocket.setEnabledProtocols(tlsProtocols(sslSocket.getSupportedProtocols()));
		}
		return socket;
	}

	/**
	 * Example: supported {"SSLv3", "TLSv1", "TLSv1.2"} gives {"TLSv1", "TLSv1.2"}. The order of
	 * the supported list is kept.
	 */
	private static String[] tlsProtocols(String[] supported) {
		List<String> protocols = new ArrayList<>();
		for (String protocol : supported) {
			if (protocol.startsWith("TLS"))
				protocols.add(protocol);
		}
		return protocols.toArray(new String[0]);
	}

	@Override
	public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }

	@Override
	public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

	@Override
	public Socket createSocket() throws IOException { return enableAllProtocols(delegate.createSocket()); }

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableAllProtocols(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableAllProtocols(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableAllProtocols(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return enableAllProtocols(delegate.createSocket(host, port, localAddress, localPort));
	}

	/**
	 * This overload layers TLS over the existing socket s, and autoClose is passed to the delegate
	 * unchanged.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableAllProtocols(delegate.createSocket(s, host, port, autoClose));
	}
}
