/*
 * Checks that httpsUrl trims surrounding spaces and keeps the address as written, and that origin
 * lowercases the host, drops port 443 and keeps 8443. It also checks that httpsUrl refuses null,
 * 8,193 characters, a space, a backslash, DEL, a bad percent escape, plain http, user credentials,
 * port 0 and an empty host, each with the message given to fails.
 */
package app.tellalix;

import static app.tellalix.JobJournalTest.fails;
import static org.junit.Assert.*;

import org.junit.Test;

public class RemoteAccessPolicyTest {
    @Test public void gatewayAddressesAndOrigins() throws Exception {
        assertEquals("https://gw.example/desk/", RemoteAccessPolicy.httpsUrl("  https://gw.example/desk/ "));
        assertEquals("https://gw.example:8443", RemoteAccessPolicy.origin("https://gw.example:8443/x"));
        assertEquals("https://gw.example", RemoteAccessPolicy.origin("https://GW.Example:443/x"));
        // 8,193 characters, one more than 8,192, fail like a null address.
        fails("Enter an HTTPS address", () -> RemoteAccessPolicy.httpsUrl(null), () -> RemoteAccessPolicy.httpsUrl("x".repeat(8193)));
        for (String bad : new String[] {"https://gw.example/a b", "https://gw.example\\x", "https://gw.example/\u007f"})
            fails("The gateway address contains invalid characters.", () -> RemoteAccessPolicy.httpsUrl(bad));
        fails("Enter a valid HTTPS gateway address.", () -> RemoteAccessPolicy.httpsUrl("https://gw.example/%zz"));
        for (String bad : new String[] {"http://gw.example/", "https://u:p@gw.example/", "https://gw.example:0/", "https:///x"})
            fails("Use https:// with a valid hostname", () -> RemoteAccessPolicy.httpsUrl(bad));
    }
}
