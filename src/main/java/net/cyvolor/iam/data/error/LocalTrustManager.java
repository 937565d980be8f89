/*
 * Validates certificate chains during a TLS handshake by pairing the platform X509 trust manager,
 * built over the certificate store's key store, with the store's entry list. A server certificate
 * whose entry key is listed and whose exact certificate is stored is accepted without asking the
 * platform manager. Otherwise that manager decides. Client chains go to the platform manager first
 * and pass only with a listed subject hash plus a stored certificate. Rejections become
 * UntrustedSiteException carrying the entry key, subject, issuer and expiry text.
 */
package net.cyvolor.iam.data.error;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**Local validation of trusted servers during SSL connection handshake.
 *
 */
public class LocalTrustManager implements X509TrustManager {

  private CertificateStore keyStore;
  private X509TrustManager delegate;


  /**
   * Constructor
   * @param keyStore
   */
  public LocalTrustManager(final CertificateStore keyStore) {
    try {
      this.keyStore = keyStore;

      final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // Initialising the factory with the store's key store makes the delegate use the
      // certificates in that key store as its trust anchors.
      trustManagerFactory.init(this.keyStore.getKeyStore());

      delegate = findX509TrustManager(trustManagerFactory);
      // Without an X509 delegate no check could run, so construction stops here. Security
      // exceptions from the factory are rethrown unchecked.
      if(delegate == null) {
        throw new IllegalStateException("Couldn't build X509TrustManager");
      }
    } catch (final GeneralSecurityException e) {
      final String TAG = "LocalX509TrustManager";
      Log.e(TAG,"Error creating trust manager", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws UntrustedSiteException {
    try {
      delegate.checkClientTrusted(chain,authType);
    } catch (final CertificateException e) {
      final X509Certificate certificate = chain[0];
      final String subjectHash = keyStore.getSubjectHash(certificate);

      // The delegate's rejection is ignored only when the subject hash is listed and the
      // certificate itself is stored. If either is missing, an UntrustedSiteException is thrown.
      if(!keyStore.getEntries().contains(subjectHash) || !isStoredCertificate(certificate)) {
        Log.e("LocalX509TrustManager","Client not trusted",e);
        final String subjectDn = keyStore.getSubjectDn(certificate);
        final String issuerDn = keyStore.getIssuerDn(certificate);
        final String expiryDate = keyStore.getExpiryDate(certificate);

        throw new UntrustedSiteException(keyStore,subjectHash,subjectDn,issuerDn,expiryDate);

      }
    }
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws UntrustedSiteException {
    // chain[0] is the leaf certificate. The entry key is its subject DN, or the subject hash when
    // the DN is empty.
    final X509Certificate certificate = chain[0];
    String entryKey = keyStore.getSubjectDn(certificate);

    if("".equals(entryKey)) {
      entryKey = keyStore.getSubjectHash(certificate);
    }

    try {
      if(!keyStore.getEntries().contains(entryKey) || !isStoredCertificate(certificate)) {
        delegate.checkServerTrusted(chain,authType);
      }
    } catch(final Throwable e) {
      Log.e("LocalX509TrustManager","Server not trusted in trust manager: " + entryKey,e);
      final String subjectDn = keyStore.getSubjectDn(certificate);
      final String issuerDn = keyStore.getIssuerDn(certificate);
      final String expiryDate = keyStore.getExpiryDate(certificate);

      throw new UntrustedSiteException(keyStore,entryKey,subjectDn,issuerDn,expiryDate);
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {

    return delegate.getAcceptedIssuers();
  }

  /**
   * Check if the exact certificate is held in the certificate store.
   * @param certificate
   * @return
   */
  private boolean isStoredCertificate(final X509Certificate certificate) {
    try {
      return keyStore.getKeyStore().getCertificateAlias(certificate) != null;
    } catch (final GeneralSecurityException e) {
      return false;
    }
  }

  /**
   * Find the first trust manager accepting an x509 certificate
   * @param trustManagerFactory
   * @return
   */
  private X509TrustManager findX509TrustManager(final TrustManagerFactory trustManagerFactory) {
    X509TrustManager result = null;

    for(final TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
      if(trustManager instanceof X509TrustManager) {
        result = (X509TrustManager)trustManager;
        break;
      }
    }

    return result;
  }
}
