/*
 * Sends requests through HTTPConnectionImpl to NetServer's local HTTP server and checks what the
 * engine receives. Engine callbacks are recorded by EngineLog under "HTTPConnectionImpl." plus
 * their name, and response bodies by ShadowHTTPConnectionImpl. Both are keyed by the handle passed
 * to create, so each test gives its requests handles 1, 2 and 3. setUp starts a server on a free
 * port and tearDown stops it.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import engine.EngineLog;
import engine.Host;
import engine.ShadowHTTPConnectionImpl;
import engine.ShadowNativeFileInputStream;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class NetHttpTest
{
	/**
	 * The server for the current test, and the base URL that uses the port it actually bound.
	 */
	HttpServer server;
	String base;

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		ShadowHTTPConnectionImpl.reset();
		// Port 0 makes the server take a free port.
		server = NetServer.http(0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/** The arguments the engine got in its calls of this name for the request with handle h. */
	static List<Object> args(String name, long h, int i)
	{
		List<Object> found = new ArrayList<>();
		// The first argument of every recorded call is the request handle; i picks which argument
		// to collect. For example, args("NativeResultStatus", 1, 1) gives [200] when request 1
		// gets a single 200 status.
		for (EngineLog.Call c : EngineLog.calls("HTTPConnectionImpl." + name))
			if ((long) c.args[0] == h)
				found.add(c.args[i]);
		return found;
	}

	@Test
	public void requestsBringStatusHeadersAndBodyToTheEngine()
	{
		HTTPConnectionImpl get = HTTPConnectionImpl.create(1, base + "/echo", "GET");
		get.addRequestHeader("X-Req", "from the engine");
		get.setTimeout(5000);
		// No client certificate or password, nothing saved, no name mismatch allowed and no extra
		// CA, as in the HTTPS tests.
		get.sendRequest(null, null, false, false, null);
		// A 1500-character body checks that a larger POST body reaches the server whole.
		char[] big = new char[1500];
		Arrays.fill(big, 'b');
		HTTPConnectionImpl post = HTTPConnectionImpl.create(2, base + "/echo", "POST");
		post.setBody(new String(big).getBytes());
		post.sendRequest(null, null, false, false, null);
		HTTPConnectionImpl.create(3, base + "/missing", "GET").sendRequest(null, null, false, false, null);

		assertEquals(Arrays.asList(200), args("NativeResultStatus", 1, 1));
		// The server repeats X-Req as X-Echo; the JDK server's Headers class normalizes the name
		// to X-echo, and the engine gets the header as one "name: value" string.
		assertTrue(args("NativeAddResponseHeader", 1, 1).contains("X-echo: from the engine"));
		// A GET with no body is echoed as the method and one space.
		assertEquals("GET ", ShadowHTTPConnectionImpl.body(1));
		assertEquals("POST " + new String(big), ShadowHTTPConnectionImpl.body(2));
		assertEquals(Arrays.asList(404), args("NativeResultStatus", 3, 1));
		assertEquals("no such page", ShadowHTTPConnectionImpl.body(3));
		// A 404 is an ordinary status with a body, not an error.
		assertTrue(EngineLog.calls("HTTPConnectionImpl.NativeError").isEmpty());
	}

	@Test
	public void failuresReachTheEngineWithTheirType() throws Exception
	{
		int closed;
		// The port comes from a socket that is closed at once, so a connection to it is refused.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		HTTPConnectionImpl.create(1, "http://127.0.0.1:" + closed + "/", "GET").sendRequest(null, null, false, false, null);
		// This socket listens but never accepts or answers, so the 300 ms timeout runs out.
		try (ServerSocket silent = new ServerSocket(0))
		{
			HTTPConnectionImpl c = HTTPConnectionImpl.create(2, "http://127.0.0.1:" + silent.getLocalPort() + "/", "GET");
			c.setTimeout(300);
			c.sendRequest(null, null, false, false, null);
		}
		// The third argument of NativeError is the error type: the test expects 7 for the refused
		// connection and 28 for the timeout.
		assertEquals(Arrays.asList(7), args("NativeError", 1, 2));
		assertEquals(Arrays.asList(28), args("NativeError", 2, 2));
		// Neither failure reports any HTTP status.
		assertTrue(EngineLog.calls("HTTPConnectionImpl.NativeResultStatus").isEmpty());
	}

	@Test
	public void basicAuthAnswersTheChallengeAndSendsTheFileBodyAgain() throws Exception
	{
		char[] text = new char[2000];
		Arrays.fill(text, 'f');
		File file = File.createTempFile("body", ".txt");
		Files.write(file.toPath(), new String(text).getBytes());
		HTTPConnectionImpl c = HTTPConnectionImpl.create(1, base + "/basic", "POST");
		c.setAuth(1, 0, NetServer.USER, NetServer.PASSWORD);
		// The 2000-character body is read from a file through a native stream of the given length,
		// and it must arrive complete after the auth exchange.
		c.setBodyFromFile(new NativeFileInputStream(ShadowNativeFileInputStream.open(file.getPath())), file.length());
		c.sendRequest(null, null, false, false, null);
		HTTPConnectionImpl wrong = HTTPConnectionImpl.create(2, base + "/basic", "GET");
		wrong.setAuth(1, 0, NetServer.USER, "guess");
		wrong.sendRequest(null, null, false, false, null);

		// NativeSetEffectiveAuth reports the auth mask that succeeded, the same 1 that was asked
		// for.
		assertEquals(Arrays.asList(1), args("NativeSetEffectiveAuth", 1, 1));
		assertEquals(Arrays.asList(200), args("NativeResultStatus", 1, 1));
		assertEquals("POST " + new String(text), ShadowHTTPConnectionImpl.body(1));
		// A wrong password ends with the page's 401 and its body, not with an error.
		assertEquals(Arrays.asList(401), args("NativeResultStatus", 2, 1));
		assertEquals("who are you", ShadowHTTPConnectionImpl.body(2));
	}

	@Test
	public void ntlmAndNegotiateProveThePasswordWithTheEnginesMd4()
	{
		HTTPConnectionImpl ntlm = HTTPConnectionImpl.create(1, base + "/ntlm", "GET");
		ntlm.setAuth(0x08, 0, NetServer.DOMAIN + "\\" + NetServer.USER, NetServer.PASSWORD);
		ntlm.sendRequest(null, null, false, false, null);
		HTTPConnectionImpl negotiate = HTTPConnectionImpl.create(2, base + "/negotiate", "GET");
		negotiate.setAuth(0x84, 0, NetServer.USER + "@dom", NetServer.PASSWORD);
		negotiate.sendRequest(null, null, false, false, null);

		assertEquals(Arrays.asList(0x08), args("NativeSetEffectiveAuth", 1, 1));
		assertEquals("hello DOM\\user", ShadowHTTPConnectionImpl.body(1));
		assertEquals(Arrays.asList(0x84), args("NativeSetEffectiveAuth", 2, 1));
		assertEquals("hello DOM\\user", ShadowHTTPConnectionImpl.body(2));
		// The MD4 hash of the password comes from the engine: two calls in all for the two
		// requests.
		assertEquals(2, EngineLog.calls("HTTPConnectionImpl.NativeCalcMD4").size());
	}

	@Test
	public void theNtlmProofCarriesTheTimeInTenthsOfAMicrosecondSince1601() throws Exception
	{
		HTTPConnectionImpl c = HTTPConnectionImpl.create(1, base + "/ntlm", "GET");
		c.setAuth(0x08, 0, NetServer.DOMAIN + "\\" + NetServer.USER, NetServer.PASSWORD);
		// a type 2 message: signature, type, no target name, no flags, challenge, reserved
		byte[] m = c.buildAuthenticateMessage(new HTTPConnectionImpl.ChallengeMessage(
			HTTPConnectionImpl.pack(22609615381091406L, 2, 0L, 0, 0L, 0L)));
		// the NT response: the 16-byte proof, then version, reserved and the time on the app's clock
		ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
		// The int at 24 is the offset of the NT response. 16 proof bytes plus 8 bytes of version
		// and reserved put the time at offset + 24. 11644473600000 ms lie between 1601 and 1970,
		// and multiplying by 10000 turns milliseconds into 100 ns units. Robolectric's shadow
		// clock gives the expected value.
		assertEquals((ShadowSystem.currentTimeMillis() + 11644473600000L) * 10000, b.getLong(b.getInt(24) + 24));
	}

	@Test
	public void an401WithoutChallengeOrBodyReachesTheEngineAsIs()
	{
		HTTPConnectionImpl c = HTTPConnectionImpl.create(1, base + "/bare401", "GET");
		c.setAuth(1, 0, NetServer.USER, NetServer.PASSWORD);
		c.sendRequest(null, null, false, false, null);
		assertEquals(Arrays.asList(401), args("NativeResultStatus", 1, 1));
		// With no challenge to answer, no auth scheme is reported as effective.
		assertTrue(args("NativeSetEffectiveAuth", 1, 1).isEmpty());
		assertTrue(EngineLog.calls("HTTPConnectionImpl.NativeError").isEmpty());
	}

	@Test
	public void clearCookiesEmptiesTheCookieStore()
	{
		// The cookie is set through Android's CookieManager, the same store that clearCookies has
		// to empty.
		CookieManager.getInstance().setCookie(base, "session=1");
		assertTrue(CookieManager.getInstance().hasCookies());
		HTTPConnectionImpl.clearCookies();
		assertFalse(CookieManager.getInstance().hasCookies());
	}
}
