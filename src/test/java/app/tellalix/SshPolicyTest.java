package app.tellalix;

import static app.tellalix.JobJournalTest.failure;
import static org.junit.Assert.*;

import org.junit.Test;

public class SshPolicyTest {
    @Test public void hostsUsersAndPorts() throws Exception {
        assertEquals("fe80::1", SshPolicy.host(" [FE80::1] "));
        assertEquals("desk-1.example.com", SshPolicy.host("Desk-1.Example.COM"));
        assertEquals("Enter the computer's IP address or hostname.", failure(() -> SshPolicy.host("[]")));
        assertEquals("Invalid SSH IP address.", failure(() -> SshPolicy.host("fe80::g")));
        for (String bad : new String[] {"me@desk", "desk/x", "-desk"})
            assertEquals("Enter only an IP address or hostname, without a URL or username.", failure(() -> SshPolicy.host(bad)));
        for (String bad : new String[] {"a..b", "a-.b", "x".repeat(64) + ".com"})
            assertEquals("Invalid SSH hostname.", failure(() -> SshPolicy.host(bad)));
        assertEquals("_me.x-1", SshPolicy.user(" _me.x-1 "));
        for (String bad : new String[] {"-me", "a".repeat(65), "me@x"})
            assertEquals("Enter a valid Linux username.", failure(() -> SshPolicy.user(bad)));
        assertEquals("CORP\\Jörg Ünal", SshPolicy.desktopUser("CORP\\Jörg Ünal"));
        assertEquals("me@corp.example", SshPolicy.desktopUser("me@corp.example"));
        for (String bad : new String[] {"-me", "m\u0007e", "x".repeat(257)})
            assertEquals("Enter a valid SSH username.", failure(() -> SshPolicy.desktopUser(bad)));
        assertEquals("Enter a local username, DOMAIN\\user, or user@domain.", failure(() -> SshPolicy.desktopUser("me/you")));
        assertEquals("SSH port must be between 1 and 65535.", failure(() -> SshPolicy.port(0)));
        assertEquals(65535, SshPolicy.port(65535));
        assertEquals("ssh://me@[fe80::1]:22", SshPolicy.tuple("fe80::1", 22, "me"));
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
        assertFalse(SshPolicy.passwordPrompt("", "", new String[] {"Password:", "Password:"}, new boolean[2]));
        assertFalse(SshPolicy.passwordPrompt("", "Enter your OTP", new String[] {"Password:"}, hidden));
        assertFalse(SshPolicy.passwordPrompt("", "", new String[] {"Verification code:"}, hidden));
        assertEquals("'it'\\''s'", SshPolicy.quote("it's"));
        for (String bad : new String[] {"", "a\nb", "a\rb", "a\0b"})
            assertEquals("The Linux home path is unsupported.", failure(() -> SshPolicy.quote(bad)));
    }
}
