package app.tellalix;

import static app.tellalix.JobJournalTest.failure;
import static org.junit.Assert.*;

import org.junit.Test;

public class RemoteAccessPolicyTest {
    @Test public void gatewayAddressesAndOrigins() throws Exception {
        assertEquals("https://gw.example/desk/", RemoteAccessPolicy.httpsUrl("  https://gw.example/desk/ "));
        assertEquals("https://gw.example:8443", RemoteAccessPolicy.origin("https://gw.example:8443/x"));
        assertEquals("https://gw.example", RemoteAccessPolicy.origin("https://gw.example:443/x"));
        assertEquals("Enter an HTTPS address for your remote-access gateway.", failure(() -> RemoteAccessPolicy.httpsUrl(null)));
        for (String bad : new String[] {"https://gw.example/a b", "https://gw.example\\x", "https://gw.example/\u007f"})
            assertEquals("The gateway address contains invalid characters.", failure(() -> RemoteAccessPolicy.httpsUrl(bad)));
        assertEquals("Enter a valid HTTPS gateway address.", failure(() -> RemoteAccessPolicy.httpsUrl("https://gw.example/%zz")));
        for (String bad : new String[] {"http://gw.example/", "https://u:p@gw.example/", "https://gw.example:0/", "https:///x", "javascript:alert(1)"})
            assertEquals(bad, "Use https:// with a valid hostname and no username or password in the address.", failure(() -> RemoteAccessPolicy.httpsUrl(bad)));
    }
}
