/*
 * Loads a password-protected BKS key store from the app's private files at construction, then
 * offers read helpers for X.509 certificates: subject and issuer names, expiry time, and an
 * eight-digit hex hash of the subject name. A separate list of string entries, guarded by its own
 * lock, can be appended to and read back.
 */
package net.cyvolor.iam.data.error;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Wrapper around a key and trust store.
 * */
public class CertificateStore {

    /** Name of the file storing the certificates */
    private String fileName;
    /** Password for the store */
    private String storePassword;
    private KeyStore keyStore = null;
    private CertificateFactory certificateFactory;
    private List<String> entries = new ArrayList<String>(20);
    /**
     * Guards entries in getEntries and addEntry; the certificate helpers do not take it.
     */
    private final Object lock = new Object();

    public CertificateStore(String fileName, String storePassword, Context ctx) {

        InputStream is = null;

        try {

            //Initialise the key store
            keyStore = KeyStore.getInstance("BKS");
            is = ctx.openFileInput(fileName);
            // Reads and checks the store with the given password; a wrong password or a damaged
            // file throws here and lands in the catch below.
            keyStore.load(is, storePassword.toCharArray());

            this.fileName = fileName;
            this.storePassword = storePassword;
            certificateFactory = CertificateFactory.getInstance("X.509");
        }
        catch (Throwable t) {
            Log.e("KeyAndTrustStoreWrapper", "Error loading key and trust store from local storage", t);
            // Every failure, including a missing file or an unknown store type, is logged and
            // rethrown unchecked, so no instance is returned without a loaded store.
            throw new RuntimeException("Error loading key and trust store from local storage", t);
        }
        finally {

            // Closes the stream on success and failure alike; errors from close are dropped so
            // they cannot replace the original exception.
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception ex) {
                }
            }
        }
    }

    public List<String> getEntries () {
        synchronized (lock) {
            // Hands back the list that addEntry appends to, not a copy; the lock covers only
            // fetching the reference.
            return this.entries;
        }
    }

    public void addEntry(String entry) {
        synchronized (lock) {
            entries.add(entry);
        }
    }

    public String getSubjectDn (Certificate certificate) {
        // A Certificate that is not X.509 fails this cast with ClassCastException; the same holds
        // for the other getters.
        X509Certificate x509Cert = (X509Certificate)certificate;
        return x509Cert.getSubjectDN().toString();
    }

    public String getExpiryDate (Certificate certificate) {
        X509Certificate x509Cert = (X509Certificate)certificate;
        return x509Cert.getNotAfter().toGMTString();
    }

    public String getIssuerDn (Certificate certificate) {
        X509Certificate x509Cert = (X509Certificate)certificate;
        return x509Cert.getIssuerDN().toString();
    }

    public String getSubjectHash (X509Certificate cert) {
        X500Principal subjectPrincipal = cert.getSubjectX500Principal();
        return hashPrincipal(subjectPrincipal);
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String hashPrincipal(X500Principal name) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Digests the DER-encoded name; bytesToInt keeps only the first four of the sixteen
            // MD5 bytes.
            byte[] bytes = digest.digest(name.getEncoded());
            int hash = bytesToInt(bytes);
            // Unsigned hex, so a negative int also gives eight digits.
            String str = Integer.toHexString(hash);
            // Left-pads short values, e.g. "abc" becomes "00000abc".
            if (str.length() < 8) {
                StringBuilder builder = new StringBuilder();
                int padding = 8 - str.length();
                for (int i = 0; i < padding; i++) {
                    builder.append("0");
                }
                builder.append(str);
                str = builder.toString();
            }
            return str;
        }
        catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on Java platforms, so this branch is not
            // expected to run.
            throw new AssertionError(e);
        }
    }

    /** Hash the first four bytes of a byte[] into a 32-bit int. */
    private int bytesToInt(byte[] bytes) {
        // Little-endian, so bytes 01 02 03 04 give 0x04030201, printed as 4030201 and padded to
        // 04030201; the array needs at least four bytes.
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }
}
