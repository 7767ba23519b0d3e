/*
 * Validates and formats SSH connection input. Host, user names and port are normalised or rejected
 * with user-facing messages. Other helpers build a connection string, compute and compare
 * OpenSSH-style SHA-256 key fingerprints, recognise a plain password prompt during
 * keyboard-interactive sign-in, and single-quote a value for a POSIX shell.
 */
package app.tellalix;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

final class SshPolicy {
	private SshPolicy() {}

	static String host(String value) throws Exception {
		// The host is trimmed, lowercased and stripped of one pair of brackets, so " [FE80::1] "
		// becomes "fe80::1".
		String host = value.trim().toLowerCase(Locale.ROOT);
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}
		if (host.isEmpty() || host.length() > 253) {
			throw new Exception(
					"Enter the computer's IP address or hostname.");
		}
		// A colon means IPv6. Only hex digits and colons are accepted, which rules out zone ids
		// and dotted IPv4 tails, and the URI parser must also accept the bracketed form.
		if (host.contains(":")) {
			try {
				if (!host.matches("[0-9a-f:]+") ||
						new URI("ssh://[" + host + "]")
								.getHost() == null) {
					throw new Exception("Invalid SSH IP address.");
				}
			} catch (URISyntaxException malformed) {
				// A literal such as "1::2::3" fails the parser itself; it gets the same message.
				throw new Exception("Invalid SSH IP address.");
			}
			return host;
		}
		if (!host.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")) {
			throw new Exception(
					"Enter only an IP address or hostname, without a URL or username.");
		}
		for (String part : host.split("\\.", -1)) {
			if (part.isEmpty() || part.length() > 63 ||
					part.startsWith("-") ||
					part.endsWith("-")) {
				throw new Exception(
						"Invalid SSH hostname.");
			}
		}
		return host;
	}

	static String user(String value) throws Exception {
		String user = value.trim();
		// 1–64 characters, the first neither a dot nor a hyphen.
		if (!user.matches(
				"[A-Za-z0-9_][A-Za-z0-9_.-]{0,63}")) {
			throw new Exception(
					"Enter a valid Linux username.");
		}
		return user;
	}

	/**
	 * Allows letters (with their combining marks) and digits of any script, plus space, dot,
	 * underscore, '@', backslash and hyphen. Up to 256 chars, not starting with a hyphen.
	 */
	static String desktopUser(String value)
			throws Exception {
		String user = value.trim();
		if (user.isEmpty() || user.length() > 256 ||
				user.charAt(0) == '-') {
			throw new Exception(
					"Enter a valid SSH username.");
		}
		for (int index = 0; index < user.length();
				index++) {
			// Surrogates are refused here, so letters outside the Basic Multilingual Plane are
			// rejected even though \p{L} would match them.
			if (Character.isISOControl(
					user.charAt(index)) ||
					Character.isSurrogate(
							user.charAt(index))) {
				throw new Exception(
						"Enter a valid SSH username.");
			}
		}
		if (!user.matches(
				"[\\p{L}\\p{M}\\p{N}_.@\\\\ -]+")) {
			throw new Exception(
					"Enter a local username, DOMAIN\\user, or user@domain.");
		}
		return user;
	}

	static int port(int value) throws Exception {
		if (value < 1 || value > 65535) {
			throw new Exception(
					"SSH port must be between 1 and 65535.");
		}
		return value;
	}

	static String tuple(String host, int port, String user) {
		return "ssh://" + user + "@" +
				(host.contains(":") ? "[" + host + "]" : host) +
				":" + port;
	}

	static String fingerprint(byte[] key) throws Exception {
		return "SHA256:" +
				Base64.getEncoder()
						.withoutPadding()
						.encodeToString(
								MessageDigest.getInstance("SHA-256")
										.digest(key));
	}

	static boolean sameFingerprint(String expected,
			byte[] key) throws Exception {
		// Compares the ASCII bytes with MessageDigest.isEqual, whose running time does not depend
		// on where the two values first differ.
		return MessageDigest.isEqual(
				expected.getBytes(
						StandardCharsets.US_ASCII),
				fingerprint(key).getBytes(
						StandardCharsets.US_ASCII));
	}

	static boolean passwordPrompt(String title,
			String instruction, String[] prompts, boolean[] echo) {
		// Exactly one hidden prompt is required, and any context mentioning one-time or
		// second-factor codes is refused. The prompt must read "Password:" or "<name>'s password:"
		// in any case, so "Verification code:" fails and "admin's Password:" passes.
		if (prompts == null || echo == null ||
				prompts.length != 1 ||
				echo.length != 1 || echo[0]) {
			return false;
		}
		String context = (title + " " + instruction + " " +
				prompts[0]).toLowerCase(Locale.ROOT);
		if (context.matches(
				"(?s).*(?:otp|one.time|verification|" +
				"authenticator|passcode|token|2fa|" +
				"mfa|security code).*")) {
			return false;
		}
		return prompts[0].trim().matches(
				"(?i)(?:[^\\r\\n:]{1,128}['’]s )" +
				"?password:");
	}

	static String quote(String value) throws Exception {
		if (value.isEmpty() || value.indexOf(0) >= 0 ||
				value.indexOf(10) >= 0 ||
				value.indexOf(13) >= 0) {
			throw new Exception(
					"The Linux home path is unsupported.");
		}
		// Each ' becomes '\'' inside single quotes, so it's gives 'it'\''s'. Empty values and
		// values containing NUL, LF or CR are refused beforehand.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
