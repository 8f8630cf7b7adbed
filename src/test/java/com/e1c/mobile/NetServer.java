/*
 * Servers on 127.0.0.1 for the net tests, and for trying the net jobs from the launcher (e.g.
 * `$s = NetServer.http 18080`, `$ca = NetServer.file "ca.der"`): keys and certificates that keytool makes at
 * run time, an HTTP(S) server with the pages the jobs need, and a TLS echo server.
 */
package com.e1c.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import host.AndroidHostnameVerifier;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class NetServer
{
	public static final String STORE_PASSWORD = "secret", CLIENT_PASSWORD = "clientpw";
	/** Basic takes user:password, NTLM DOM\\user with password; the NT hash of "password" is well known. */
	public static final String USER = "user", DOMAIN = "DOM", PASSWORD = "password";
	static final byte[] NT_HASH = HexFormat.of().parseHex("8846f7eaee8fb117ad06bdd830b7586c");
	/**
	 * One random challenge per JVM. challenge() sends it and authenticated() checks against it, so
	 * a proof only passes on the server of the same JVM.
	 */
	static final byte[] CHALLENGE = new SecureRandom().generateSeed(8);

	/**
	 * Makes once per JVM, in a temporary directory: all.p12 (keys: ca; client, signed by ca; server for
	 * 127.0.0.1 (not localhost); other for other.test; old, expired and only for signing certificates),
	 * client.p12 and server.p12 (one key each), trust.p12 (the server certificate), client.crl (ca
	 * revokes client) and ALIAS.der.
	 */
	public static synchronized String certs() throws Exception
	{
		// A system property lasts as long as the JVM, so the keys are made once even if this class
		// is loaded again.
		String dir = System.getProperty("net.certs");
		if (dir != null)
			return dir;
		dir = Files.createTempDirectory("net-certs").toString();
		// bc:c makes ca a CA, so it can sign client and issue the CRL.
		keytool(dir, "-genkeypair", "-alias", "ca", "-dname", "CN=Net Test CA", "-ext", "bc:c");
		keytool(dir, "-genkeypair", "-alias", "client", "-dname", "CN=Net Client", "-signer", "ca");
		keytool(dir, "-genkeypair", "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1");
		keytool(dir, "-genkeypair", "-alias", "other", "-dname", "CN=other.test", "-ext", "san=dns:other.test");
		// The certificate starts 30 days back and is valid for 10 days, so it expired 20 days ago.
		keytool(dir, "-genkeypair", "-alias", "old", "-dname", "CN=Old", "-startdate", "-30d", "-validity", "10", "-ext", "ku=keyCertSign");
		KeyStore all = store(dir + "/all.p12", STORE_PASSWORD);
		keytool(dir, "-gencrl", "-alias", "ca", "-id", ((X509Certificate) all.getCertificate("client")).getSerialNumber() + ":1",
			"-file", "client.crl");
		for (String alias : new String[] {"ca", "client", "server", "other", "old"})
			Files.write(new File(dir, alias + ".der").toPath(), all.getCertificate(alias).getEncoded());
		save(keys(all, "client", CLIENT_PASSWORD), dir + "/client.p12", CLIENT_PASSWORD);
		save(keys(all, "server", STORE_PASSWORD), dir + "/server.p12", STORE_PASSWORD);
		KeyStore trust = store(null, null);
		trust.setCertificateEntry("server", all.getCertificate("server"));
		save(trust, dir + "/trust.p12", STORE_PASSWORD);
		// Set only after every file is written, so a failed run makes them all again on the next
		// call.
		System.setProperty("net.certs", dir);
		return dir;
	}

	/** The phone trusts trust.p12 (as if its user had added the server certificate) and checks names as Android does. */
	public static void trustTestCertificates() throws Exception
	{
		// These properties change the default trust of the whole JVM, not just one connection.
		System.setProperty("javax.net.ssl.trustStore", certs() + "/trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		HttpsURLConnection.setDefaultHostnameVerifier(new AndroidHostnameVerifier());
	}

	public static byte[] file(String name) throws Exception
	{
		return Files.readAllBytes(new File(certs(), name).toPath());
	}

	private static void keytool(String dir, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(Arrays.asList("keytool", "-keystore", "all.p12", "-storetype", "PKCS12",
			"-storepass", STORE_PASSWORD));
		// The RSA key options go before the caller's arguments and only when a key pair is made.
		if (args[0].equals("-genkeypair"))
			cmd.addAll(Arrays.asList("-keyalg", "RSA", "-keysize", "2048", "-validity", "30"));
		cmd.addAll(Arrays.asList(args));
		// Error output is merged and read before waitFor, so a failing keytool shows its message.
		Process p = new ProcessBuilder(cmd).directory(new File(dir)).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException(cmd + ": " + out);
	}

	private static KeyStore store(String file, String password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// A null stream gives an empty store.
		ks.load(file == null ? null : Files.newInputStream(new File(file).toPath()), password == null ? null : password.toCharArray());
		return ks;
	}

	private static void save(KeyStore ks, String file, String password) throws Exception
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			ks.store(out, password.toCharArray());
		}
	}

	/** A store with the key of alias alone, under the password given. */
	private static KeyStore keys(KeyStore all, String alias, String password) throws Exception
	{
		KeyStore ks = store(null, null);
		// The key is stored again under the new password, together with its chain, so client
		// presents the chain signed by ca.
		ks.setKeyEntry(alias, all.getKey(alias, STORE_PASSWORD.toCharArray()), password.toCharArray(), all.getCertificateChain(alias));
		return ks;
	}

	/** A server context with the key of alias that trusts client certificates signed by ca. */
	private static SSLContext context(String alias) throws Exception
	{
		KeyStore all = store(certs() + "/all.p12", STORE_PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys(all, alias, STORE_PASSWORD), STORE_PASSWORD.toCharArray());
		KeyStore trust = store(null, null);
		// Only ca is trusted, so with needClientAuth the client key passes and the server key does
		// not.
		trust.setCertificateEntry("ca", all.getCertificate("ca"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/**
	 * Pages: /echo answers 200 with the method and the body it got and an X-Echo header repeating X-Req;
	 * /missing 404 with a body; /bare401 401 with neither body nor challenge; /basic (then as /echo) and
	 * /ntlm, /negotiate ask for USER and PASSWORD; /to?URL redirects (302) to URL. Port 0 takes a free port.
	 */
	public static HttpServer http(int port) throws Exception
	{
		return start(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
	}

	/** The same pages over TLS with the key of alias; needClientAuth asks for a certificate that ca signed. */
	public static HttpsServer https(int port, String alias, boolean needClientAuth) throws Exception
	{
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		SSLContext context = context(alias);
		server.setHttpsConfigurator(new HttpsConfigurator(context)
		{
			@Override
			public void configure(HttpsParameters params)
			{
				// configure runs for each connection, and the client auth flag must be set here.
				SSLParameters p = context.getDefaultSSLParameters();
				p.setNeedClientAuth(needClientAuth);
				params.setSSLParameters(p);
			}
		});
		return start(server);
	}

	private static <T extends HttpServer> T start(T server)
	{
		server.createContext("/", NetServer::handle);
		// Daemon threads, so a server that is never stopped does not keep the JVM alive.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	private static void handle(HttpExchange x) throws java.io.IOException
	{
		String path = x.getRequestURI().getPath(), auth = x.getRequestHeaders().getFirst("Authorization");
		// The body is read in full on every path, including those that ignore it.
		byte[] body = x.getRequestBody().readAllBytes();
		int code = 200;
		String out = null;
		switch (path)
		{
			case "/echo":
				// With no X-Req header, String.valueOf gives "null".
				x.getResponseHeaders().add("X-Echo", String.valueOf(x.getRequestHeaders().getFirst("X-Req")));
				out = x.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8);
				break;
			case "/missing":
				code = 404;
				out = "no such page";
				break;
			case "/bare401":
				code = 401;
				break;
			case "/basic":
				String good = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes());
				if (!good.equals(auth))
				{
					code = 401;
					x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"net\"");
				}
				out = code == 200 ? x.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8) : "who are you";
				break;
			case "/ntlm":
			case "/negotiate":
				String scheme = path.equals("/ntlm") ? "NTLM" : "Negotiate";
				// Byte 8, right after the 8-byte signature, is the message type.
				byte[] m = auth != null && auth.startsWith(scheme + " ") ? Base64.getDecoder().decode(auth.substring(scheme.length() + 1)) : null;
				// Anything but a type 3 answers 401; a type 3 whose proof fails answers 403.
				code = 401;
				if (m == null)
					x.getResponseHeaders().add("WWW-Authenticate", scheme);
				else if (m[8] == 1)
					x.getResponseHeaders().add("WWW-Authenticate", scheme + " " + Base64.getEncoder().encodeToString(challenge()));
				else if (m[8] == 3)
				{
					out = authenticated(m);
					code = out != null ? 200 : 403;
				}
				break;
			case "/to":
				code = 302;
				// The raw query is the whole target URL.
				x.getResponseHeaders().add("Location", x.getRequestURI().getQuery());
				break;
			default:
				code = 404;
		}
		byte[] bytes = out == null ? null : out.getBytes(StandardCharsets.UTF_8);
		// Length -1 sends no body; 0 would mean a chunked body.
		x.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
		if (bytes != null)
			x.getResponseBody().write(bytes);
		x.close();
	}

	/** NTLM type 2: target DOM, the server challenge and target info (domain, computer, time). */
	private static byte[] challenge()
	{
		byte[] target = DOMAIN.getBytes(StandardCharsets.UTF_16LE);
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		// Each pair is id (2 bytes, little-endian), length (2 bytes), value, and an empty id 0
		// ends the list. The length's high byte is written as 0, so each value must be under 256
		// bytes.
		for (Object[] av : new Object[][] {{2, target}, {1, "SRV".getBytes(StandardCharsets.UTF_16LE)},
			{7, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((System.currentTimeMillis() + 11644473600000L) * 10000).array()},
			{0, new byte[0]}})
		{
			byte[] v = (byte[]) av[1];
			info.write((int) av[0]);
			info.write(0);
			info.write(v.length);
			info.write(0);
			info.write(v, 0, v.length);
		}
		// A 48-byte header, the target at 48, the info after it: with DOM as 6 UTF-16LE bytes, the
		// info starts at 54.
		ByteBuffer b = ByteBuffer.allocate(48 + target.length + info.size()).order(ByteOrder.LITTLE_ENDIAN);
		b.put("NTLMSSP\0".getBytes()).putInt(2).putShort((short) target.length).putShort((short) target.length).putInt(48)
			.putInt(0x00810205).put(CHALLENGE).putLong(0).putShort((short) info.size()).putShort((short) info.size())
			.putInt(48 + target.length).put(target).put(info.toByteArray());
		return b.array();
	}

	/** Checks the NTLMv2 proof of a type 3 message; answers "hello DOMAIN\\user", or null. */
	private static String authenticated(byte[] m)
	{
		try
		{
			ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
			// Lengths and offsets: NT response at 20/24, domain at 28/32, user at 36/40. The
			// lengths are read as unsigned shorts.
			int ntLen = b.getShort(20) & 0xffff, ntOff = b.getInt(24);
			String domain = new String(m, b.getInt(32), b.getShort(28) & 0xffff, StandardCharsets.UTF_16LE);
			String user = new String(m, b.getInt(40), b.getShort(36) & 0xffff, StandardCharsets.UTF_16LE);
			Mac hmac = Mac.getInstance("HmacMD5");
			hmac.init(new SecretKeySpec(NT_HASH, "HmacMD5"));
			// The second key is the HMAC-MD5 of the upper-cased user plus the domain, keyed by the
			// NT hash.
			hmac.init(new SecretKeySpec(hmac.doFinal((user.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE)), "HmacMD5"));
			hmac.update(CHALLENGE);
			// The proof covers the server challenge and the NT response after its first 16 bytes.
			hmac.update(m, ntOff + 16, ntLen - 16);
			// The first 16 bytes of the NT response are the proof sent by the client.
			boolean ok = Arrays.equals(hmac.doFinal(), Arrays.copyOfRange(m, ntOff, ntOff + 16));
			return ok && user.equals(USER) && domain.equals(DOMAIN) ? "hello " + domain + "\\" + user : null;
		}
		catch (Exception e)
		{
			// A malformed message answers null, and handle turns that into 403.
			return null;
		}
	}

	/** A TLS server with the key of alias: for each connection, reads a line, answers "echo: LINE" and closes. */
	public static SSLServerSocket echo(int port, String alias) throws Exception
	{
		SSLServerSocket server = (SSLServerSocket) context(alias).getServerSocketFactory().createServerSocket(port, 5,
			InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// Closing the server makes accept throw, and the loop ends on its next check.
			while (!server.isClosed())
				try (Socket s = server.accept())
				{
					// A connection closed before a line arrives answers "echo: null".
					String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
					s.getOutputStream().write(("echo: " + line + "\n").getBytes(StandardCharsets.UTF_8));
				}
				catch (Exception ignored)
				{
				}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}
}
