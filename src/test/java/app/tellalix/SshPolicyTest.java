package app.tellalix;

import static app.tellalix.JobJournalTest.fails;
import static org.junit.Assert.*;

import org.junit.Test;

public class SshPolicyTest {
    @Test public void hostsUsersAndPorts() throws Exception {
        assertEquals("fe80::1", SshPolicy.host(" [FE80::1] "));
        fails("Enter the computer's IP address or hostname.", () -> SshPolicy.host("[]"));
        fails("Invalid SSH IP address.", () -> SshPolicy.host("fe80::g"), () -> SshPolicy.host("1::2::3"));
        fails("Enter only an IP address or hostname",
                () -> SshPolicy.host("me@desk"), () -> SshPolicy.host("desk/x"), () -> SshPolicy.host("-desk"));
        fails("Invalid SSH hostname.", () -> SshPolicy.host("a..b"), () -> SshPolicy.host("a-.b"), () -> SshPolicy.host("x".repeat(64) + ".com"));
        assertEquals("_me.x-1", SshPolicy.user(" _me.x-1 "));
        fails("Enter a valid Linux username.", () -> SshPolicy.user("-me"), () -> SshPolicy.user("a".repeat(65)), () -> SshPolicy.user("me@x"));
        assertEquals("CORP\\Jörg Ünal", SshPolicy.desktopUser("CORP\\Jörg Ünal"));
        assertEquals("राहुल", SshPolicy.desktopUser("राहुल"));
        fails("Enter a valid SSH username.", () -> SshPolicy.desktopUser("-me"), () -> SshPolicy.desktopUser("m\u0007e"), () -> SshPolicy.desktopUser("x".repeat(257)));
        fails("Enter a local username", () -> SshPolicy.desktopUser("me/you"));
        fails("SSH port must be between 1 and 65535.", () -> SshPolicy.port(0), () -> SshPolicy.port(65536));
    }

    @Test public void fingerprintsPromptsAndQuoting() throws Exception {
        // SHA-256 of "abc", unpadded base64.
        String abc = "SHA256:ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0";
        assertEquals(abc, SshPolicy.fingerprint("abc".getBytes()));
        assertTrue(SshPolicy.sameFingerprint(abc, "abc".getBytes()));
        assertFalse(SshPolicy.sameFingerprint(abc, "abd".getBytes()));
        boolean[] hidden = {false};
        assertTrue(SshPolicy.passwordPrompt("", "", new String[] {"Password:"}, hidden));
        assertTrue(SshPolicy.passwordPrompt("", "", new String[] {" me’s PASSWORD: "}, hidden));
        assertFalse(SshPolicy.passwordPrompt("", "", new String[] {"Password:"}, new boolean[] {true}));
        assertFalse(SshPolicy.passwordPrompt("", "Enter your OTP", new String[] {"Password:"}, hidden));
        assertEquals("'it'\\''s'", SshPolicy.quote("it's"));
        fails("The Linux home path is unsupported.", () -> SshPolicy.quote(""), () -> SshPolicy.quote("a\nb"), () -> SshPolicy.quote("a\0b"));
    }
}
