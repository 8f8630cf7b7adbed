/*
 * Tests CryptoStore and CryptoProvider with the certificates, CRL and PKCS#12 containers that
 * NetServer makes with keytool. setUp starts the host and clears CryptoStore's static keyStore and
 * dirty flag, so every test opens its store from a null keyStore. A store comes from
 * CryptoStore.create("net", "pw") and is written by the static save("pw"). The provider tests
 * check algorithm lists, raw ciphers made by gci and run by ende, key wrapping with edwc and ddwk,
 * and the result codes that vc returns.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import engine.Host;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetCryptoTest
{
	/**
	 * DER bytes of the CA and client certificates and of the client PKCS#12 container, read again
	 * before each test from NetServer's directory.
	 */
	byte[] ca, client, p12;

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		// Without this, create would start from whatever store an earlier test left behind; dirty
		// is cleared so a test sees only the changes it makes itself.
		CryptoStore.keyStore = null;
		CryptoStore.dirty = false;
		ca = NetServer.file("ca.der");
		client = NetServer.file("client.der");
		p12 = NetServer.file("client.p12");
	}

	@Test
	public void storeImportsFindsSignsSavesAndDeletes() throws Exception
	{
		CryptoStore store = CryptoStore.create("net", "pw");
		assertTrue(store.importCertificate(ca));
		// A second import of the same certificate adds nothing and answers false.
		assertFalse(store.importCertificate(ca));
		assertTrue(store.importCryptoKeysContainer(p12, NetServer.CLIENT_PASSWORD));

		// The thumbprint is the SHA-1 digest of the DER bytes, and the lookup answers the stored
		// DER.
		assertArrayEquals(ca, store.findByThumbprint(MessageDigest.getInstance("SHA-1").digest(ca)));
		byte[] serial = CryptoStore.parseCertificate(client, null).getSerialNumber().toByteArray();
		assertArrayEquals(new byte[][] {client}, store.findBySerialNumber(serial, "Net Test CA"));
		// The serial number alone is not enough: the same serial under another issuer name finds
		// nothing.
		assertEquals(0, store.findBySerialNumber(serial, "Someone Else").length);
		assertArrayEquals(new byte[][] {client}, store.findBySubject("CN=Net Client"));
		byte[][] pairs = store.getCertificates();
		// getCertificates answers pairs of a certificate and a marker, so two certificates give
		// four elements.
		assertEquals(4, pairs.length);
		for (int i = 0; i < 4; i += 2)
			assertEquals(Arrays.equals(pairs[i], client) ? 0 : -1, pairs[i + 1] == null ? -1 : pairs[i + 1].length);
		// One slot that findAllWithPrivateKey fills and getKeyByAlias then reads at index 0.
		Object[] aliases = new Object[1];
		assertArrayEquals(new byte[][] {client}, store.findAllWithPrivateKey(aliases));
		assertTrue(store.getKeyByAlias(aliases, 0) instanceof PrivateKey);

		Signature signer = store.createSignatureByCertificate(client, "SHA256withRSA", null);
		signer.update("order 42".getBytes());
		byte[] sig = signer.sign();
		assertTrue(CryptoStore.vs("SHA256", "RSA", client, "order 42".getBytes(), null, sig, null));
		// vs checks the signature with the certificate's public key, so changing one character of
		// the message makes it fail.
		assertFalse(CryptoStore.vs("SHA256", "RSA", client, "order 43".getBytes(), null, sig, null));

		CryptoStore.save("pw");
		File file = new File(Utils.getDataDirectory(), "crypto.store");
		assertTrue(file.length() > 0);
		// Dropping the static store and creating it again shows that the key entry was read back
		// from crypto.store.
		CryptoStore.keyStore = null;
		store = CryptoStore.create("net", "pw");
		assertArrayEquals(new byte[][] {client}, store.findAllWithPrivateKey(new Object[1]));
		assertTrue(store.deleteCertificate(ca));
		assertTrue(store.deleteCryptoKeysContainer(p12, NetServer.CLIENT_PASSWORD));
		assertEquals(0, store.getCertificates().length);
		CryptoStore.save("pw");
		// When the store is empty, save removes the file instead of writing an empty one.
		assertFalse(file.exists());
	}

	@Test
	public void keyEntriesAreDuplicatesAndDeletableAsCertificates() throws Exception
	{
		CryptoStore store = CryptoStore.create("net", "pw");
		assertTrue(store.importCryptoKeysContainer(p12, NetServer.CLIENT_PASSWORD));
		assertFalse(store.importCryptoKeysContainer(p12, NetServer.CLIENT_PASSWORD));
		// The client certificate already sits in the store as part of the key entry, so importing
		// it alone counts as a duplicate.
		assertFalse(store.importCertificate(client));
		assertTrue(store.deleteCertificate(client));
		// deleteCertificate removed the key entry too, so the container has nothing left to
		// delete.
		assertFalse(store.deleteCryptoKeysContainer(p12, NetServer.CLIENT_PASSWORD));
		try
		{
			// A wrong container password must raise IOException, not answer false.
			store.importCryptoKeysContainer(p12, "wrong");
			fail();
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void providerListsAlgorithmsEncryptsDecryptsAndVerifies() throws Exception
	{
		// A null name selects the provider that reports itself as "Default".
		CryptoProvider cp = CryptoProvider.create(null);
		assertEquals("Default", cp.getName());
		assertTrue(Arrays.asList(cp.getHashAlgorithms()).contains("SHA-256"));
		assertTrue(Arrays.stream(cp.getHashAlgorithms()).allMatch(a -> a.startsWith("SHA")));
		assertArrayEquals(new String[] {"RSA"}, cp.getSignAlgorithms());
		List<String> ciphers = Arrays.asList(cp.getEncryptAlgorithms());
		assertTrue(ciphers.containsAll(Arrays.asList("AES128/CBC", "AES256/ECB", "3DES/CBC", "DES/ECB", "Blowfish/CBC")));
		// The setters accept lower-case names, and each one rejects a name it does not list.
		assertTrue(cp.setHashAlgorithm("SHA-512") && cp.setSignAlgorithm("rsa") && cp.setEncryptAlgorithm("aes192/cbc"));
		assertFalse(cp.setHashAlgorithm("MD9") || cp.setSignAlgorithm("GOST") || cp.setEncryptAlgorithm("AES/GCM"));

		byte[] key = "0123456789abcdef".getBytes(), iv = new byte[16], plain = "sixteen bytes!!!".getBytes();
		// gci takes the transformation, key, IV, an encrypt flag and the padding flag; 16 bytes
		// with NoPadding encrypt to exactly 16 bytes.
		byte[] enc = cp.ende(cp.gci("AES/CBC/NoPadding", key, iv, true, false), plain);
		assertEquals(16, enc.length);
		assertArrayEquals(plain, cp.ende(cp.gci("AES/CBC/NoPadding", key, iv, false, false), enc));

		CryptoStore store = CryptoStore.create("net", "pw");
		store.importCryptoKeysContainer(p12, NetServer.CLIENT_PASSWORD);
		Object[] aliases = new Object[1];
		store.findAllWithPrivateKey(aliases);
		// edwc encrypts for the client certificate's public key, and ddwk opens the result with
		// the matching private key.
		byte[] secret = cp.edwc("a session key".getBytes(), client);
		assertEquals("a session key", new String(cp.ddwk(secret, store.getKeyByAlias(aliases, 0))));
		// a message for another certificate does not open with this key
		assertNull(cp.ddwk(cp.edwc("a session key".getBytes(), NetServer.file("server.der")), store.getKeyByAlias(aliases, 0)));

		// The test expects 3 while the issuing CA is not in the store and 0 once it has been
		// imported.
		assertEquals(3, cp.vc(client, true, true, true, ""));
		store.importCertificate(ca);
		assertEquals(0, cp.vc(client, true, true, true, ""));
	}

	@Test
	public void certificateChecksAnswerTheFirstFailure() throws Exception
	{
		CryptoProvider cp = CryptoProvider.create("");
		byte[] old = NetServer.file("old.der");
		String crl = NetServer.certs() + "/client.crl";
		CryptoStore.create("net", "pw").importCertificate(ca);
		// Each flag turns one check on or off: the expired certificate gives 2 with the first
		// flag, 4 with only the third, and 0 when both are off.
		assertEquals(2, cp.vc(old, true, false, true, null));
		assertEquals(4, cp.vc(old, false, false, true, null));
		assertEquals(0, cp.vc(old, false, false, false, null));
		// The CRL revokes the client, giving 5, while the CA it was issued by passes.
		assertEquals(5, cp.vc(client, true, true, true, crl));
		assertEquals(0, cp.vc(ca, true, true, true, crl));
		// Bytes that do not parse as a certificate give 1.
		assertEquals(1, cp.vc("not a certificate".getBytes(), true, true, true, null));
	}

	@Test
	public void aNamedProviderAndThePaddingFlag() throws Exception
	{
		// An unknown provider name gives null rather than the default provider.
		assertNull(CryptoProvider.create("NoSuchProvider"));
		CryptoProvider sun = CryptoProvider.create("SUN");
		assertEquals("SUN", sun.getName());
		assertTrue(Arrays.asList(sun.getHashAlgorithms()).contains("SHA-256"));
		// SUN lists hash algorithms but no signature algorithm, while SunRsaSign lists RSA.
		assertEquals(0, sun.getSignAlgorithms().length);
		assertArrayEquals(new String[] {"RSA"}, CryptoProvider.create("SunRsaSign").getSignAlgorithms());
		CryptoProvider jce = CryptoProvider.create("SunJCE");
		assertTrue(Arrays.asList(jce.getEncryptAlgorithms()).contains("AES128/ECB"));

		// padding forces ECB without padding and leaves the IV out
		byte[] key = "0123456789abcdef".getBytes(), plain = "sixteen bytes!!!".getBytes();
		// A reference cipher made straight from the JCE, to compare with gci's output.
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		Object c = jce.gci("AES/CBC/PKCS5Padding", key, new byte[16], true, true);
		assertNotNull(c);
		assertArrayEquals(ecb.doFinal(plain), jce.ende(c, plain));
	}
}
