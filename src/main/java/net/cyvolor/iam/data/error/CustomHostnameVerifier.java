/*
 * Decides whether a TLS session's peer is acceptable for a host name. A session whose leaf
 * certificate is listed among the certificate store's entries and is also held in its key store
 * passes without a name check. Otherwise the platform's default hostname verifier decides, and any
 * exception yields false.
 */
package net.cyvolor.iam.data.error;

import android.util.Log;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**Hostname verifier used to ensure SSL connections are set up correctly.
 *
 */
public class CustomHostnameVerifier implements HostnameVerifier {

  private CertificateStore keyStore;

  public CustomHostnameVerifier(final CertificateStore keyStore) {
    this.keyStore = keyStore;
  }

  @Override
  public boolean verify(final String hostname, final SSLSession sslSession) {
    boolean result = false;

    try {
      // The default verifier is consulted only when the stored-certificate check fails, and a
      // throw from it leaves result false.
      result = (isKnownCertificate(sslSession) || HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname,sslSession));
    } catch (final Throwable ignored) {

    }

    return result;
  }

  /**
   * Check if the peer certificate is a known entry of the certificate store.
   * @param sslSession
   * @return
   */
  private boolean isKnownCertificate(final SSLSession sslSession) {
    boolean result = false;

    try {
      final X509Certificate certificate = (X509Certificate)sslSession.getPeerCertificates()[0];
      String entryKey = keyStore.getSubjectDn(certificate);

      // An empty subject DN falls back to the subject hash as the entry key, the same lookup order
      // checkServerTrusted uses.
      if("".equals(entryKey)) {
        entryKey = keyStore.getSubjectHash(certificate);
      }

      result = keyStore.getEntries().contains(entryKey) && keyStore.getKeyStore().getCertificateAlias(certificate) != null;
    } catch (final Throwable exception) {
      Log.e("CustomHostnameVerifier","Error checking for known users exception",exception);
    }

    return result;
  }
}
