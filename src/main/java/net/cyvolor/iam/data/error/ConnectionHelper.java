package net.cyvolor.iam.data.error;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import net.cyvolor.iam.state.ApplicationManager;
import net.serverdata.connectid.R;

/**Helper class to configure connections to the servers.
 *
 */
public class ConnectionHelper {

  private LocalTrustManager trustManager;
  private SSLContext sslContext;
  private CustomHostnameVerifier hostnameVerifier;
  private CertificateStore keyStore = null;
  private File keyStoreFile = null;
  private ResourceCopier resourceCopier = new ResourceCopier();
  private String[] cipherSuites;
  private int readTimeout;
  private int connectTimeout;

  /**
   * Retreive the connect timeout value
   * @return   Time in milliseconds.
   */
  public int getConnectTimeout() {
    return connectTimeout;
  }

  /**
   * Retrieve the read timeout value
   * @return  Time in milliseconds.
   */
  public int getReadTimeout() {
    return readTimeout;
  }


  /**
   * Constructor
   * @param context
   */
  public ConnectionHelper(final Context context) {
    // Make sure the keystore is available
    final File filesDir = context.getFilesDir();
    keyStoreFile = new File(filesDir,"keys.bks");
    // The bundled keystore is copied only on first use, so an existing file is never overwritten
    // by a newer resource.
    if(!keyStoreFile.exists()) {
      copyKeyStore();
    }

    // Load the keystore and supporting infrastructure
    keyStore = new CertificateStore("keys.bks","KEYSTORE_PASSWORD",context);
    hostnameVerifier = new CustomHostnameVerifier(keyStore);
    // If the store were null the context would stay null and the next line would throw.
    initSslContext();
    // All suites the context supports are kept, and later every socket enables all of them.
    cipherSuites = sslContext.getSocketFactory().getSupportedCipherSuites();

    // Setup the timeouts
    connectTimeout = ApplicationManager.getInstance().getAppState().getTimeoutSeconds() * 1000;
    readTimeout = connectTimeout;
  }

  /**
   * Return the certificate store associated with this instance of the keystore.
   * @return  Returns an instance of a {@code net.cyvolor.iam.data.error.CertificateStore} object.
   */
  public CertificateStore getKeyStore() {

    return keyStore;
  }

  /**
   * Return the listed exceptions that the trust manager and hostname verifier consult.
   * @return  The live list of entry keys of the certificate store.
   */
  public List<String> getUntrustedExceptions() {

    return keyStore.getEntries();
  }

  /**
   * Build the SSL socket factory associated with this instance.
   * @return  Returns a {@code javax.net.ssl.SSLSocketFactory} object.
   */
  public SSLSocketFactory getSocketFactory() {

    // From Lollipop on, sockets are wrapped so each one gets the saved cipher suites; older
    // versions use the plain factory.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new TlsSocketFactory(sslContext.getSocketFactory(),cipherSuites) : sslContext.getSocketFactory();
  }

  /**
   * Return the hostname verifier associated with this instance of the keystore.
   * @return    A {@code javax.net.ssl.HostnameVerifier} object.
   */
  public HostnameVerifier getHostnameVerifier() {

    return hostnameVerifier;
  }

  /**Copy the keystore file from the raw resources to the private storage.
   *
   */
  protected void copyKeyStore() {
    resourceCopier.copyRawResourceToStorage(R.raw.keys,"keys.bks",Context.MODE_PRIVATE);
  }

  /**
   * Initialise the secure socket context
   */
  protected void initSslContext() {
    try {
      if(keyStore != null) {
        trustManager = new LocalTrustManager(keyStore);
        final TrustManager[] trustManagers = {trustManager};
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
      }
    } catch(final Throwable e) {
      Log.e("ConnectionHelper","Error initialising the socket factory",e);
      throw new RuntimeException("Error initialising the socket factory",e);
    }
  }
}
