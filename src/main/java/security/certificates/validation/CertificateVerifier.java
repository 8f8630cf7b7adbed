/*
 * Checks an X.509 chain in a fixed order of optional steps and stops at the first failure:
 * validity dates of every certificate, trust of the chain, key usage of the leaf, then revocation
 * against a CRL read from a local file. isTrusted takes anchors from the platform's default trust
 * manager and from the certificate entries of the shared CryptoStore.keyStore. It accepts a leaf
 * that is itself an anchor and otherwise runs PKIX path validation. Only an unreadable CRL is
 * thrown; every other outcome is an integer code.
 */
package security.certificates.validation;

import com.e1c.mobile.CryptoStore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks a certificate chain (the certificate first) and answers VALID or the code of the first
 * check that fails.
 */
public class CertificateVerifier {
	/**
	 * The codes verify returns rise in the order its checks run, so when several checks would
	 * fail, the smallest failing code is the one reported.
	 */
	public static final int VALID = 0;
	/** The certificate cannot be parsed (answered by CryptoProvider.vc). */
	public static final int UNPARSABLE = 1;
	public static final int INVALID_DATES = 2;
	public static final int UNTRUSTED_CHAIN = 3;
	public static final int INVALID_USAGE = 4;
	public static final int REVOKED = 5;

	/** Path of a local CRL file; null or empty when revocation is not checked. */
	public String crlLocal;

	public CertificateVerifier(String crlLocal) {
		this.crlLocal = crlLocal;
	}

	/**
	 * chain[0] is read by the trust and usage checks, so the chain must hold at least the leaf
	 * whenever either check is enabled.
	 */
	public int verify(X509Certificate[] chain, boolean checkDates, boolean checkChain, boolean checkUsage) throws CertificateException {
		if (checkDates)
			for (X509Certificate c : chain)
				try {
					c.checkValidity();
				} catch (CertificateExpiredException | CertificateNotYetValidException e) {
					return INVALID_DATES;
				}

		if (checkChain && !isTrusted(chain))
			return UNTRUSTED_CHAIN;

		if (checkUsage) {
			// The certificate must allow signing or encryption: digitalSignature, nonRepudiation,
			// keyEncipherment or dataEncipherment
			boolean[] usage = chain[0].getKeyUsage();
			// A null usage array means there is no KeyUsage extension, and the certificate passes;
			// for example, a CA certificate with only keyCertSign (bit 5) set fails with
			// INVALID_USAGE.
			if (chain[0].hasUnsupportedCriticalExtension()
					|| usage != null && !(usage[0] || usage[1] || usage[2] || usage[3]))
				return INVALID_USAGE;
		}

		if (crlLocal != null && crlLocal.length() > 0) {
			X509CRL crl;
			try (InputStream is = new FileInputStream(crlLocal)) {
				crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(is);
			} catch (Exception e) {
				throw new CertificateException("Cannot read CRL " + crlLocal, e);
			}
			// Only certificates whose issuer equals the CRL's issuer are looked up, so one CRL
			// covers the certificates of one issuer and the rest pass unchecked.
			for (X509Certificate c : chain)
				if (crl.getIssuerX500Principal().equals(c.getIssuerX500Principal()) && crl.isRevoked(c))
					return REVOKED;
		}
		return VALID;
	}

	/**
	 * PKIX check, without revocation, against the system's trusted certificates and the
	 * certificate entries (not the keys' certificates) of the CryptoStore.
	 */
	public final boolean isTrusted(X509Certificate[] chain) {
		try {
			Set<X509Certificate> anchors = new HashSet<>();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers())
				if (tm instanceof X509TrustManager)
					anchors.addAll(Arrays.asList(((X509TrustManager) tm).getAcceptedIssuers()));
			KeyStore store = CryptoStore.keyStore;
			if (store != null)
				for (String alias : Collections.list(store.aliases()))
					if (store.isCertificateEntry(alias))
						anchors.add((X509Certificate) store.getCertificate(alias));
			// Certificate equality compares encoded forms, so the leaf passes here only when the
			// identical certificate is an anchor.
			if (anchors.contains(chain[0]))
				return true;

			Set<TrustAnchor> trustAnchors = new HashSet<>();
			for (X509Certificate c : anchors)
				trustAnchors.add(new TrustAnchor(c, null));
			PKIXParameters params = new PKIXParameters(trustAnchors);
			// Revocation is left to the CRL step in verify.
			params.setRevocationEnabled(false);
			CertPathValidator.getInstance("PKIX").validate(
					CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), params);
			return true;
		} catch (GeneralSecurityException e) {
			// Any security failure, such as a failed path validation, a missing algorithm or a
			// keystore error, counts as untrusted rather than being thrown.
			return false;
		}
	}
}
