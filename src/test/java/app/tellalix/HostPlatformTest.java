/*
 * Checks HostPlatform's handling of paths and commands for a remote host. Windows paths are
 * normalised to backslash form, and anything that Windows could alias or that is not a plain
 * absolute drive path is rejected. The prepare script must quote the profile path and refuse
 * target directories outside the profile's companion prefix. Start commands are a quoted sh line
 * on Linux and an encoded script on Windows, which script decodes so the test can compare the
 * script text.
 */
package app.tellalix;

import static app.tellalix.JobJournalTest.*;
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.Test;

public class HostPlatformTest {
    static String script(String command) {
        // The encoded command is the last space-separated token: Base64 over UTF-16LE text.
        assertTrue(command, command.contains(" -NonInteractive -ExecutionPolicy Bypass -EncodedCommand "));
        return new String(Base64.getDecoder().decode(command.substring(command.lastIndexOf(' ') + 1)), StandardCharsets.UTF_16LE);
    }

    @Test public void windowsPathsRejectWhatWindowsWouldAlias() throws Exception {
        // A slash before the drive is accepted, forward slashes become backslashes and the drive
        // letter is upper-cased; a bare drive root keeps its trailing backslash.
        assertEquals("C:\\Users\\me", HostPlatform.windowsPath("/c:/Users/me"));
        assertEquals("D:\\", HostPlatform.windowsPath("D:\\"));
        // Rejected: relative paths, UNC shares, stray colons, trailing slashes, empty segments,
        // "..", names ending in a dot or space, reserved device names in any case or with an
        // extension, '<' and control characters. absolute must agree with windowsPath on every one
        // of them.
        for (String bad : new String[] {"Users/me", "//server/share/x", "C:/a:b", "C:/a/", "C:/a//b", "C:/a/../b",
                "C:/a./b", "C:/a /b", "C:/nul.txt", "C:/Com1", "C:/a<b", "C:/a\tb"}) {
            assertNotNull(bad, failure(() -> HostPlatform.windowsPath(bad)));
            assertFalse(bad, HostPlatform.absolute("windows", bad));
        }
    }

    @Test public void prepareScriptStaysUnderTheProfilesCompanionPrefix() throws Exception {
        String script = HostPlatform.prepareScript("C:/Users/o'neil", "C:/Users/o'neil/.local/share/pocket-work/companion-2");
        // Inside single quotes, a ' is written as ''; the typographic ’ on the next line is
        // doubled the same way.
        assertTrue(script.contains("$homePath='C:\\Users\\o''neil'; $target='C:\\Users\\o''neil\\.local\\share\\pocket-work\\companion-2';"));
        assertTrue(HostPlatform.prepareScript("C:/Users/o’neil", "C:/Users/o’neil/.local/share/pocket-work/companion-2").contains("$homePath='C:\\Users\\o’’neil';"));
        // A target under another profile, or one not under the companion prefix, must fail.
        for (String target : new String[] {"C:/Users/other/.local/share/pocket-work/companion-2", "C:/Users/o'neil/.local/share/pocket-work/other"})
            fails("The helper directory is outside", () -> HostPlatform.prepareScript("C:/Users/o'neil", target));
    }

    @Test public void startCommandsForLinuxAndWindows() throws Exception {
        // The path is single-quoted, and an embedded ' becomes '\''.
        assertEquals("sh '/home/o'\\''n/h/ssh-start.sh'", HostPlatform.startCommand("linux", "/home/o'n/h"));
        assertEquals("POCKET_WORK_AGENT=codex sh '/h/ssh-start.sh'", HostPlatform.startCommand("linux", "/h", "codex"));
        assertEquals("$ErrorActionPreference='Stop'; & 'C:\\h\\ssh-start.ps1'; exit $LASTEXITCODE",
                script(HostPlatform.startCommand("windows", "C:/h")));
        assertEquals("$ErrorActionPreference='Stop'; $env:POCKET_WORK_AGENT='claude'; & 'C:\\h\\ssh-start.ps1'; exit $LASTEXITCODE",
                script(HostPlatform.startCommand("windows", "/c:/h", "claude")));
        // Only the listed agent names are accepted, so text that contains shell syntax never
        // reaches the command.
        fails("Choose Codex or Claude Code", () -> HostPlatform.startCommand("linux", "/h", "bash;x"));
        assertNotNull(failure(() -> HostPlatform.startCommand("windows", "C:/h/con")));
    }
}
