package app.tellalix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Platform-specific command and path construction for Linux and Windows hosts. */
final class HostPlatform {

    private HostPlatform() {}

    /** Reject an unknown explicit OS choice instead of guessing which shell syntax to use. */
    static String validate(String platform) throws Exception {

        if (!"linux".equals(platform) && !"windows".equals(platform))
            throw new Exception("Choose Linux or Windows for this computer.");

        return platform;
    }

    /** Linux uses the SSH policy tuple. Windows uses its own scheme with a Base64 user name
     *  instead of an OpenSSH authority tuple. */
    static String tuple(String platform, String hostname, int port, String username) {

        if (!"windows".equals(platform))
            return SshPolicy.tuple(hostname, port, username);

        // Base64url without padding keeps '@' and ':' in a user name from splitting the tuple.
        // IPv6 literals are bracketed so the port stays separable.
        return "ssh+windows://"
            + Base64.getUrlEncoder().withoutPadding().encodeToString(username.getBytes(StandardCharsets.UTF_8))
            + "@" + (hostname.contains(":") ? "[" + hostname + "]" : hostname) + ":" + port;
    }

    /** Convert an absolute local drive path to backslash form. Reject relative, UNC,
     *  stream, control-character and device-name paths. */
    static String windowsPath(String path) throws Exception {

        String value = path.replace('\\', '/');
        // SFTP can report Windows paths with a leading slash, as in "/C:/Users". Strip it so the
        // drive pattern matches.
        if (value.matches("^/[A-Za-z]:/.*")) value = value.substring(1);
        // The substring(2) colon test rejects alternate data stream names such as "C:/a:b". The
        // drive colon itself sits at index 1.
        if (!value.matches("^[A-Za-z]:/.*") || value.length() > 2048
                || value.matches("(?s).*[\\x00-\\x1f<>\"|?*].*") || value.substring(2).contains(":"))
            throw new Exception("Windows helper setup needs an absolute local drive path from SFTP.");
        // The -1 limit keeps trailing empty segments, so "C:/a/" fails on its empty last part and
        // "C:/a//b" fails on the empty middle one.
        String[] parts = value.substring(3).split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // Only the bare drive root "C:/" gets here, as a single empty part, and it is allowed.
            if (part.isEmpty() && parts.length == 1) continue;
            // Windows drops trailing dots and spaces from names, so such parts could alias other
            // names. Device names are rejected with any extension too, such as "nul.txt".
            if (part.isEmpty() || part.equals(".") || part.equals("..")
                    || part.endsWith(".") || part.endsWith(" ")
                    || part.matches("(?i)(?:CON|PRN|AUX|NUL|CONIN\\$|CONOUT\\$|CLOCK\\$|COM[1-9]|LPT[1-9])(?:\\..*)?"))
                throw new Exception("The Windows helper path is unsupported.");
        }
        // Uppercasing the drive letter keeps the prefix test in prepareScript consistent. For
        // example, "/c:/Users/me" becomes "C:\Users\me".
        return Character.toUpperCase(value.charAt(0)) + value.substring(1).replace('/', '\\');
    }

    static boolean absolute(String platform, String path) {
        if (!"windows".equals(platform)) return path.startsWith("/");
        // On Windows, absolute means the path passes every windowsPath check, so "C:/NUL" reports
        // false.
        try { windowsPath(path); return true; } catch (Exception e) { return false; }
    }

    /**
     * PowerShell single-quoted strings expand no variables, and doubling is the only escape a
     * quote needs. PowerShell also takes the curly single quotes as quotes.
     */
    static String psQuote(String value) { return "'" + value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'"; }

    static String encoded(String script, boolean bypassPolicy) {
        // -EncodedCommand takes Base64 of UTF-16LE text, so the script needs no quoting through
        // the remote shell.
        return "powershell.exe -NoLogo -NoProfile -NonInteractive "
            + (bypassPolicy ? "-ExecutionPolicy Bypass " : "")
            + "-EncodedCommand "
            + Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
    }

    /** Command that runs the helper's start script on Linux or Windows. */
    static String startCommand(String platform, String directory) throws Exception {
        if (!"windows".equals(platform)) return "sh " + SshPolicy.quote(directory + "/ssh-start.sh");
        String helper = windowsPath(directory + "/ssh-start.ps1");
        // Passing on $LASTEXITCODE makes the SSH exit status reflect the helper script's result.
        return encoded("$ErrorActionPreference='Stop'; & " + psQuote(helper) + "; exit $LASTEXITCODE", true);
    }

    static String agent(String value) throws Exception {
        // Only two assistant values are accepted.
        if (!"codex".equals(value) && !"claude".equals(value))
            throw new Exception("Choose Codex or Claude Code for the computer assistant.");
        return value;
    }

    /** The agent value is limited to one of two fixed tokens before it is placed in the command. */
    static String startCommand(String platform, String directory, String value) throws Exception {
        String agent = agent(value);
        // The agent goes in unquoted, which is sound only because agent() admits just two fixed
        // tokens.
        if (!"windows".equals(platform))
            return "POCKET_WORK_AGENT=" + agent + " " + startCommand(platform, directory);
        String helper = windowsPath(directory + "/ssh-start.ps1");
        return encoded("$ErrorActionPreference='Stop'; $env:POCKET_WORK_AGENT='" + agent + "'; & "
                + psQuote(helper) + "; exit $LASTEXITCODE", true);
    }

    /** PowerShell script that creates the helper directory chain under the user profile,
     *  rejects reparse points, restricts ACLs to the user, SYSTEM and Administrators, and
     *  prints a ready marker. */
    static String prepareScript(String profile, String target) throws Exception {
        String home = windowsPath(profile);
        String dir = windowsPath(target);
        String base = home + "\\.local\\share\\pocket-work\\companion-";
        // The target must start with the companion- prefix under the same profile, so the script
        // below never touches ACLs elsewhere.
        if (!dir.startsWith(base)) throw new Exception("The helper directory is outside the Windows user profile.");
        // Every ancestor of the profile is checked before anything is created. Content walking
        // stops after 5000 entries. Inherited rules are dropped and not copied.
        return "$ErrorActionPreference='Stop'; $homePath=" + psQuote(home)
            + "; $target=" + psQuote(dir)
            + "; function Check-Path([string]$p) { $n=Get-Item -Force -LiteralPath $p; "
            + "if(($n.Attributes -band [IO.FileAttributes]::ReparsePoint) -ne 0 -or -not $n.PSIsContainer){throw 'Unsafe helper directory'} }; "
            + "$walk=$homePath; while($walk){Check-Path $walk; $parent=Split-Path -Parent $walk; if($parent -eq $walk){break}; $walk=$parent}; "
            + "$p=$homePath; foreach($part in @('.local','share','pocket-work'," + psQuote(dir.substring(dir.lastIndexOf('\\') + 1)) + ",'src')){"
            + "$p=Join-Path $p $part; if(-not(Test-Path -LiteralPath $p)){[IO.Directory]::CreateDirectory($p)|Out-Null}; Check-Path $p}; "
            + "$items=New-Object 'System.Collections.Generic.List[string]'; $items.Add((Split-Path -Parent $target)); $items.Add($target); "
            + "$stack=New-Object 'System.Collections.Generic.Stack[string]'; $stack.Push($target); $count=0; while($stack.Count -gt 0){"
            + "$dir=$stack.Pop(); foreach($entry in Get-ChildItem -Force -LiteralPath $dir){$count++; if($count -gt 5000 -or "
            + "($entry.Attributes -band [IO.FileAttributes]::ReparsePoint) -ne 0){throw 'Unsafe helper content'}; $items.Add($entry.FullName); if($entry.PSIsContainer){$stack.Push($entry.FullName)}}}; "
            + "$sid=[Security.Principal.WindowsIdentity]::GetCurrent().User; foreach($dir in $items){$isDir=(Get-Item -Force -LiteralPath $dir).PSIsContainer; "
            + "if($isDir){$acl=New-Object System.Security.AccessControl.DirectorySecurity; $inherit='ContainerInherit,ObjectInherit'}else{"
            + "$acl=New-Object System.Security.AccessControl.FileSecurity; $inherit='None'}; $acl.SetOwner($sid); $acl.SetAccessRuleProtection($true,$false); "
            + "foreach($id in @($sid,(New-Object System.Security.Principal.SecurityIdentifier 'S-1-5-18'),(New-Object System.Security.Principal.SecurityIdentifier 'S-1-5-32-544'))){"
            + "$rule=New-Object System.Security.AccessControl.FileSystemAccessRule($id,'FullControl',$inherit,'None','Allow'); $acl.AddAccessRule($rule)}; Set-Acl -LiteralPath $dir -AclObject $acl}; Write-Output 'POCKET_WORK_UPLOAD_READY'";
    }

    /** Runs a UTF-8 script that arrives Base64-encoded on stdin. */
    static String stdinCommand() {
        // Only this fixed launcher appears on the command line. The real script travels on stdin
        // and runs without the execution policy bypass.
        return encoded("$ErrorActionPreference='Stop'; $source=[Text.Encoding]::UTF8.GetString([Convert]::FromBase64String([Console]::In.ReadToEnd())); & ([ScriptBlock]::Create($source))", false);
    }
}
