/*
 * Checks that RdpCertificate gives the colon-separated uppercase SHA-256 fingerprint of the DER
 * bytes and the subject CN=desk, and rejects a null array, a 31-byte array and one a byte over 256
 * KiB with the same message. It also checks that scope gives "rdp." and 64 uppercase hex digits,
 * the same for the same address, different for another port and refused for an empty one.
 */
package app.tellalix;

import static app.tellalix.JobJournalTest.*;
import static org.junit.Assert.*;

import app.tellalix.host.SelfSigned;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.Test;

public class RdpCertificateTest {
    @Test public void fingerprintSubjectAndScope() throws Exception {
        byte[] der = SelfSigned.make("desk").certificate.getEncoded();
        RdpCertificate certificate = new RdpCertificate(der);
        String hex = HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(der));
        assertEquals(hex, certificate.fingerprint);
        assertEquals("CN=desk", certificate.subject);
        // (256 << 10) + 1 is 262,145 bytes, one byte above 256 KiB.
        fails("The RDP server sent an invalid certificate.", () -> new RdpCertificate(null),
                () -> new RdpCertificate(new byte[31]), () -> new RdpCertificate(new byte[(256 << 10) + 1]));

        String scope = RdpCertificate.scope("rdp://desk:3389");
        assertTrue(scope.matches("rdp\\.[0-9A-F]{64}"));
        assertEquals(scope, RdpCertificate.scope("rdp://desk:3389"));
        assertNotEquals(scope, RdpCertificate.scope("rdp://desk:3390"));
        fails("The remote desktop identity is missing.", () -> RdpCertificate.scope(""));
    }
}
