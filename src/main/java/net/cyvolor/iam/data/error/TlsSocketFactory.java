/*
 * Wraps another SSLSocketFactory so that every socket it creates has exactly the given cipher
 * suites enabled. The same array is reported as both the default and the supported suites. Each
 * createSocket overload forwards its arguments unchanged to the delegate, then sets the suites on
 * the returned socket.
 */
package net.cyvolor.iam.data.error;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**SSL socket factory for versions of the SDK from the Lollipop level on.
 *
 */
public class TlsSocketFactory extends SSLSocketFactory {

  private final SSLSocketFactory delegate;
  /**
   * The array is stored as given, so later changes by the caller affect sockets created
   * afterwards.
   */
  private String[] cipherSuites = null;

  /**
   * Constructor
   * @param delegate
   * @param theCipherSuites
   */
  public TlsSocketFactory(final SSLSocketFactory delegate, final String[] theCipherSuites) {
    this.delegate = delegate;
    cipherSuites = theCipherSuites;
  }

  @Override
  public String[] getDefaultCipherSuites() { return cipherSuites; }

  @Override
  public String[] getSupportedCipherSuites() {
    return cipherSuites;
  }

  @Override
  public Socket createSocket(final String s, final int i) throws IOException {
    // The cast relies on the delegate returning an SSLSocket, as a factory from an SSLContext
    // does. The suites are set before the socket is returned, so the handshake, which starts on
    // first I/O or on startHandshake, already uses them.
    final Socket result = delegate.createSocket(s,i);
    ((SSLSocket)result).setEnabledCipherSuites(cipherSuites);
    return result;
  }

  @Override
  public Socket createSocket(final InetAddress inetAddress, final int i) throws IOException {
    final Socket result = delegate.createSocket(inetAddress,i);
    ((SSLSocket)result).setEnabledCipherSuites(cipherSuites);
    return result;
  }

  @Override
  public Socket createSocket(final Socket socket, final String string, final int i, final boolean b) throws IOException {
    final Socket result = delegate.createSocket(socket,string,i,b);
    ((SSLSocket)result).setEnabledCipherSuites(cipherSuites);
    return result;
  }

  @Override
  public Socket createSocket(final String s, final int i, final InetAddress inetAddress, final int i1) throws IOException {
    final Socket result = delegate.createSocket(s,i,inetAddress,i1);
    ((SSLSocket)result).setEnabledCipherSuites(cipherSuites);
    return result;
  }

  @Override
  public Socket createSocket(final InetAddress inetAddress, final int i, final InetAddress inetAddress2, final int i2) throws IOException {
    final Socket result = delegate.createSocket(inetAddress,i,inetAddress2,i2);
    ((SSLSocket)result).setEnabledCipherSuites(cipherSuites);
    return result;
  }
}
