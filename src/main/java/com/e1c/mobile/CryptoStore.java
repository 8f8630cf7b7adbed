/*
 * Keeps X.509 certificates and private keys in one platform KeyStore, saved to the file
 * crypto.store in the app data directory, and serves lookups, imports, deletions and signing to
 * the @Keep callers. The KeyStore and the dirty flag are static, so every instance shares them; an
 * instance only adds aliasPrefix, which scopes most searches. create must succeed first, because
 * it loads the keyStore that the instance methods read. Imports and deletions call markChanged,
 * and save writes the store back only after such a change. Entries are keyed by aliasFor: the
 * prefix plus the SHA-1 hex of the bytes given.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

public class CryptoStore {
    /**
     * Set by markChanged and cleared by save; while false, save leaves the file untouched.
     */
    public static boolean dirty = false;
    /**
     * Loaded once by loadKeyStore and reused by every instance; stays null if loading failed, in
     * which case create returns null.
     */
    public static KeyStore keyStore;

    /**
     * Prefix that imported aliases start with; every search except findAllWithPrivateKey skips
     * aliases that lack it.
     */
    public String aliasPrefix;

    /**
     * Verifies a signature against the public key of the given certificate. The algorithm name is
     * built as digestAlg + "WITH" + sigAlg, so "SHA256" and "RSA" give "SHA256WITHRSA". When
     * hashData is non-null it is fed to the verifier in place of data. Any failure, such as a bad
     * certificate or an unknown algorithm, is printed and reported as false rather than thrown.
     */
    @Keep
    public static boolean vs(
        String digestAlg, String sigAlg,
        byte[] certificateData, byte[] data, byte[] hashData,
        byte[] signature, CryptoProvider provider)
    {
        final boolean oldAllwinner = Utils.isAllwinner;

        try
        {
            // With no provider, both the certificate factory and Signature use the platform
            // default lookup.
            Provider p = provider != null ? provider.provider : null;
            X509Certificate cert = parseCertificate(certificateData, p);

            String sigName = digestAlg + "WITH" + sigAlg;
            Signature sig = p != null ? Signature.getInstance(sigName, p) : Signature.getInstance(sigName);
            sig.initVerify(cert.getPublicKey());
            sig.update(hashData != null ? hashData : data);
            boolean ok = sig.verify(signature);

            return ok;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds aliasPrefix + ":" + the lowercase hex of the SHA-1 digest of the given bytes, so the
     * suffix is always 40 hex characters. The import and delete methods pass the encoded
     * certificate here, which is why findByThumbprint can match aliases by a SHA-1 thumbprint
     * suffix.
     */
    public final String aliasFor(byte[] serialNumber) throws NoSuchAlgorithmException {
        String alias = this.aliasPrefix;
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(serialNumber);
        alias += ":" + toHex(digest.digest());
        return alias;
    }

    /**
     * Called after each successful change to keyStore: flags the store for save and also empties
     * the static sslConfigs collection of HTTPConnectionImpl.
     */
    public final void markChanged() {
        dirty = true;
        HTTPConnectionImpl.sslConfigs.clear();
    }

    /**
     * Lazily loads the shared store from the data file with the given password; once it is loaded,
     * later calls return the cached store and ignore their password. If loading throws, the error
     * is printed, keyStore stays null and the next call tries again.
     */
    public static KeyStore loadKeyStore(String password) {
        if (keyStore == null) {
            try {
                // The field is assigned only after loadStoreFile returns, so a partly loaded store
                // is never published.
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                loadStoreFile(ks, password);
                keyStore = ks;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return keyStore;
    }

    @Keep
    private CryptoStore(String aliasPrefix)
    {
        this.aliasPrefix = aliasPrefix;
    }

    /**
     * Returns null when the store cannot be loaded, so callers must check before using the
     * instance.
     */
    @Keep
    public static CryptoStore create(String aliasPrefix, String password)
    {
        return loadKeyStore(password) != null ? new CryptoStore(aliasPrefix) : null;
    }

    /**
     * Parses a single certificate from the bytes; if the given provider has no X.509 factory, the
     * default factory is used instead of failing.
     */
    public static X509Certificate parseCertificate(byte[] certificateData, Provider p) throws CertificateException {
        CertificateFactory f;
        if (p != null) {
            try {
                f = CertificateFactory.getInstance("X.509", p);
            } catch (CertificateException ce) {
                f = CertificateFactory.getInstance("X.509");
            }
        } else {
            f = CertificateFactory.getInstance("X.509");
        }
        // The stream is closed in finally, and a close error is ignored, since the data is already
        // in memory.
        final InputStream certStream = new ByteArrayInputStream(certificateData);
        try {
            return (X509Certificate) f.generateCertificate(certStream);
        } finally {
            try {
                certStream.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Fills ks from crypto.store, the same file save writes. A missing file, or one that ends
     * early and raises EOFException (an empty file, for example), yields an empty store instead of
     * an error; other read or password errors propagate.
     */
    public static void loadStoreFile(KeyStore ks, String password) throws IOException, NoSuchAlgorithmException, CertificateException {
        File file = new File(Utils.getDataDirectory(), "crypto.store");
        FileInputStream fs = null;
        try {
            if (!file.exists())
                ks.load(null, null);
            else {
                fs = new FileInputStream(file);
                try {
                    ks.load(fs, password.toCharArray());
                }
                catch (EOFException e) {
                    ks.load(null, null);
                }
            }
        }
        finally {
            if (fs != null)
                try { fs.close(); }
                catch (IOException e) {}
        }
    }

    /**
     * Encodes each byte as two lowercase hex digits, high nibble first. Masking with 0xF0 before
     * the shift drops the sign extension of negative bytes: 0xAB (-85) gives (0xAB & 0xF0) >> 4 =
     * 10 -> 'a' and 0xAB & 0x0F = 11 -> 'b', so "ab".
     */
    public static String toHex(final byte[] bytes) {
        final char[] HEX_CHARS = {
            '0','1','2','3', '4','5','6','7',
            '8','9','a','b', 'c','d','e','f'
        };
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b: bytes)  {
            sb.append(HEX_CHARS[(b & 0xF0) >> 4]);
            sb.append(HEX_CHARS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Writes the shared store back to crypto.store, but only after markChanged has run. An empty
     * store deletes the file instead of writing it, and loadStoreFile then starts from an empty
     * store again. Errors are printed, not thrown.
     */
    @Keep
    public static void save(String password) {
        if (!dirty || keyStore == null)
            return;
        File file = new File(Utils.getDataDirectory(), "crypto.store");
        FileOutputStream fs = null;
        try {
            if (keyStore.size() <= 0) {
                file.delete();
            } else {
                if (!file.exists())
                    file.createNewFile();
                fs = new FileOutputStream(file);
                keyStore.store(fs, password.toCharArray());
            }
        }
        catch (KeyStoreException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (CertificateException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (fs != null)
                try { fs.close(); }
                catch (IOException e) {}
        }

        // Reached after a caught error as well, so once a write has failed the next save does
        // nothing until another change.
        dirty = false;
    }

    /**
     * Finds the first alias carrying this instance's prefix whose suffix is the SHA-1 hex of the
     * given bytes, and returns a Signature set up for signing with that entry's private key.
     * digest must be a full Signature algorithm name such as SHA256withRSA. Returns null when no
     * entry matches or the algorithm is unknown; key-store and key errors propagate.
     */
    @Keep
    public Signature createSignatureByCertificate(
        byte[] serialNumber, String digest, CryptoProvider provider)
        throws InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, UnrecoverableKeyException
    {
        MessageDigest certDigest = MessageDigest.getInstance("SHA-1");
        certDigest.update(serialNumber);
        String expectedHex = toHex(certDigest.digest());
        PrivateKey privateKey = null;
        for (Enumeration<String> en = keyStore.aliases(); en.hasMoreElements(); ) {
            String alias = en.nextElement();
            if (!alias.startsWith(this.aliasPrefix) || !alias.endsWith(expectedHex))
                continue;
            // Keys are read with the same fixed password that importCryptoKeysContainer stores
            // them under.
            privateKey = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
            break;
        }

        Signature result = null;
        if (privateKey != null) {
            try {
                Provider p = provider != null ? provider.provider : null;
                result = p != null ? Signature.getInstance(digest, p) : Signature.getInstance(digest);
                result.initSign(privateKey);
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Removes the entry whose alias aliasFor derives from the given encoded certificate, or
     * returns false when there is none. Errors are printed and then rethrown to the caller.
     */
    @Keep
    public boolean deleteCertificate(
        byte[] certificateData)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
    {
        try
        {
            final String alias = aliasFor(certificateData);
            if (!keyStore.containsAlias(alias))
                return false;

            keyStore.deleteEntry(alias);
            markChanged();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Opens a PKCS#12 container, derives the alias from its certificate and deletes that entry
     * only if it holds a private key. A certificate-only entry under the same alias is kept and
     * false is returned; a container with no key entry also gives false.
     */
    @Keep
    public boolean deleteCryptoKeysContainer(
        byte[] containerData, String password)
        throws IOException, KeyStoreException, NoSuchAlgorithmException,
        UnrecoverableEntryException, CertificateException
    {
        try
        {
            KeyStore.Entry keyEntry = loadPrivateKeyEntry(containerData, password);
            if (keyEntry == null)
                return false;

            byte[] certificateData = ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate().getEncoded();
            final String alias = aliasFor(certificateData);

            if (!keyStore.containsAlias(alias) || !keyStore.isKeyEntry(alias))
                return false;

            keyStore.deleteEntry(alias);
            markChanged();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Adds a certificate-only entry under aliasFor of its bytes. The certificate is parsed first,
     * with the store's provider, so malformed data throws before anything changes; an existing
     * alias returns false and keeps the old entry.
     */
    @Keep
    public boolean importCertificate(
        byte[] certificateData)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException
    {
        try
        {
            X509Certificate c = parseCertificate(certificateData, keyStore.getProvider());

            final String alias = aliasFor(certificateData);
            if (keyStore.containsAlias(alias))
                return false;

            keyStore.setCertificateEntry(alias, c);
            markChanged();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Imports the first private key entry of a PKCS#12 container, with its certificate chain,
     * under the alias derived from the first certificate of that chain. An existing alias returns
     * false; new entries are protected with the fixed password that createSignatureByCertificate
     * and getKeyByAlias read with.
     */
    @Keep
    public boolean importCryptoKeysContainer(
        byte[] containerData, String password)
        throws IOException, KeyStoreException, NoSuchAlgorithmException,
        UnrecoverableEntryException, CertificateException
    {
        try
        {
            KeyStore.Entry keyEntry = loadPrivateKeyEntry(containerData, password);
            if (keyEntry == null)
                return false;

            byte[] certificateData = ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate().getEncoded();
            final String alias = aliasFor(certificateData);
            if (keyStore.containsAlias(alias))
                return false;

            keyStore.setEntry(alias, keyEntry, new KeyStore.PasswordProtection("".toCharArray()));
            markChanged();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Loads the container with password and returns the first alias that is a key entry, read with
     * the same password; returns null when the container has no key entry. Callers cast the result
     * to KeyStore.PrivateKeyEntry.
     */
    public final KeyStore.Entry loadPrivateKeyEntry(byte[] containerData, String password)
        throws IOException, KeyStoreException, NoSuchAlgorithmException,
        UnrecoverableEntryException, CertificateException
    {
        KeyStore.Entry keyEntry = null;
        KeyStore container = KeyStore.getInstance("PKCS12");
        container.load(new ByteArrayInputStream(containerData), password.toCharArray());

        for (Enumeration<String> en = container.aliases(); en.hasMoreElements(); ) {
            String alias = en.nextElement();
            if (!container.isKeyEntry(alias))
                continue;
            keyEntry = container.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
            break;
        }

        return keyEntry;
    }

    /**
     * Returns the encoded certificate of the first prefixed alias ending in the hex of thumbprint,
     * or null when none matches or reading fails. Because aliases end in the SHA-1 hex of the
     * encoded certificate, the SHA-1 thumbprint of a stored certificate finds it.
     */
    @Keep
    public byte[] findByThumbprint(
        byte[] thumbprint)
    {
        try
        {
            String expectHex = toHex(thumbprint);
            for (Enumeration<String> en = keyStore.aliases(); en.hasMoreElements(); ) {
                String alias = en.nextElement();
                if (!alias.startsWith(this.aliasPrefix) || !alias.endsWith(expectHex))
                    continue;

                return keyStore.getCertificate(alias).getEncoded();
            }
        }
        catch (KeyStoreException e) {
            e.printStackTrace();
        }
        catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects every prefixed certificate with the given serial number, optionally narrowed to
     * issuers whose distinguished name contains filterIssuerName; null or empty turns that filter
     * off. Returns an empty array when nothing matches, and null only on a key-store or encoding
     * error.
     */
    @Keep
    public byte[][] findBySerialNumber(
        byte[] serialNumber, String filterIssuerName)
    {
        boolean enableFilterIssuerName = filterIssuerName != null && filterIssuerName.length() > 0;
        try
        {
            // Bytes are read as a signed big-endian number, so {0x01, 0x00} is 256 while {0xFF} is
            // -1, and the positive serial 255 has to come as {0x00, 0xFF}.
            BigInteger expected = new BigInteger(serialNumber);
            ArrayList<byte[]> matched = new ArrayList<>();
            for (Enumeration<String> en = keyStore.aliases(); en.hasMoreElements(); ) {
                String alias = en.nextElement();
                if (!alias.startsWith(this.aliasPrefix))
                    continue;

                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                // Aliases with no certificate are skipped before the serial comparison.
                if (cert == null || !cert.getSerialNumber().equals(expected))
                    continue;

                if (enableFilterIssuerName) {
                    String issuerName = cert.getIssuerDN().getName();
                    if (!issuerName.contains(filterIssuerName))
                        continue;
                }

                matched.add(cert.getEncoded());
            }

            return matched.toArray(new byte[matched.size()][]);
        }
        catch (KeyStoreException e) {
            e.printStackTrace();
        }
        catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Collects every prefixed certificate whose subject distinguished name contains
     * filterSubjectName as a case-sensitive substring, so "CN=Test" matches "CN=Test User, O=Org".
     * No match gives an empty array; null means a key-store or encoding error.
     */
    @Keep
    public byte[][] findBySubject(String filterSubjectName)
    {
        try
        {
            ArrayList<byte[]> matched = new ArrayList<>();
            for (Enumeration<String> en = keyStore.aliases(); en.hasMoreElements(); ) {
                String alias = en.nextElement();
                if (!alias.startsWith(this.aliasPrefix))
                    continue;

                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                if (cert == null)
                    continue;

                String subjectName = cert.getSubjectDN().getName();
                if (!subjectName.contains(filterSubjectName))
                    continue;

                matched.add(cert.getEncoded());
            }

            return matched.toArray(new byte[matched.size()][]);
        }
        catch (KeyStoreException e) {
            e.printStackTrace();
        }
        catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Lists every key entry in the store regardless of aliasPrefix and puts the alias list in
     * out[0], with element i naming certificate i, so getKeyByAlias can later fetch a key by
     * index. On any error it returns null and leaves out untouched.
     */
    @Keep
    public byte[][] findAllWithPrivateKey(Object[] out)
    {
        try
        {
            ArrayList<byte[]> certificates = new ArrayList<>();
            ArrayList<String> aliases = new ArrayList<>();
            for (Enumeration<String> en = keyStore.aliases(); en.hasMoreElements(); )
            {
                String alias = en.nextElement();
                if (!keyStore.isKeyEntry(alias))
                    continue;

                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                certificates.add(cert.getEncoded());
                aliases.add(alias);
            }

            out[0] = aliases;
            return certificates.toArray(new byte[certificates.size()][]);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns flattened pairs for every prefixed alias that has a certificate: the encoded
     * certificate, then an empty array if the alias holds a private key or null if not. Two
     * certificates, only the first with a key, give [cert1, {}, cert2, null].
     */
    @Keep
    public byte[][] getCertificates()
    {
        try
        {
            ArrayList<byte[]> result = new ArrayList<>();
            for (Enumeration<String> en = keyStore.aliases(); en.hasMoreElements(); )
            {
                String alias = en.nextElement();
                if (!alias.startsWith(this.aliasPrefix))
                    continue;

                Certificate cert = keyStore.getCertificate(alias);
                if (cert == null)
                    continue;
                result.add(cert.getEncoded());
                result.add(keyStore.isKeyEntry(alias) ? new byte[0] : null);
            }

            return result.toArray(new byte[result.size()][]);
        }
        catch (KeyStoreException e) {
            e.printStackTrace();
        }
        catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the alias list that findAllWithPrivateKey put in tuple[0] and returns the private key
     * at index, or null when reading the key fails. index must lie within that list; an
     * out-of-range index throws, since it is read outside the try.
     */
    @Keep
    public Object getKeyByAlias(Object[] tuple, int index)
    {
        ArrayList<String> aliases = (ArrayList<String>) tuple[0];
        String alias = aliases.get(index);
        PrivateKey key = null;
        try {
            key = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }
}
