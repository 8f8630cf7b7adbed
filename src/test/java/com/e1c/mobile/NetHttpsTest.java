/*
 * Sends HTTPS requests to NetServer's TLS servers and checks trust, host name checks, client
 * certificates and redirects through the calls the engine receives. Each call of https starts one
 * more server on a free port, and tearDown stops them all. setUp clears the static
 * CryptoStore.keyStore and HTTPConnectionImpl.sslConfigs, so the count of SSL configurations
 * reflects only this test's requests. send wraps create and sendRequest for a GET.
 */
package com.e1c.mobile;

import static com.e1c.mobile.NetHttpTest.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import engine.EngineLog;
import engine.Host;
import engine.ShadowHTTPConnectionImpl;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetHttpsTest
{
	final List<HttpServer> servers = new ArrayList<>();

	@Before
	public void setUp()
	{
		Host.start();
		ShadowHTTPConnectionImpl.reset();
		CryptoStore.keyStore = null;
		HTTPConnectionImpl.sslConfigs.clear();
	}

	@After
	public void tearDown()
	{
		for (HttpServer s : servers)
			s.stop(0);
	}

	String https(String alias, boolean needClientAuth) throws Exception
	{
		// Each call starts another server and answers the URL of its /echo page.
		servers.add(NetServer.https(0, alias, needClientAuth));
		return "https://127.0.0.1:" + servers.get(servers.size() - 1).getAddress().getPort() + "/echo";
	}

	/**
	 * extraCa is varargs; the cast (byte[][]) null passes a null array rather than an array that
	 * holds one null.
	 */
	static void send(long h, String url, byte[] clientCert, String password, boolean save, boolean allowFailIdnHostName,
		byte[]... extraCa)
	{
		HTTPConnectionImpl.create(h, url, "GET").sendRequest(clientCert, password, save, allowFailIdnHostName, extraCa);
	}

	@Test
	public void httpsTrustsTheExtraCaItIsGiven() throws Exception
	{
		String url = https("server", false);
		// The self-signed server certificate, passed as an extra CA, is what lets the handshake
		// succeed; without it the request fails with error 90.
		send(1, url, null, null, false, false, NetServer.file("server.der"));
		send(2, url, null, null, false, false, (byte[][]) null);
		assertEquals(Arrays.asList(200), args("NativeResultStatus", 1, 1));
		assertEquals("GET ", ShadowHTTPConnectionImpl.body(1));
		assertEquals(Arrays.asList(90), args("NativeError", 2, 2));
	}

	@Test
	public void aNameMismatchPassesOnlyWhenAllowed() throws Exception
	{
		String url = https("other", false);
		send(1, url, null, null, false, true, NetServer.file("other.der"));
		send(2, url, null, null, false, false, NetServer.file("other.der"));
		assertEquals(Arrays.asList(200), args("NativeResultStatus", 1, 1));
		assertEquals(Arrays.asList(90), args("NativeError", 2, 2));
	}

	@Test
	public void aPkcs12ClientCertificateIsOfferedAndSavedWhenAsked() throws Exception
	{
		String url = https("server", true);
		byte[] p12 = NetServer.file("client.p12"), ca = NetServer.file("server.der");
		// The server needs a client certificate and none is given, so the request fails.
		send(1, url, null, null, false, false, ca);
		// The store is opened before the saving requests, so the client key they save ends up in
		// it.
		CryptoStore store = CryptoStore.create("net", "pw");
		send(2, url, p12, NetServer.CLIENT_PASSWORD, true, false, ca);
		send(3, url, p12, NetServer.CLIENT_PASSWORD, true, false, ca);
		// A wrong container password fails with 90 and adds no SSL configuration.
		send(4, url, p12, "wrong", false, false, ca);

		assertEquals(Arrays.asList(90), args("NativeError", 1, 2));
		assertEquals(Arrays.asList(200), args("NativeResultStatus", 2, 1));
		assertEquals(Arrays.asList(200), args("NativeResultStatus", 3, 1));
		assertEquals(Arrays.asList(90), args("NativeError", 4, 2));
		// requests 2 and 3 share one SSL configuration; 4 failed to make one
		assertEquals(2, HTTPConnectionImpl.sslConfigs.size());
		assertArrayEquals(new byte[][] {NetServer.file("client.der")}, store.findAllWithPrivateKey(new Object[1]));
		// Saving the key marks the store as changed.
		assertEquals(true, CryptoStore.dirty);
	}

	@Test
	public void theEngineChoosesTheClientCertificateFromTheStore() throws Exception
	{
		String url = https("server", true);
		byte[] ca = NetServer.file("server.der");
		// the key was saved in the store's file by an earlier run; this run makes a request before the engine opens it
		CryptoStore.create("net", "pw").importCryptoKeysContainer(NetServer.file("client.p12"), NetServer.CLIENT_PASSWORD);
		CryptoStore.save("pw");
		CryptoStore.keyStore = null;
		// Request 3 comes before the store is opened, and the test asserts nothing about it.
		send(3, url, null, null, false, false, ca);
		CryptoStore store = CryptoStore.create("net", "pw");
		send(1, url, null, null, false, false, ca);
		store.deleteCryptoKeysContainer(NetServer.file("client.p12"), NetServer.CLIENT_PASSWORD);
		store.importCryptoKeysContainer(NetServer.file("server.p12"), NetServer.STORE_PASSWORD);
		send(2, url, null, null, false, false, ca);

		assertEquals(Arrays.asList(200), args("NativeResultStatus", 1, 1));
		// The engine is asked to choose a client certificate and receives the DER-encoded subject
		// of the CA that the server trusts as the accepted issuer.
		byte[][] issuers = (byte[][]) args("NativeChooseClientCertificate", 1, 1).get(0);
		X509Certificate caCert = CryptoStore.parseCertificate(NetServer.file("ca.der"), null);
		assertArrayEquals(new byte[][] {caCert.getSubjectX500Principal().getEncoded()}, issuers);
		// The engine is still asked after the keys are swapped, but the server key is not signed
		// by the CA, so the handshake fails with 90.
		assertFalse(args("NativeChooseClientCertificate", 2, 1).isEmpty());
		assertEquals(Arrays.asList(90), args("NativeError", 2, 2));
	}

	@Test
	public void theLastRedirectIsSentLikeTheFirst() throws Exception
	{
		HttpServer http = NetServer.http(0);
		servers.add(http);
		String target = https("server", false);
		// /to?URL answers 302 to the HTTPS echo page, and the extra CA lets the second hop
		// succeed.
		HTTPConnectionImpl c = HTTPConnectionImpl.create(1, "http://127.0.0.1:" + http.getAddress().getPort() + "/to?" + target, "POST");
		c.setBody("payload".getBytes());
		c.setRedirectsNum(1);
		c.sendRequest(null, null, false, false, new byte[][] {NetServer.file("server.der")});
		assertEquals(Arrays.asList(200), args("NativeResultStatus", 1, 1));
		// After the one allowed redirect, the target still gets the POST method and its body.
		assertEquals("POST payload", ShadowHTTPConnectionImpl.body(1));
		assertEquals(0, EngineLog.calls("HTTPConnectionImpl.NativeError").size());
	}
}
