/*
 * Runs one HTTP or HTTPS request through HttpURLConnection on behalf of a native caller identified
 * by a handle. The caller creates an instance, sets headers, body, auth, redirect count and
 * timeout, then calls sendRequest. sendRequest loops through prepareRequest, addAuthorization,
 * setupSsl and writeBody, retries while processAuthChallenge or followRedirect asks for it, and
 * then passes the status, headers and body back through native callbacks. Little-endian read and
 * pack helpers support parsing and building NTLM messages. TLS socket factories are cached in a
 * static map, and one static copy buffer is shared by every instance under bufferLock.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import app.capture.listeners.ClientCertKeyManager;
import app.capture.listeners.ServerTrustManager;
import app.capture.listeners.TlsSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * An instance serves one request; reconnect replaces connection and disconnect sets it to null,
 * and most methods use connection without a null check.
 */
public class HTTPConnectionImpl {
	/**
	 * Parses a type-2 server message; the field named timestamp holds the eight bytes read right
	 * after the flags, which buildAuthenticateMessage uses as the server challenge.
	 */
	public static class ChallengeMessage {
		public long timestamp;
		public TargetInfo attributes = new TargetInfo();
		
		/**
		 * Throws IOException when the signature or type does not match, or when the data ends
		 * early, since readUInt16 throws at end of stream.
		 */
		public ChallengeMessage(byte[] message) throws IOException {
			ByteArrayInputStream is = new ByteArrayInputStream(message);
			if (readInt64(is) != 22609615381091406L) //NTLMSSP\0
				throw new IOException();
			// Two little-endian halves form a 32-bit type value; only 2 is accepted.
			int type = readUInt16(is) | (readUInt16(is) << 16);
			if (type != 2)
				throw new IOException();

			//Target name security buffer
			int length = readUInt16(is); //length 
			// Read only to move the stream past the max-length field.
			readUInt16(is); //max length
			int offset = readUInt16(is) | (readUInt16(is) << 16);
			if (length > 0)
				new String(message, offset, length, "UTF-16LE");
			//NegotiateFlags 4 байта
			int flags = readUInt16(is) | (readUInt16(is) << 16);
			
			//Challenge
			timestamp = readInt64(is);
			// These eight bytes are skipped so that the next read lands on the target-info buffer
			// fields.
			readInt64(is);

			// TargetInfo
			int targetInfoOffset = 0;
			// When bit 0x00800000 is set, the target-info length and max length are skipped and
			// its 32-bit offset into message is kept.
			if ((flags & 0x00800000) != 0) {
				readUInt16(is); //length 
				readUInt16(is); //max length
				targetInfoOffset = readUInt16(is) | (readUInt16(is) << 16);
			}

			//Version
			if ((flags & 0x02000000) != 0) {
				readInt64(is); //Ignore Version
			}

			//Payload
			if ((flags & 0x00800000) != 0) {
				is = new ByteArrayInputStream(message, targetInfoOffset, message.length - targetInfoOffset);
				// Список атрибутов: идентификатор, длина, значение; завершается нулевым идентификатором
				while (true) {
					// A zero id ends parsing and returns from the constructor; data that runs out
					// before a zero id makes readUInt16 throw.
					int id = readUInt16(is);
					if (id == 0)
						return;
					byte[] value = new byte[readUInt16(is)];
					is.read(value);
					// Ids 1–5 and 9 are decoded as UTF-16LE strings, 6 as a little-endian int, 7
					// as a little-endian long, and 8 and 10 as raw bytes; any other id is read and
					// dropped.
					switch (id) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 9:
						attributes.values[id] = new String(value, "UTF-16LE");
						break;
					case 6: {
						ByteBuffer buffer = ByteBuffer.wrap(value);
						buffer.order(ByteOrder.LITTLE_ENDIAN);
						// ByteBuffer.getInt throws BufferUnderflowException when the value is
						// shorter than 4 bytes.
						attributes.values[id] = buffer.getInt();
						break;
					}
					case 7: {
						ByteBuffer buffer = ByteBuffer.wrap(value);
						buffer.order(ByteOrder.LITTLE_ENDIAN);
						attributes.values[id] = buffer.getLong();
						break;
					}
					case 8:
					case 10:
						attributes.values[id] = value;
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * A cached TLS setup; sendRequest sets requestId to the native handle while in use and back to
	 * 0 afterwards, and setupSsl uses lastUsed for eviction.
	 */
	public static class SslConfig {
		public long requestId;
		public long lastUsed;
		public SSLSocketFactory socketFactory;
		public HostnameVerifier hostnameVerifier;
	}

	/**
	 * Slots are indexed by attribute id 0..10; getString throws ClassCastException when the slot
	 * holds a non-String such as the Integer for id 6.
	 */
	public static class TargetInfo {
		public Object[] values = new Object[11];

		public String getString(int id) {
			return (String) values[id];
		}
	}

	/**
	 * Little-endian: bytes 0x34 then 0x12 give 0x1234; end of stream on either byte throws.
	 */
	public static int readUInt16(InputStream is) throws IOException {
		int b1 = is.read();
		int b2 = is.read();
		if (b1 == -1 || b2 == -1)
			throw new IOException();
		return (b2 << 8) | b1;
	}

	/**
	 * The int from two halves sign-extends when widened to long, so masking with 0xFFFFFFFFL keeps
	 * only the 32 bits; a low half of 0x80000000 stays 0x0000000080000000 instead of turning
	 * negative.
	 */
	public static long readInt64(InputStream is) throws IOException {
		long lo = readUInt16(is) | (readUInt16(is) << 16);
		long hi = readUInt16(is) | (readUInt16(is) << 16);
		return (lo & 0xFFFFFFFFL) | ((hi & 0xFFFFFFFFL) << 32);
	}

	/**
	 * Writes low byte first: 0x12345678 becomes 78 56 34 12.
	 */
	public static void writeInt32(OutputStream os, int value) throws IOException {
		os.write((value & 0xFFFF) & 0xFF);
		os.write(((value & 0xFFFF) >> 8) & 0xFF);
		os.write(((value >> 16) & 0xFFFF) & 0xFF);
		os.write(((value >> 16) & 0xFFFF) >> 8 & 0xFF);
	}

	/**
	 * Concatenates values little-endian by boxed type: byte[] as is, Short 2 bytes, Integer 4,
	 * Long 8, String as UTF-16LE with no terminator; any other type throws RuntimeException. A
	 * bare int literal becomes 4 bytes, which is why callers cast to short or long; pack(sig, 1,
	 * flags, 0L, 0L) gives 8+4+4+8+8 = 32 bytes.
	 */
	public static byte[] pack(Object ...args) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			for (Object arg : args) {
				if (arg instanceof byte[])
					os.write((byte[])arg);
				else if (arg instanceof Short) {
					os.write(((short)arg) & 0xFF);
					os.write((((short)arg) >> 8) & 0xFF);
				} else if (arg instanceof Integer)
					writeInt32(os, (int)arg);
				else if (arg instanceof Long) {
					writeInt32(os, (int)((long)arg & 0xFFFFFFFFL));
					writeInt32(os, (int)(((long)arg >> 32) & 0xFFFFFFFFL));
				} else if (arg instanceof String) {
					os.write(((String)arg).getBytes("UTF-16LE"));
				}
				else
					throw new RuntimeException();
			}
			os.close();
		} catch(IOException e) {
		}
		return os.toByteArray();
	}

	/**
	 * Буффер для копирования данных в потоках
	 */
	public static final Object bufferLock = new Object();
	/**
	 * 10000 bytes shared by every instance; readResponse, reconnect and writeBody each hold
	 * bufferLock while using it, so concurrent requests take turns copying.
	 */
	public static byte[] buffer = new byte[10000];

	/**
	 * Задание анулирует ошибки верификации имени сертификата для HTTPS соединений
	 */
	public static HostnameVerifier acceptAllHostnameVerifier = new HostnameVerifier() {
		// Accepts every host name; setupSsl installs it only when allowFailIdnHostName is true.
		@SuppressLint("BadHostnameVerifier")
		@Override
		public boolean verify(String s, SSLSession sslSession) {
			return true;
		}
	};

	/**
	 * HTTP-метод запроса
	 */
	public String method;

	/**
	 * Класс соединения
	 */
	public HttpURLConnection connection;

	/**
	 * Тело запроса
	 */
	public InputStream requestBody;

	/**
	 * Дескриптор для обратной передачи сведений об ошибках в нативную часть
	 */
	public long nativeHandle;

	/**
	 * Таймаут соединения
	 */
	public int timeout;

	/**
	 * Количество редиректов
	 */
	public int redirectsNum;

	/**
	 * Заголовки запроса
	 */
	public List<String> requestHeaders = new ArrayList<String>(10);

	/**
	 * Имя пользователя для авторизации
	 */
	public String userName;

	/**
	 * Пароль пользователя
	 */
	public String userPassword;

	/**
	 * Разрешенные типы авторизации
	 */
	public int allowedAuth;

	/**
	 * Выбранный тип авторизации
	 */
	public int selectedAuth;

	/**
	 * Keyed by the Base64 MD5 of the certificate settings; each access is synchronized on the map
	 * itself.
	 */
	public static Map<String, SslConfig> sslConfigs = new HashMap<String, SslConfig>();

	/**
	 * Entry point for native code; if opening fails, the error is reported through onError and the
	 * instance is still returned with a null connection.
	 */
	@Keep
	public static HTTPConnectionImpl create(long connectionInfo, String url, String method){
		return new HTTPConnectionImpl(connectionInfo, url, method);
	}

	@Keep
	public static void clearCookies() {
		// On API 22 and above, removeAllCookies (with a no-op callback) and flush are called by
		// reflection and their exceptions are ignored; older versions use CookieSyncManager. A
		// failing getInstance ends the call without clearing anything.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager cookieManager = null;
			try {
				cookieManager = CookieManager.getInstance();
			} catch (Throwable t) {
				return;
			}
			try {
				CookieManager.class.getMethod("removeAllCookies", ValueCallback.class).invoke(cookieManager, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                    }
                });
				CookieManager.class.getMethod("flush").invoke(cookieManager);
			}
			catch (Exception e) {
			}
		}
		else {
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(App.sActivity);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = null;
			try {
				cookieManager = CookieManager.getInstance();
			} catch (Throwable t) {
				return;
			}

			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}

	/**
	 * nativeHandle is set before openConnection so that onError can report a failure; after a
	 * failure, connection stays null and sendRequest returns at once.
	 */
	public HTTPConnectionImpl(long nativeHandle, String url, String method) {
		this.nativeHandle = nativeHandle;
		try {
			this.method = method;
			openConnection(url);
		} catch (Exception e) {
			onError(e);
		}
	}

	/**
	 * Установка параметра, длина блока передаваемых данных в теле запроса
	 * @param length длина блока
	 */
	public final void setStreamingLength(long length) {
		// Lengths under 1024 keep the default mode; on API 19 and above the long overload is
		// called by reflection and any failure is ignored.
		if (length < 1024)
			return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				HttpURLConnection.class.getMethod("setFixedLengthStreamingMode", long.class).invoke(connection, length);
			} catch (Throwable t) {
			}
		} else
			connection.setFixedLengthStreamingMode((int)length);
	}

	/**
	 * Добавление заголовка запроса
	 * @param field поле
	 * @param value значение
	 */
	@Keep
	public void addRequestHeader(String field, String value) {
		// Stored flat as name, value pairs that prepareRequest reads two at a time; a repeated
		// name adds another header rather than replacing one.
		requestHeaders.add(field);
		requestHeaders.add(value);
	}

	/**
	 * Handles only 301 and 302. With redirectsNum 2, two redirects are followed and the third
	 * returns false; a negative count is never decremented, so it never reaches 0 and places no
	 * limit.
	 */
	public final boolean followRedirect() throws IOException {
		if (redirectsNum == 0 || connection.getResponseCode() != HttpURLConnection.HTTP_MOVED_PERM && connection.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP)
			return false;

		String newUrl = connection.getHeaderField("Location");
		if (newUrl == null || newUrl.length() <= 0)
			return false;

		reconnect(newUrl);
		if (redirectsNum > 0)
			redirectsNum--;
		return true;
	}

	/**
	 * Returns true when the request must be sent again; args[0] carries state between rounds: null
	 * before the first, this for Basic, and a ChallengeMessage for NTLM or Negotiate.
	 */
	public final boolean processAuthChallenge(Object[] args) throws IOException {
		if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED || allowedAuth == 0)
			return false;

		boolean first = false;
		if (selectedAuth == 0) {
			first = true;
			List<String> challenges = null;
			// Names are compared ignoring case; if several keys match, the last one wins.
			for (Map.Entry<String, List<String>> h : connection.getHeaderFields().entrySet())
				if ("WWW-Authenticate".equalsIgnoreCase(h.getKey()))
					challenges = h.getValue();
			if (challenges == null)
				return false;
			for (String auth : challenges) {
				// The scheme is the text before the first space, so "NTLM <token>" gives "NTLM";
				// the first allowed scheme in header order is chosen and reported to native code.
				int endIdx = auth.indexOf(' ');
				if (endIdx >= 0)
					auth = auth.substring(0, endIdx);
				if (auth.equals("Negotiate") && (allowedAuth & 0x84) != 0) {
					selectedAuth = allowedAuth & 0x84;
					NativeSetEffectiveAuth(nativeHandle, selectedAuth);
					break;
				} else if (auth.equals("NTLM") && (allowedAuth & 0x48) != 0) {
					selectedAuth = allowedAuth & 0x48;
					NativeSetEffectiveAuth(nativeHandle, selectedAuth);
					break;
				} else if (auth.equals("Basic") && (allowedAuth & 1) != 0) {
					selectedAuth = 1;
					NativeSetEffectiveAuth(nativeHandle, selectedAuth);
					break;
				}
			}
		}
		if (selectedAuth == 0 || userName == null || userName.isEmpty())
			return false;

		// Basic is resent once, only when it was discovered in this round; args[0] = this marks
		// that try, so a second 401 returns false. Basic preselected through setAuth gets no
		// resend.
		if (selectedAuth == 1) {
			if (first && args[0] == null) {
				reconnect(connection.getURL().toString());
				args[0] = this;
				return true;
			}
			args[0] = this;
			return false;
		} else if (first) {
			reconnect(connection.getURL().toString());
			return true;
		} else {
			// If the header is missing, the NullPointerException reaches sendRequest's catch and
			// is reported through onError.
			String s = connection.getHeaderField("WWW-Authenticate");
			int pos = s.indexOf(' ');
			if (pos == -1)
				return false;
			args[0] = new ChallengeMessage(Base64.decode(s.substring(pos + 1), Base64.DEFAULT));
			reconnect(connection.getURL().toString());
			return true;
		}
	}

	/**
	 * Builds an NTLMv2 authenticate message: MD4 of the UTF-16LE password is the key for an
	 * HMAC-MD5 over the upper-cased user name plus domain, and that hash keys both proofs.
	 */
	public final byte[] buildAuthenticateMessage(ChallengeMessage challenge) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		SecureRandom rnd = new SecureRandom();
		byte[] clientChallenge = new byte[8];
		rnd.nextBytes(clientChallenge);

		String destination = challenge.attributes.getString(2);
		String userName = this.userName;
		{
			int pos = userName.indexOf("\\");
			if (pos != -1) {
				destination = userName.substring(0, pos).toUpperCase();
				userName = userName.substring(pos + 1);
			} else {
				pos = userName.lastIndexOf("@");
				if (pos != -1) {
					destination = userName.substring(pos + 1).toUpperCase();
					userName = userName.substring(0, pos);
				}
			}
		}

		byte[] keyLM = new byte[16];
		NativeCalcMD4(userPassword.getBytes("UTF-16LE"), keyLM);

		Mac hmac = Mac.getInstance("HmacMD5");
		hmac.init(new SecretKeySpec(keyLM, hmac.getAlgorithm()));
		byte[] NTLMv2Hash = hmac.doFinal((userName.toUpperCase() + destination).getBytes("UTF-16LE"));
		hmac.init(new SecretKeySpec(NTLMv2Hash, hmac.getAlgorithm()));

		final long JAN_1_1601 = 11644473600000L;
		// Milliseconds since 1970 plus the offset to 1601, times 10000, gives 100-nanosecond
		// ticks.
		long timeStamp = (System.currentTimeMillis() + JAN_1_1601) * 10000;
		int targetInfoBlobResponseVersionNumber = 0x0101;
		int reserved2 = 0;
		// Only attributes 1–5 and 7 are copied. Id 7 defaults to 0 and so is always written, and
		// null strings are skipped.
		Object[] targetInfo = new Object[11];
		targetInfo[1] = challenge.attributes.getString(1);
		targetInfo[2] = challenge.attributes.getString(2);
		targetInfo[3] = challenge.attributes.getString(3);
		targetInfo[4] = challenge.attributes.getString(4);
		targetInfo[5] = challenge.attributes.getString(5);
		targetInfo[7] = challenge.attributes.values[7] != null ? ((Long)challenge.attributes.values[7]).longValue() : 0L;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (int i = 0; i < targetInfo.length; i++) {
			if (targetInfo[i] == null)
				continue;
			// Each entry is a 2-byte id, a 2-byte length and the value; writeInt32(os, 0) then
			// writes id 0 with length 0 as the terminator.
			os.write(i & 255);
			os.write((i >> 8) & 255);
			switch (i) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 9:
				byte[] content = ((String)targetInfo[i]).getBytes("UTF-16LE");
				os.write(content.length & 255);
				os.write((content.length >> 8) & 255);
				os.write(content);
				break;
			case 6:
				os.write(4);
				os.write(0);
				writeInt32(os, (Integer)targetInfo[i]);
				break;
			case 7:
				os.write(8);
				os.write(0);
				long ts = (Long)targetInfo[i];
				writeInt32(os, (int)(ts & 0xFFFFFFFFL));
				writeInt32(os, (int)((ts >> 32) & 0xFFFFFFFFL));
				break;
			case 8:
			case 10:
				os.write(((byte[])targetInfo[i]).length & 255);
				os.write((((byte[])targetInfo[i]).length >> 8) & 255);
				os.write((byte[])targetInfo[i]);
				break;
			default:
				break;
			}
		}
		writeInt32(os, 0);
		byte[] targetInfoBlob = os.toByteArray();

		// Layout: version int (4 bytes), reserved (4), timestamp (8), client challenge (8),
		// reserved (4), target info, reserved (4).
		byte[] blob = pack(targetInfoBlobResponseVersionNumber, reserved2, timeStamp, clientChallenge, reserved2, targetInfoBlob, reserved2);

		// HMAC-MD5 output is 16 bytes, so proof is 16 + blob.length bytes and LMv2Response is 16 +
		// 8 = 24 bytes.
		byte[] proof = pack(hmac.doFinal(pack(challenge.timestamp, blob)), blob);
		hmac.reset();
		byte[] LMv2Response = pack(hmac.doFinal(pack(challenge.timestamp, clientChallenge)), clientChallenge);

		//authentication response packet
		byte[] destinationBytes = destination.getBytes("UTF-16LE");
		byte[] userNameBytes = userName.getBytes("UTF-16LE");
		byte[] serverNameBytes = "WORKSTATION".getBytes("UTF-16LE");

		int sidlen = 0;

		// 64 = 8 signature + 4 type + five 8-byte descriptors (short, short, int) + 8 zero bytes
		// from sidlen + 4 flags; the payloads follow in the same order, so a 24-byte LMv2 puts
		// ntResponseOffset at 88.
		final int MIN_HEAD_LEN = 64;
		int lmResponseOffset = MIN_HEAD_LEN;
		int ntResponseOffset = lmResponseOffset + LMv2Response.length;
		int domainOffset = ntResponseOffset + proof.length;
		int userOffset 	= domainOffset + destinationBytes.length;
		int serverOffset	= userOffset + userNameBytes.length;
		int flags = 0x00088205;
		return pack(22609615381091406L, 3,
				(short)LMv2Response.length, (short)LMv2Response.length, lmResponseOffset,
				(short)proof.length, (short)proof.length, ntResponseOffset,
				(short)destinationBytes.length, (short)destinationBytes.length, domainOffset,
				(short)userNameBytes.length, (short)userNameBytes.length, userOffset,
				(short)serverNameBytes.length, (short)serverNameBytes.length, serverOffset,
				(long) sidlen, flags, LMv2Response, proof,
				destinationBytes, userNameBytes, serverNameBytes);
	}

	/**
	 * The text falls back from the localized message to the message to toString;
	 * InterruptedIOException also covers SocketTimeoutException.
	 */
	public final void onError(Exception e) {
		int type;
		String errorText = e.getLocalizedMessage();
		if (errorText == null)
			errorText = e.getMessage();
		if (errorText == null)
			errorText = e.toString();
		if (e instanceof InterruptedIOException)
			type = 28;
		else if (e instanceof ConnectException || e instanceof UnknownHostException)
			type = 7;
		else
			type = 90;
		NativeError(nativeHandle, errorText, type);
	}

	/**
	 * For a non-2xx code, a failing getInputStream falls back to the error stream, while a 2xx
	 * failure is rethrown; copying stops at end of stream or when NativeWriteResult returns false.
	 */
	public final void readResponse(int responseCode) throws IOException {
		InputStream is = null;
		try {
			try {
				is = connection.getInputStream();
			} catch (IOException e) {
				if (responseCode < 200 || responseCode >= 300)
					is = connection.getErrorStream();
				else
					throw e;
			}
			if (is == null)
				return;
			int count;
			synchronized (bufferLock) {
				while ((count = is.read(buffer)) != -1)
					if (!NativeWriteResult(nativeHandle, buffer, count))
						break;
			}
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * A bad URL throws MalformedURLException, an IOException; automatic redirects are off so that
	 * followRedirect handles them.
	 */
	public void openConnection(String url) throws IOException {
		connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setDefaultUseCaches(false);
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setDoInput(true);
	}

	/**
	 * Basic encodes "user:password" with the default charset; when both mask groups are set,
	 * Negotiate is named. Any failure is printed and the header is left out.
	 */
	public final void addAuthorization(Object[] args) {
		if (userName == null || userName.isEmpty() || selectedAuth == 0)
			return;

		String password = userPassword != null ? userPassword : "";
		if (selectedAuth == 1)
			connection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP));
		else if ((selectedAuth & 0xcc) != 0) {
			String mechanism = (selectedAuth & 0x84) != 0 ? "Negotiate" : "NTLM";
			try {
				byte[] resp;
				// The negotiate message is 32 bytes (see pack); once args[0] holds a
				// ChallengeMessage, the authenticate message is sent instead.
				if (args[0] == null) { //Сначала посылаем сообщение согласования
					resp = pack(22609615381091406L, 1, 0x00088207, (long) 0, (long) 0);
				}
				else {
					resp = buildAuthenticateMessage((ChallengeMessage) args[0]);
				}
				String auth = Base64.encodeToString(resp, Base64.NO_WRAP);
				connection.addRequestProperty("Authorization", mechanism + " " + auth);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for plain HTTP. The cache key digests the certificate, the password as UTF-8,
	 * one byte per flag and each non-null extra CA, so equal settings share one SSLContext.
	 */
	public final SslConfig setupSsl(byte[] clientCert, String password, boolean saveClientCert, boolean allowFailIdnHostName, byte[][] extraCa)
			throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, CertificateException {
		SslConfig config = null;
		if (connection instanceof HttpsURLConnection) {
			String key = null;
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");

				if (clientCert != null)
					md5.update(clientCert);
				if (password != null)
					md5.update(password.getBytes("UTF-8"));
				md5.update((byte)(saveClientCert?1:0));
				md5.update((byte)(allowFailIdnHostName?1:0));
				if (extraCa != null)
					for (byte[] c : extraCa)
						if (c != null)
							md5.update(c);

				key = Base64.encodeToString(md5.digest(), Base64.NO_WRAP);
			} catch (UnsupportedEncodingException t) {
			}
			//Пытаемся извлечь из кэша
			synchronized (sslConfigs) {
				config = sslConfigs.get(key);
				if (config == null) {
					config = new SslConfig();
					// A null verifier leaves the connection's default verifier in place.
					config.hostnameVerifier = allowFailIdnHostName ? acceptAllHostnameVerifier : null;
					SSLContext context = SSLContext.getInstance("TLS");
					ClientCertKeyManager keyManager = new ClientCertKeyManager(clientCert, password, saveClientCert, config);
					context.init(new KeyManager[] {keyManager},
							new TrustManager[] {new ServerTrustManager(extraCa, allowFailIdnHostName || extraCa != null, keyManager.keyStore)}, null);
					config.socketFactory = context.getSocketFactory();
					// Before API 21, the factory is wrapped in TlsSocketFactory.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
						config.socketFactory = new TlsSocketFactory(config.socketFactory);
					sslConfigs.put(key, config);
				}

				config.lastUsed = System.currentTimeMillis();
				for (Iterator<Map.Entry<String, SslConfig> > iter = sslConfigs.entrySet().iterator(); iter.hasNext(); ) {
					Map.Entry<String, SslConfig> e = iter.next();
					// Entries last used more than 30 minutes (1,800,000 ms) before this lookup are
					// removed; the current entry was just touched and stays.
					if (config.lastUsed - e.getValue().lastUsed > 30 * 60 * 1000)
						iter.remove();
				}
			}

			if (config.hostnameVerifier != null)
				((HttpsURLConnection) connection).setHostnameVerifier(config.hostnameVerifier);
			((HttpsURLConnection) connection).setSSLSocketFactory(config.socketFactory);
		}
		return config;
	}

	/**
	 * Reads and discards the old response, disconnects, then opens the new URL; method, headers
	 * and timeouts are applied again by prepareRequest in the next round because the connection is
	 * new.
	 */
	public final void reconnect(String url) throws IOException {
		InputStream is = null;
		int responseCode = connection.getResponseCode();
		try {
			try {
				is = connection.getInputStream();
			} catch (IOException e) {
				if (responseCode < 200 || responseCode >= 300)
					is = connection.getErrorStream();
			}

			if (is != null) {
				synchronized (bufferLock) {
					while (is.read(buffer) != -1);
				}
			}
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}
		disconnect();
		openConnection(url);

		if (requestBody != null)
		{
			connection.setDoOutput(true);
			// The body is rewound for the resend; a ByteArrayInputStream with no mark rewinds to
			// its start, and available() then gives the full length.
			requestBody.reset();
			setStreamingLength(requestBody.available());
		}
	}

	/**
	 * A timeout of 0 or less becomes 1,000,000 ms; on API 18 and below, Connection: Close is
	 * forced.
	 */
	public final void prepareRequest() throws ProtocolException {
		connection.setRequestMethod(method);
		connection.setConnectTimeout((timeout > 0) ? timeout : 1000000);
		connection.setReadTimeout((timeout > 0) ? timeout : 1000000);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			connection.setRequestProperty("Connection", "Close");
		if (requestHeaders.size() > 0)
			for (int i = 0; i < requestHeaders.size(); i += 2)
				connection.addRequestProperty(requestHeaders.get(i), requestHeaders.get(i + 1));
	}
	
	/**
	 * Each value of a multi-valued header is sent to native code as a separate "Name: value" line.
	 */
	public final void addResponseHeaders() {
		Map<String, List<String>> headerFields= connection.getHeaderFields();
		if (headerFields.size() > 0)
			for (String key : headerFields.keySet())
				for (String value : headerFields.get(key))
					NativeAddResponseHeader(nativeHandle, key + ": " + value);
	}

	/**
	 * Consumes requestBody through the shared buffer; a later resend relies on reconnect to rewind
	 * it.
	 */
	public final void writeBody() throws IOException {
		if (requestBody != null && connection.getDoOutput()) {
			//writeBody
			OutputStream os = null;
			try {
				os = connection.getOutputStream();
				int count = 0;
				synchronized (bufferLock) {
					while ((count = requestBody.read(buffer)) != -1)
						os.write(buffer, 0, count);
				}
				os.flush();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Clearing the field makes later calls that use connection fail, so sendRequest calls this
	 * last.
	 */
	public final void disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	/**
	 * challenge is renewed for each redirect so that auth state restarts after a redirect; every
	 * exception goes to onError, and the finally block clears requestId and disconnects.
	 */
	@Keep
	public void sendRequest(byte[] clientCert, String password, boolean saveClientCert, boolean allowFailIdnHostName, byte[][] extraCa) {
		SslConfig config = null;
		if (connection == null)
			return;

		try {
			do {
				Object[] challenge = new Object[1];
				do {
					prepareRequest();
					addAuthorization(challenge);
					config = setupSsl(clientCert, password, saveClientCert, allowFailIdnHostName, extraCa);
					if (config != null)
						config.requestId = nativeHandle;
					writeBody();
				} while (processAuthChallenge(challenge));
			} while (followRedirect());
			// Reached only after both loops stop, so this is the final response.
			int responseCode = connection.getResponseCode();
			NativeResultStatus(nativeHandle, responseCode);
			addResponseHeaders();
			readResponse(responseCode);
		} catch (Exception e) {
			onError(e);
		} finally {
			if (config != null)
				config.requestId = 0;
			disconnect();
		}
	}

	/**
	 * A nonzero requestedType preselects the scheme and skips discovery in processAuthChallenge.
	 */
	@Keep
	public void setAuth(int allowedTypes, int requestedType, String user, String password) {
		allowedAuth = allowedTypes;
		selectedAuth = requestedType;
		userName = user;
		userPassword = password;
	}

	/**
	 * Does nothing when connection or buf is null.
	 */
	@Keep
	public void setBody(byte[] buf) {
		if (connection != null && buf != null) {
			requestBody = new ByteArrayInputStream(buf);
			connection.setDoOutput(true);
			setStreamingLength(buf.length);
		}
	}

	@Keep
	public void setBodyFromFile(NativeFileInputStream requestBody, long contentLength) {
		if (connection != null) {
			this.requestBody = requestBody;
			connection.setDoOutput(true);
			setStreamingLength(contentLength);
		}
	}

	/**
	 * Also toggles the platform's own redirect following on the current connection; connections
	 * opened by reconnect have it off.
	 */
	@Keep
	public void setRedirectsNum(int value) {
		if (connection != null) {
			connection.setInstanceFollowRedirects(value != 0);
			redirectsNum = value;
		}
	}
	
	@Keep
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

    /**
     * Callers pass a 16-byte output array that receives the digest.
     */
    public static native void NativeCalcMD4(byte[] input, byte[] output);

    public static native void NativeError(long handle, String errorText, int errorType);
    public static native int NativeChooseClientCertificate(long handle, byte[][] issuers);
	public static native boolean NativeWriteResult(long handle, byte[] buf, int count);
    public static native void NativeResultStatus(long handle, int statusCode);
    public static native void NativeAddResponseHeader(long handle, String header);
    public static native void NativeSetEffectiveAuth(long handle, int auth);
}
