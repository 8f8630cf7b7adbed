/*
 * Wraps the platform's default X509 trust manager. checkServerTrusted asks it first, and only on
 * rejection consults anchors(), which joins the extra CA certificates parsed in the constructor
 * with the store's certificate entries read at call time. A PKIX path check against those anchors,
 * with revocation off, can then accept the chain. Client checks go straight to the system manager.
 */
package app.capture.listeners;

import com.e1c.mobile.CryptoStore;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the server's certificate with the system trust first. With extraTrust, a chain the system
 * rejects is still accepted when it leads to one of the extra CA certificates or to a certificate
 * entry of the given store (without one, of the CryptoStore as it is when asked), or when its own
 * certificate is one of them.
 */
public class ServerTrustManager implements X509TrustManager {
	public X509TrustManager system;
	public boolean extraTrust;
	public List<X509Certificate> anchors = new ArrayList<>();
	public KeyStore store;

	public ServerTrustManager(byte[][] extraCa, boolean extraTrust, KeyStore store)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
		this.extraTrust = extraTrust;
		// Initialised with a null KeyStore, the default factory yields the platform's trust
		// managers; the last X509TrustManager among them is kept.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers())
			if (tm instanceof X509TrustManager)
				system = (X509TrustManager) tm;

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Null entries in extraCa are skipped. A block that does not parse as a certificate makes
		// the constructor throw CertificateException.
		if (extraCa != null)
			for (byte[] der : extraCa)
				if (der != null)
					anchors.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
		this.store = store;
	}

	/**
	 * The extra CA certificates and the certificate entries of the store.
	 */
	public final List<X509Certificate> anchors() {
		List<X509Certificate> result = new ArrayList<>(anchors);
		// The store is chosen on each call, so a CryptoStore loaded later is seen.
		KeyStore store = this.store != null ? this.store : CryptoStore.keyStore;
		try {
			if (store != null)
				for (String alias : Collections.list(store.aliases()))
					if (store.isCertificateEntry(alias))
						result.add((X509Certificate) store.getCertificate(alias));
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		system.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			system.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			List<X509Certificate> anchors = anchors();
			// The system's error is rethrown when extra trust is off, when there are no anchors,
			// or when the chain is null or empty.
			if (!extraTrust || anchors.isEmpty() || chain == null || chain.length == 0)
				throw e;
			// A leaf that is itself an anchor is accepted with no path check, for example a
			// self-signed server certificate held in the store.
			if (anchors.contains(chain[0]))
				return;
			try {
				Set<TrustAnchor> trustAnchors = new HashSet<>();
				for (X509Certificate c : anchors)
					trustAnchors.add(new TrustAnchor(c, null));
				// PKIXParameters rejects an empty anchor set; the isEmpty check above rules that
				// out.
				PKIXParameters params = new PKIXParameters(trustAnchors);
				// Revocation is not checked, so no CRL or OCSP lookup is made.
				params.setRevocationEnabled(false);
				CertPathValidator.getInstance("PKIX").validate(
						CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), params);
			} catch (GeneralSecurityException e2) {
				// Any failure of the path check surfaces as the system's exception, not as the
				// PKIX one.
				throw e;
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The accepted issuers are the system's plus the current anchors.
		List<X509Certificate> result = new ArrayList<>(Arrays.asList(system.getAcceptedIssuers()));
		result.addAll(anchors());
		return result.toArray(new X509Certificate[0]);
	}
}
