/*
 * Engine stand-in for the natives of com.e1c.mobile.HTTPConnectionImpl: the engine keeps the response body
 * it is handed (body(handle) gives it back), computes MD4 for NTLM (RFC 1320, which the JVM lacks), and
 * chooses a client certificate as its dialog would: the first key of the CryptoStore whose issuer the server
 * names (any, when the server names none), or none (-1).
 */
package engine;

import com.e1c.mobile.CryptoStore;
import com.e1c.mobile.HTTPConnectionImpl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HTTPConnectionImpl.class)
public class ShadowHTTPConnectionImpl
{
	private static final Map<Long, ByteArrayOutputStream> bodies = new HashMap<>();

	/** The response body the engine received for the request with this handle, as UTF-8 text. */
	public static synchronized String body(long handle)
	{
		ByteArrayOutputStream b = bodies.get(handle);
		return b == null ? null : new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Forgets the bodies (a new start of the engine). */
	public static synchronized void reset()
	{
		bodies.clear();
	}

	@Implementation
	protected static synchronized boolean NativeWriteResult(long handle, byte[] buf, int n)
	{
		bodies.computeIfAbsent(handle, h -> new ByteArrayOutputStream()).write(buf, 0, n);
		return true;
	}

	@Implementation
	protected static int NativeChooseClientCertificate(long handle, byte[][] issuers) throws Exception
	{
		if (CryptoStore.keyStore == null)
			return -1;
		byte[][] certs = CryptoStore.create("", null).findAllWithPrivateKey(new Object[1]);
		for (int i = 0; i < certs.length; i++)
		{
			byte[] issuer = CryptoStore.parseCertificate(certs[i], null).getIssuerX500Principal().getEncoded();
			if (issuers.length == 0)
				return i;
			for (byte[] name : issuers)
				if (Arrays.equals(name, issuer))
					return i;
		}
		return -1;
	}

	@Implementation
	protected static void NativeCalcMD4(byte[] input, byte[] output)
	{
		int n = ((input.length + 8) / 64 + 1) * 64;
		byte[] m = Arrays.copyOf(input, n);
		m[input.length] = (byte) 0x80;
		for (int i = 0; i < 8; i++)
			m[n - 8 + i] = (byte) ((input.length * 8L) >>> (8 * i));
		int[] h = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
		int[] x = new int[16];
		int[] order3 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
		int[][] shifts = {{3, 7, 11, 19}, {3, 5, 9, 13}, {3, 9, 11, 15}};
		for (int off = 0; off < n; off += 64)
		{
			for (int i = 0; i < 16; i++)
				x[i] = (m[off + 4 * i] & 0xff) | (m[off + 4 * i + 1] & 0xff) << 8 | (m[off + 4 * i + 2] & 0xff) << 16
					| (m[off + 4 * i + 3] & 0xff) << 24;
			int a = h[0], b = h[1], c = h[2], d = h[3];
			for (int i = 0; i < 48; i++)
			{
				int round = i / 16, j = i % 16, t;
				if (round == 0)
					t = a + ((b & c) | (~b & d)) + x[j];
				else if (round == 1)
					t = a + ((b & c) | (b & d) | (c & d)) + x[(j % 4) * 4 + j / 4] + 0x5a827999;
				else
					t = a + (b ^ c ^ d) + x[order3[j]] + 0x6ed9eba1;
				a = d;
				d = c;
				c = b;
				b = Integer.rotateLeft(t, shifts[round][j % 4]);
			}
			h[0] += a;
			h[1] += b;
			h[2] += c;
			h[3] += d;
		}
		for (int i = 0; i < 16; i++)
			output[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
	}
}
