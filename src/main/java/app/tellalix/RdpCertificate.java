/*
 * Parses an RDP server's DER certificate and checks its validity dates. It keeps a colon-grouped,
 * uppercase SHA-256 fingerprint and a cleaned subject name for display. scope derives a storage
 * key by hashing a host identity.
 */
package app.tellalix;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

final class RdpCertificate {
  final String fingerprint, subject;

  RdpCertificate(byte[] der) throws Exception {
    // Accepts from 32 bytes up to 262,144 bytes (256 KiB).
    if (der == null || der.length < 32 || der.length > (256 << 10))
      throw new Exception("The RDP server sent an invalid certificate.");
    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(der));
    // Only the validity dates are checked; the certificate is identified by its SHA-256
    // fingerprint below.
    certificate.checkValidity();
    fingerprint = digest(certificate.getEncoded(), true);
    // Control characters become spaces, and the name is cut to at most 300 characters.
    String name = certificate.getSubjectX500Principal().getName().replaceAll("[\\p{Cntrl}]", " ");
    subject = name.substring(0, Math.min(300, name.length()));
  }

  static String scope(String hostIdentity) throws Exception {
    if (hostIdentity == null || hostIdentity.isEmpty() || hostIdentity.length() > 8192)
      throw new Exception("The remote desktop identity is missing.");
    // Result is "rdp." followed by 64 ungrouped hex digits.
    return "rdp." + digest(hostIdentity.getBytes("UTF-8"), false);
  }

  private static String digest(byte[] bytes, boolean grouped) throws Exception {
    // Each of the 32 hash bytes becomes two hex digits. Grouped output puts ':' between bytes,
    // giving 95 characters.
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
    StringBuilder out = new StringBuilder();
    for (byte value : hash) {
      if (grouped && out.length() > 0) out.append(':');
      // Masking undoes Java's signed bytes: -1 becomes 255, which prints as "FF".
      int unsigned = value & 255;
      out.append("0123456789ABCDEF".charAt(unsigned >>> 4))
          .append("0123456789ABCDEF".charAt(unsigned & 15));
    }
    return out.toString();
  }
}
