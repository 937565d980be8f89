/*
 * A CertificateException that carries the rejected certificate's store, subject hash, subject,
 * issuer and expiry date alongside a message naming the subject. All fields are set once in the
 * constructor and are only read afterwards.
 */
package net.cyvolor.iam.data.error;

import java.security.cert.CertificateException;

/**
 * A server or client certificate that the local trust manager rejected, with the details that the
 * untrusted-site page shows.
 */
public class UntrustedSiteException extends CertificateException {

  private final CertificateStore store;
  private final String subjectHash;
  private final String subject;
  private final String issuer;
  private final String expiryDate;

  public UntrustedSiteException(final CertificateStore store, final String subjectHash, final String subject, final String issuer, final String expiryDate) {
    // The message embeds the subject, so a null subject appears as the text null.
    super("Untrusted certificate: " + subject);
    this.store = store;
    this.subjectHash = subjectHash;
    this.subject = subject;
    this.issuer = issuer;
    this.expiryDate = expiryDate;
  }

  public CertificateStore getStore() {
    return store;
  }

  public String getSubjectHash() {
    return subjectHash;
  }

  public String getSubject() {
    return subject;
  }

  public String getIssuer() {
    return issuer;
  }

  public String getExpiryDate() {
    return expiryDate;
  }
}
