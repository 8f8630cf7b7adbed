package app.capture.listeners;

import com.e1c.mobile.CryptoStore;
import com.e1c.mobile.HTTPConnectionImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * Offers the client certificate of an HTTPS request: the key of the given PKCS12 container, or,
 * without one, a key of the shared CryptoStore chosen by the engine (NativeChooseClientCertificate).
 */
public class ClientCertKeyManager extends X509ExtendedKeyManager {
	/**
	 * Prefix of the aliases under which saved client keys are put into the CryptoStore.
	 */
	public static final String SAVED_ALIAS_PREFIX = "https";

	/**
	 * Stays null when fromStore; store() then reads CryptoStore.keyStore instead.
	 */
	public KeyStore keyStore;
	public char[] keyPassword;
	public boolean fromStore;
	public HTTPConnectionImpl.SslConfig config;

	public ClientCertKeyManager(byte[] clientCert, String password, boolean saveClientCert, HTTPConnectionImpl.SslConfig config)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		this.config = config;
		// A null clientCert means the keys come from the CryptoStore and no container is parsed.
		fromStore = clientCert == null;
		if (fromStore) {
			// Keys of the CryptoStore are kept with an empty password; the store is read when asked (store())
			keyPassword = "".toCharArray();
			return;
		}

		// A null password opens the container with an empty one.
		keyPassword = (password != null ? password : "").toCharArray();
		keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new ByteArrayInputStream(clientCert), keyPassword);
		// Keys are copied only when saving is asked for and the CryptoStore is open; otherwise the
		// container is used for this connection alone.
		if (!saveClientCert || CryptoStore.keyStore == null)
			return;

		for (String alias : Collections.list(keyStore.aliases())) {
			if (!keyStore.isKeyEntry(alias))
				continue;
			Certificate[] chain = keyStore.getCertificateChain(alias);
			// The alias is "https:" plus the hex SHA-1 of the leaf certificate, so saving the same
			// certificate again replaces its entry instead of adding a second one.
			String storeAlias = SAVED_ALIAS_PREFIX + ":" + CryptoStore.toHex(MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded()));
			// Saved under the empty password that fromStore managers use to read keys back.
			CryptoStore.keyStore.setKeyEntry(storeAlias, keyStore.getKey(alias, keyPassword), "".toCharArray(), chain);
			// Not markChanged(): that would drop the SSL configuration being built
			CryptoStore.dirty = true;
		}
	}

	/**
	 * The keys offered: the container's, or the CryptoStore as it is now (the engine may open it after this was made).
	 */
	public final KeyStore store() {
		return fromStore ? CryptoStore.keyStore : keyStore;
	}

	/**
	 * Key entry aliases in the order of store().aliases(), the order of CryptoStore.findAllWithPrivateKey.
	 */
	public final List<String> keyAliases() {
		List<String> result = new ArrayList<>();
		KeyStore store = store();
		if (store == null)
			return result;
		try {
			for (String alias : Collections.list(store.aliases()))
				if (store.isKeyEntry(alias))
					result.add(alias);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * True only when the alias has a certificate whose public key algorithm, such as "RSA" or
	 * "EC", is among keyTypes; an empty list matches nothing.
	 */
	public final boolean hasKeyType(String alias, List<String> keyTypes) {
		try {
			Certificate cert = store().getCertificate(alias);
			return cert != null && keyTypes.contains(cert.getPublicKey().getAlgorithm());
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		List<String> aliases = keyAliases();
		// A null keyType wants no type, so no alias is chosen.
		List<String> keyTypes = keyType != null ? Arrays.asList(keyType) : Collections.<String>emptyList();
		// Container: the first key entry of a wanted type, without asking the engine.
		if (!fromStore) {
			for (String alias : aliases)
				if (hasKeyType(alias, keyTypes))
					return alias;
			return null;
		}

		// The engine is asked only during a request and only when a key of a wanted type exists
		boolean any = false;
		for (String alias : aliases)
			any |= hasKeyType(alias, keyTypes);
		// A requestId of 0 is taken as no request in progress.
		long requestId = config.requestId;
		if (!any || requestId == 0)
			return null;

		// Issuer names go to the engine as DER; principals that are not X500Principal are rebuilt
		// from their names.
		byte[][] issuersDer = new byte[issuers != null ? issuers.length : 0][];
		for (int i = 0; i < issuersDer.length; i++)
			issuersDer[i] = issuers[i] instanceof X500Principal ? ((X500Principal) issuers[i]).getEncoded()
					: new X500Principal(issuers[i].getName()).getEncoded();
		// The engine answers with an index into aliases, in keyAliases order; out of range or a
		// key of an unwanted type means no certificate is sent.
		int index = HTTPConnectionImpl.NativeChooseClientCertificate(requestId, issuersDer);
		if (index < 0 || index >= aliases.size() || !hasKeyType(aliases.get(index), keyTypes))
			return null;
		return aliases.get(index);
	}

	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		// The SSLEngine is not used; no socket is passed on.
		return chooseClientAlias(keyType, issuers, null);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		List<String> result = new ArrayList<>();
		for (String alias : keyAliases())
			if (hasKeyType(alias, Collections.singletonList(keyType)))
				result.add(alias);
		// Null rather than an empty array when nothing matches.
		return result.isEmpty() ? null : result.toArray(new String[0]);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		// Client side only: never offers a server certificate.
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		try {
			Certificate[] chain = store().getCertificateChain(alias);
			// Copied into the X509Certificate[] type the interface returns.
			return chain != null ? Arrays.copyOf(chain, chain.length, X509Certificate[].class) : null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		try {
			// keyPassword is the container's password, or empty for CryptoStore keys; any failure
			// is logged and gives null.
			return (PrivateKey) store().getKey(alias, keyPassword);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
