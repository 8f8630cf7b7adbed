/*
 * Wraps an optional JCA provider, with null meaning the default lookup across installed providers,
 * and passes it to cipher, digest and certificate-parsing calls. The three algorithm lists are
 * built on first request, mapped to fixed labels and cached in fields; the set methods only check
 * a name against those lists or a digest lookup and store nothing. RSA encryption with a
 * certificate's public key and decryption with a private key run in one shot, while symmetric
 * ciphers are built by gci and then fed chunk by chunk through ende. Caught failures are printed
 * and turned into null, false or 1 rather than thrown.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;

import security.certificates.validation.CertificateVerifier;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unused")
public class CryptoProvider {
	
	/**
	 * Null means no named provider, so lookups follow Security's default provider order.
	 */
	public Provider provider;
	/**
	 * Caches filled on first request; an empty result is stored as an empty array, so it is not
	 * rebuilt.
	 */
	public String[] hashAlgorithms;
	public String[] signAlgorithms;
	public String[] encryptAlgorithms;
	
	/**
	 * Takes a JCA name already split on "/" and matches the base name case-insensitively, then the
	 * mode if present, then accepts only NoPadding: ["AES"] and ["aes","cbc"] match AES with CBC,
	 * ["AES","CBC","PKCS5Padding"] does not.
	 */
	public static boolean matchesAlgorithm(String[] parts, String algorithm, String mode) {
		if(algorithm.compareToIgnoreCase(parts[0]) == 0) {
			
			if(parts.length == 1) {
				return true;
			}
			else {
				if(mode.compareToIgnoreCase(parts[1]) == 0) {
				
					if(parts.length == 2) {
						return true;
					}
					else {
						return "NoPadding".compareToIgnoreCase(parts[2]) == 0;
					}
				}
			}
			
		}
		return false;
	}
	
	/**
	 * Uses the wrapped provider when set, else the first installed provider offering the
	 * transformation.
	 */
	public final Cipher getCipher(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
		return provider != null ? 
			Cipher.getInstance(algorithm, provider) :
			Cipher.getInstance(algorithm);
	}
	
	@Keep
	public static CryptoProvider create(String name) {
		CryptoProvider cp = new CryptoProvider();
		if(name != null && name.length() > 0) {
			cp.provider = Security.getProvider(name);
			if(cp.provider == null)
				return null;
		}
        return cp;
	}

	@SuppressLint("TrulyRandom")
	@Keep
	public byte[] ddwk(byte[] data, Object key) {		
		try {
			PrivateKey privateKey = (PrivateKey) key;
			String algorithm = privateKey.getAlgorithm();
			Cipher cipher = null;
			// RSA keys use PKCS#1 v1.5 padding, tried first under the ECB spelling and then under
			// NONE for providers that register only that form; if both fail the outer catch
			// returns null. Other key types use their bare algorithm name with the provider's
			// default mode and padding.
			if(algorithm.compareToIgnoreCase("RSA") == 0)
				try {
					cipher = getCipher("RSA/ECB/PKCS1Padding");
				} catch (Exception e) {
					cipher = getCipher("RSA/NONE/PKCS1Padding");
				}
			else
				cipher = getCipher(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Every failure, including a padding that does not check out or a key that is not a
			// PrivateKey, returns null.
			e.printStackTrace();
		}
		return null;
	}
	
	@SuppressLint("TrulyRandom")
	@Keep
	public byte[] edwc(byte[] data, byte[] certbin) {
		
		try {
			// Only the certificate's public key is used, with the same RSA padding choice as ddwk.
			X509Certificate cert = CryptoStore.parseCertificate(certbin, provider);
			PublicKey publicKey = cert.getPublicKey();
			String algorithm = publicKey.getAlgorithm();
			Cipher cipher = null;
			if(algorithm.compareToIgnoreCase("RSA") == 0)
				try {
					cipher = getCipher("RSA/ECB/PKCS1Padding");
				} catch (Exception e) {
					cipher = getCipher("RSA/NONE/PKCS1Padding");
				}
			else
				cipher = getCipher(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Keep
	public byte[] ende(Object oCipher, byte[] input)
	{
		try {
			// Returns what update emits for this chunk; with a block cipher that can be shorter
			// than the input, or null while an incomplete block waits inside the cipher. Cast or
			// state errors also give null.
			Cipher cipher = (Cipher) oCipher;
			return cipher.update(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Keep
	public Object gci(String algorithm, byte[] key, byte iv[], boolean encrypt, boolean padding)
	{
		Cipher cipher = null;
		try {
			String[] parts = algorithm.split("/");
			// The part before the first "/" names the key type, e.g. "AES" for
			// "AES/CBC/PKCS5Padding".
			SecretKeySpec secretKey = new SecretKeySpec(key, parts[0]);
			
			// With padding set the transformation is forced to the base cipher in ECB without
			// padding, so "AES/CBC" becomes "AES/ECB/NoPadding" and the iv is ignored; otherwise
			// the caller's string is used as given.
			String usedAlgorithm = padding ? parts[0] + "/ECB/NoPadding" : algorithm;
			
			cipher = provider != null ? 
					Cipher.getInstance(usedAlgorithm, provider) :
					Cipher.getInstance(usedAlgorithm);
			
			if(iv != null && !padding) 
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			else
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey);		

		} catch (Exception e) {
			e.printStackTrace();
		}
		// If getInstance failed this is null; if only init failed, the created but uninitialized
		// cipher is still returned.
		return cipher;
	}
	
	@Keep
	public String[] getEncryptAlgorithms()
	{
		if(encryptAlgorithms == null) {
		
			String[] algorithms = null;
			// With a provider only its own Cipher services count; without one the set from
			// Security is read and never added to.
			final Set<String> aliases = provider != null ? 
			  new HashSet<String>() :
			  Security.getAlgorithms("Cipher");
			  
			if(provider != null) {
				for(Provider.Service service : provider.getServices()) {
					if(service.getType().compareToIgnoreCase("Cipher") == 0) {
						aliases.add(service.getAlgorithm());
					}
				}
			}

			final Set<String> algorithmsSet = new HashSet<String>();
	
			for(String algorithm : aliases) {
				String[] parts = algorithm.split("/");
				
				if(matchesAlgorithm(parts, "DES", "CBC")) 
					algorithmsSet.add("DES/CBC");
				
				if(matchesAlgorithm(parts, "DES", "ECB")) 
					algorithmsSet.add("DES/ECB");
				
				if(matchesAlgorithm(parts, "DESEDE", "CBC")) 
					algorithmsSet.add("3DES/CBC");
				
				if(matchesAlgorithm(parts, "DESEDE", "ECB")) 
					algorithmsSet.add("3DES/ECB");
	
				// AES service names carry no key size, so one AES match adds all three sizes.
				if(matchesAlgorithm(parts, "AES", "CBC")) {
					algorithmsSet.add("AES128/CBC");
					algorithmsSet.add("AES192/CBC");
					algorithmsSet.add("AES256/CBC");
				}
				
				if(matchesAlgorithm(parts, "AES", "ECB")) {
					algorithmsSet.add("AES128/ECB");
					algorithmsSet.add("AES192/ECB");
					algorithmsSet.add("AES256/ECB");
				}
				
				// The empty mode makes only an ARC4 entry with no mode part, or an empty one, map
				// to RC4.
				if(matchesAlgorithm(parts, "ARC4", ""))
					algorithmsSet.add("RC4");
				
				if(matchesAlgorithm(parts, "BLOWFISH", "CBC"))
					algorithmsSet.add("Blowfish/CBC");
				
				if(matchesAlgorithm(parts, "BLOWFISH", "ECB"))
					algorithmsSet.add("Blowfish/ECB");
			}
			
			// The order follows the HashSet and is not specified.
			algorithms = new String[algorithmsSet.size()];
			algorithmsSet.toArray(algorithms);
			encryptAlgorithms = algorithms;		
		}
		return encryptAlgorithms;
	}
	
	@Keep
	public String[] getHashAlgorithms()
	{
		if(hashAlgorithms == null) {
	
			String[] algorithms = null;
			
			if(provider != null) {
				List<String> algorithmsSet = new ArrayList<String>();
				for(Provider.Service service : provider.getServices()) {
					if(service.getType().compareToIgnoreCase("MessageDigest") == 0) {
						String algorithm = service.getAlgorithm();
						// Case-sensitive prefix test: SHA-256 and SHA1 are kept, MD5 is dropped.
						if(algorithm.startsWith("SHA"))
							algorithmsSet.add(algorithm);
					}
				}
				algorithms = new String[algorithmsSet.size()];
				algorithmsSet.toArray(algorithms);
				hashAlgorithms = algorithms;
			}
			else {
				Set<String> aliases = Security.getAlgorithms("MessageDigest");
				List<String> algorithmsSet = new ArrayList<String>();
		
				for(String algorithm : aliases) {
					if(algorithm.startsWith("SHA"))
						algorithmsSet.add(algorithm);
				}
				
				algorithms = new String[algorithmsSet.size()];
				algorithmsSet.toArray(algorithms);
				hashAlgorithms = algorithms;
			}
		}
		return hashAlgorithms;
	}

	@Keep
	public String getName()
	{
		return provider != null ? provider.getName() : "Default";
	}
	
	@Keep
	public String[] getSignAlgorithms() {
		if(signAlgorithms == null) {

			boolean hasRSA = false;
			if(provider != null) {
				for(Provider.Service service : provider.getServices()) {
					if(service.getType().compareToIgnoreCase("Signature") == 0) {
						String algorithm = service.getAlgorithm().toUpperCase();
						if(algorithm.contains("WITHRSA")) {
							hasRSA = true;
							break;
						}
					}
				}
			}
			else {
				Set<String> aliases = Security.getAlgorithms("Signature");
		
				for(String algorithm : aliases) {
					if(algorithm.toUpperCase().contains("WITHRSA")) {
						hasRSA = true;
						break;
					}
				}
			}
			
			// Only RSA is ever reported, and only when some Signature name contains WITHRSA in any
			// case, such as SHA256withRSA.
			signAlgorithms = hasRSA ? new String[]{"RSA"} : new String[0];
			
		}
		
		return signAlgorithms;
	}

	@Keep
	public boolean setEncryptAlgorithm (String algorithm) {
		if(algorithm == null || algorithm.length() <= 0) {
			return false;
		}
		
		// Checks the name against the cached labels case-insensitively, so "aes256/cbc" passes.
		String[] algorithms = getEncryptAlgorithms();	
		for(String algName : algorithms)
			if(algorithm.compareToIgnoreCase(algName) == 0)
				return true;
		return false;
	}

	@Keep
	public boolean setHashAlgorithm(String algorithm) {
		if(algorithm == null || algorithm.length() <= 0) {
			return false;
		}
        // True when a digest instance can be made; the instance is discarded.
        try {
			MessageDigest mdig = provider != null ?
					MessageDigest.getInstance(algorithm, provider) :
					MessageDigest.getInstance(algorithm);
			if(mdig != null)			
				return true;
		} catch (NoSuchAlgorithmException e) {}		
        return false;
	}

	@Keep
	public boolean setSignAlgorithm (String algorithm) {
		if(algorithm == null || algorithm.length() <= 0) {
			return false;
		}
		
		// Checks against getSignAlgorithms, so only "RSA" in any case can succeed.
		String[] algorithms = getSignAlgorithms();
		for(String algName : algorithms) {
			if(algorithm.compareToIgnoreCase(algName) == 0)
				return true;
		}	
        return false;
	}

	@Keep
	public int vc(byte[] cbin, boolean checkDates, boolean checkChain, boolean checkUsage, String crlLocal)
	{
		try {
			// Parses the bytes with the wrapped provider and returns the verifier's result for a
			// one-certificate chain; a parse failure returns 1, while other exceptions are not
			// caught here.
			X509Certificate cert = CryptoStore.parseCertificate(cbin, provider);
			return (new CertificateVerifier(crlLocal).verify(new X509Certificate[]{cert}, checkDates, checkChain, checkUsage));						
		} catch (CertificateException ce) {}
		return 1;
	}
}
