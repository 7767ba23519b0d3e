/*
 * Implements the client side of the RFB (VNC) protocol over a pair of streams. handshake()
 * negotiates the version and sign-in, reads the desktop size, sends a fixed 32-bit pixel format
 * and encoding list, and then requests a full frame. After that, readMessage() is called in a
 * loop; it decodes raw and copy-rectangle updates into one ARGB pixel array and passes that array
 * to the FrameSink after each update. pointer(), key() and requestUpdate() write client messages
 * and are synchronized with each other. releaseInputs() replays the held-key set and the last
 * pointer position as release events.
 */
package app.tellalix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class RfbProtocol {
	/**
	 * 2^23 pixels, the ceiling for any per-connection display budget.
	 */
	static final int MAX_PIXELS = 8_388_608;

	interface FrameSink {
		void frame(int width, int height, int[] pixels);
	}

	interface PasswordPrompt {
		char[] request() throws Exception;
	}

	private final DataInputStream input;
	private final DataOutputStream output;
	private final FrameSink sink;
	private final Set<Integer> heldKeys =
			new LinkedHashSet<Integer>();
	private final int pixelLimit;
	private int width;
	private int height;
	private int[] pixels;
	/**
	 * Set whenever the buffer is replaced, so the next requestUpdate() asks for a full frame.
	 */
	private boolean resized;
	// -1 until the first pointer event.
	private int lastPointerX = -1;
	private int lastPointerY;

	RfbProtocol(InputStream rawInput,
	            OutputStream rawOutput,
	            FrameSink frameSink,
	            int displayPixelLimit) {
		if (displayPixelLimit < 1 ||
				displayPixelLimit > MAX_PIXELS) {
			throw new IllegalArgumentException(
					"Invalid VNC display budget.");
		}
		input = new DataInputStream(rawInput);
		output = new DataOutputStream(rawOutput);
		sink = frameSink;
		pixelLimit = displayPixelLimit;
	}

	RfbProtocol(InputStream rawInput,
	            OutputStream rawOutput,
	            FrameSink frameSink) {
		this(
				rawInput,
				rawOutput,
				frameSink,
				MAX_PIXELS);
	}

	/**
	 * Example: 600,000 bytes gives 50,000, which is raised to the 65,536 floor; 60,000,000 gives
	 * 5,000,000; anything above 100,663,296 bytes reaches the MAX_PIXELS cap.
	 */
	static int memoryPixelLimit(long availableBytes) {
		// Budgets 12 bytes of memory per display pixel.
		return (int)Math.max(
				65_536L,
				Math.min(
						MAX_PIXELS,
						availableBytes / 12L));
	}

	static boolean isGreeting(byte[] bytes) {
		if (bytes == null || bytes.length != 12) return false;
		String value = new String(
				bytes,
				StandardCharsets.US_ASCII);
		return value.matches(
				"RFB 003\\.[0-9]{3}\\n");
	}

	void handshake(PasswordPrompt password)
			throws Exception {
		byte[] greeting = new byte[12];
		input.readFully(greeting);
		if (!isGreeting(greeting)) {
			throw new IOException("This port is not a compatible VNC desktop.");
		}
		int serverVersion = Integer.parseInt(new String(greeting, 8, 3, StandardCharsets.US_ASCII));
		if (serverVersion < 3) {
			throw new IOException("This VNC server uses an unsupported protocol version.");
		}
		// A minor version of 8 or higher is answered as 3.8, 7 as 3.7, and 3 to 6 as 3.3. For
		// example, 3.889 gets 3.8 and 3.005 gets 3.3.
		int version = serverVersion >= 8 ? 8 : (serverVersion >= 7 ? 7 : 3);
		String client = version == 8 ? "RFB 003.008\n" : (version == 7 ? "RFB 003.007\n" : "RFB 003.003\n");
		output.write(client.getBytes(StandardCharsets.US_ASCII));
		output.flush();
		int security;
		if (version == 3) {
			// In 3.3 the server chooses the security type and sends it as a 32-bit value; 0 means
			// refusal, which is handled below.
			security = input.readInt();
		}
		else {
			int count = input.readUnsignedByte();
			if (count == 0) throw new IOException("The VNC server refused this connection.");
			boolean none = false;
			boolean classicPassword = false;
			for (int index = 0; index < count; index++) {
				int candidate = input.readUnsignedByte();
				none |= candidate == 1;
				classicPassword |= candidate == 2;
			}
			// Every offered type is read first to keep the stream aligned. The classic password
			// (2) is then preferred over no sign-in (1) when both are offered.
			security = classicPassword ? 2 : (none ? 1 : 0);
			if (security == 0) throw unsupportedSecurity();
			output.writeByte(security);
			output.flush();
		}
		if (security == 0) {
			throw new IOException("The VNC server refused this connection.");
		}
		if (security != 1 && security != 2) {
			throw unsupportedSecurity();
		}
		if (security == 2) {
			byte[] challenge = new byte[16];
			input.readFully(challenge);
			// The 16-byte challenge is read before prompting, so the prompt runs while the server
			// waits. A null answer aborts.
			char[] typed = password.request();
			if (typed == null) throw new IOException("Remote desktop sign-in cancelled.");
			try {
				output.write(challengeResponse(challenge, typed));
				output.flush();
			}
			finally {
				Arrays.fill(typed, '\0');
				Arrays.fill(challenge, (byte)0);
			}
		}
		// A 32-bit result follows password sign-in in every version, but follows no-password
		// sign-in only from 3.8 on. Any non-zero result is a failure.
		if ((security == 2 || version >= 8) && input.readInt() != 0) {
			throw new IOException("VNC sign-in failed. Check the desktop's VNC password; it can differ from your SSH password.");
		}
		// ClientInit with a non-zero shared flag, so other viewers stay connected.
		output.writeByte(1);
		output.flush();
		int desktopWidth = input.readUnsignedShort();
		int desktopHeight = input.readUnsignedShort();
		byte[] ignoredFormat = new byte[16];
		input.readFully(ignoredFormat);
		// Read as unsigned so a large length cannot turn negative; names of up to 4096 bytes are
		// skipped.
		long nameLength = Integer.toUnsignedLong(input.readInt());
		if (nameLength > 4096) {
			throw new IOException("The VNC desktop returned an invalid name.");
		}
		discard((int)nameLength);
		resize(desktopWidth, desktopHeight);

		// SetPixelFormat: 32 bits per pixel, depth 24, little-endian true colour with 8-bit
		// channels and red, green, blue at shifts 16, 8, 0. Each pixel then arrives as the bytes
		// blue, green, red, padding, which the raw decoder relies on.
		output.writeByte(0);
		output.write(new byte[3]);
		output.writeByte(32);
		output.writeByte(24);
		output.writeByte(0);
		output.writeByte(1);
		output.writeShort(255);
		output.writeShort(255);
		output.writeShort(255);
		output.writeByte(16);
		output.writeByte(8);
		output.writeByte(0);
		output.write(new byte[3]);
		// SetEncodings with four entries in order: copy-rectangle (1), raw (0), the resize
		// pseudo-encoding (-223) and the end-of-update marker (-224), matching the cases in
		// readMessage().
		output.writeByte(2);
		output.writeByte(0);
		output.writeShort(4);
		output.writeInt(1);
		output.writeInt(0);
		output.writeInt(-223);
		output.writeInt(-224);
		output.flush();
		requestUpdate(false);
	}

	private static IOException unsupportedSecurity() {
		return new IOException("This VNC server requires an unsupported sign-in method. Use classic VNC password or no VNC password through SSH. TLS-only or proprietary VNC sign-in needs a compatible gateway or client; use the separate RDP option for RDP servers.");
	}

	static byte[] challengeResponse(byte[] challenge,
			char[] password) throws Exception {
		if (challenge.length != 16) {
			throw new IOException("Invalid VNC password challenge.");
		}
		byte[] key = new byte[8];
		try {
			for (int index = 0;
					index < Math.min(8, password.length);
					index++) {
				if (password[index] > 0xff) {
					throw new IOException("Classic VNC passwords use Latin-1 characters.");
				}
				int reversed = 0;
				int value = password[index];
				for (int bit = 0; bit < 8; bit++) {
					reversed = (reversed << 1) |
							(value & 1);
					value >>= 1;
				}
				key[index] = (byte)reversed;
			}
			Cipher cipher = Cipher.getInstance(
					"DES/ECB/NoPadding");
			cipher.init(
					Cipher.ENCRYPT_MODE,
					new SecretKeySpec(key, "DES"));
			return cipher.doFinal(challenge);
		}
		finally {
			Arrays.fill(key, (byte)0);
		}
	}

	private void resize(int nextWidth, int nextHeight)
			throws IOException {
		// Each side must be 1–8192 and the area, computed in long, must fit the budget. The old
		// image is dropped and the new buffer starts opaque black.
		if (nextWidth < 1 || nextHeight < 1 ||
				nextWidth > 8192 || nextHeight > 8192 ||
				(long)nextWidth * nextHeight >
						pixelLimit) {
			throw new IOException("The VNC display is too large for this phone. Lower the VNC server’s desktop resolution and reconnect.");
		}
		width = nextWidth;
		height = nextHeight;
		pixels = new int[width * height];
		Arrays.fill(pixels, 0xff000000);
		resized = true;
	}

	boolean readMessage() throws IOException {
		int type = input.readUnsignedByte();
		// Type 2 has no payload. Type 3 is clipboard text, skipped after 3 padding bytes and
		// capped at 1 MiB. Both return false, meaning there is no new frame.
		if (type == 2) return false;
		if (type == 3) {
			discard(3);
			long length = Integer.toUnsignedLong(
					input.readInt());
			if (length > 1_048_576) {
				throw new IOException("The VNC clipboard message exceeds the size limit.");
			}
			discard((int)length);
			return false;
		}
		else if (type != 0) {
			throw new IOException("The VNC server sent an unsupported display message.");
		}
		input.readUnsignedByte();
		int rectangles = input.readUnsignedShort();
		// A count of 65535 is let through as open-ended, to be closed by the -224 marker; the
		// check inside the loop still stops at 16,384 real rectangles.
		if (rectangles > 16_384 &&
				rectangles != 0xffff) {
			throw new IOException("The VNC display update exceeds the rectangle limit.");
		}
		long damagedPixels = 0;
		int resizes = 0;

		for (int rectangle = 0;
				rectangle < rectangles;
				rectangle++) {
			int x = input.readUnsignedShort();
			int y = input.readUnsignedShort();
			int rectangleWidth = input.readUnsignedShort();
			int rectangleHeight = input.readUnsignedShort();
			int encoding = input.readInt();
			// The marker is checked before the count limit, so it ends the update at any index.
			if (encoding == -224) break;
			if (rectangle >= 16_384) {
				throw new IOException("The VNC display update exceeds the rectangle limit.");
			}
			if (encoding == -223) {
				// A resize must sit at the origin and an update may hold at most four; the
				// rectangle's size becomes the new desktop size.
				if (x != 0 || y != 0 || ++resizes > 4) {
					throw new IOException("Invalid VNC display resize.");
				}
				resize(rectangleWidth, rectangleHeight);
				continue;
			}
			checkRectangle(x, y, rectangleWidth,
					rectangleHeight);
			damagedPixels += (long)rectangleWidth *
					rectangleHeight;
			// 67,108,864 is 8192 × 8192 pixels in total per update.
			if (damagedPixels > 67_108_864L) {
				throw new IOException("The VNC display update exceeds the size limit.");
			}
			if (encoding == 0) {
				// Rows are read one at a time as width × 4 bytes, with bytes 2, 1 and 0 giving
				// red, green and blue and alpha forced to 255. For example, bytes 10 20 30 00 give
				// 0xff1e140a.
				byte[] line = new byte[rectangleWidth * 4];
				for (int row = 0; row < rectangleHeight;
						row++) {
					input.readFully(line);
					int offset = (y + row) * width + x;
					for (int column = 0;
							column < rectangleWidth;
							column++, offset++) {
						int source = column * 4;
						pixels[offset] =
								0xff000000 |
								((line[source + 2] &
										0xff) << 16) |
								((line[source + 1] &
										0xff) << 8) |
								(line[source] & 0xff);
					}
				}
			}
			else if (encoding == 1) {
				int sourceX = input.readUnsignedShort();
				int sourceY = input.readUnsignedShort();
				checkRectangle(
						sourceX,
						sourceY,
						rectangleWidth,
						rectangleHeight);
				for (int row = 0; row < rectangleHeight;
						row++) {
					// When the destination lies below the source, rows are copied bottom-up. With
					// source y 0, destination y 10 and height 20, a top-down copy would overwrite
					// row 10 before reading it. arraycopy handles overlap within a single row.
					int sourceRow = y > sourceY
							? rectangleHeight - 1 - row
							: row;
					System.arraycopy(
							pixels,
							(sourceY + sourceRow) * width +
									sourceX,
							pixels,
							(y + sourceRow) * width + x,
							rectangleWidth);
				}
			}
			else {
				throw new IOException("The VNC server ignored the supported display formats. Enable raw VNC encoding on the server.");
			}
		}
		// The same array is handed over on every update until a resize replaces it.
		sink.frame(width, height, pixels);
		return true;
	}

	private void checkRectangle(int x, int y, int rectangleWidth,
	                            int rectangleHeight)
			throws IOException {
		// A rectangle may end exactly at the display edge; zero-sized rectangles are rejected.
		if (rectangleWidth == 0 ||
				rectangleHeight == 0 ||
				x > width || y > height ||
				(long)x + rectangleWidth > width ||
				(long)y + rectangleHeight > height) {
			throw new IOException("The VNC server sent a rectangle outside its display.");
		}
	}

	/**
	 * Skips byteCount bytes through a buffer of at most 4096 bytes; a count of 0 reads nothing.
	 */
	private void discard(int byteCount) throws IOException {
		byte[] chunk = new byte[Math.min(
				byteCount,
				4096)];
		while (byteCount > 0) {
			int read = Math.min(
					byteCount,
					chunk.length);
			input.readFully(chunk, 0, read);
			byteCount -= read;
		}
	}

	synchronized void requestUpdate(boolean incremental)
			throws IOException {
		output.writeByte(3);
		// The request always covers the whole desktop from the origin.
		output.writeByte(incremental && !resized ? 1 : 0);
		output.writeShort(0);
		output.writeShort(0);
		output.writeShort(width);
		output.writeShort(height);
		output.flush();
		resized = false;
	}

	synchronized void pointer(int buttons, int x, int y)
			throws IOException {
		// Coordinates are clamped into the display and remembered for releaseInputs(). On a
		// 1920-wide desktop, x = -5 becomes 0 and x = 5000 becomes 1919.
		lastPointerX = Math.max(
				0,
				Math.min(width - 1, x));
		lastPointerY = Math.max(
				0,
				Math.min(height - 1, y));
		output.writeByte(5);
		output.writeByte(buttons & 255);
		output.writeShort(lastPointerX);
		output.writeShort(lastPointerY);
		output.flush();
	}

	synchronized void key(boolean down, int keysym)
			throws IOException {
		if (keysym < 0) {
			throw new IOException("Invalid remote key.");
		}
		if (down) {
			// Caps the number of keys tracked as held down.
			if (heldKeys.size() >= 256 && !heldKeys.contains(keysym)) {
				throw new IOException("Too many remote keys are held down.");
			}
			heldKeys.add(keysym);
		}
		output.writeByte(4);
		output.writeByte(down ? 1 : 0);
		output.writeShort(0);
		output.writeInt(keysym);
		output.flush();
		// The key is removed only after the write succeeds, so a failed release leaves it recorded
		// as held.
		if (!down) heldKeys.remove(keysym);
	}

	/**
	 * Releases held keys newest first, then sends no buttons at the last pointer position, if a
	 * pointer event was sent.
	 */
	synchronized void releaseInputs() throws IOException {
		// The set is copied first because each key(false, …) call removes entries from heldKeys.
		Integer[] keys = heldKeys.toArray(new Integer[0]);
		for (int index = keys.length - 1; index >= 0; index--) {
			key(false, keys[index]);
		}
		if (lastPointerX >= 0) pointer(0, lastPointerX, lastPointerY);
	}

	/**
	 * Returns 0 when a character has no keysym. Latin-1 code points are their own keysyms and
	 * others are ORed with 0x01000000: 'é' (0xE9) stays 0xE9 and '€' (0x20AC) becomes 0x010020AC.
	 */
	static int unicodeKeysym(int code) {
		if (code == '\n' || code == '\r') return 0xff0d;
		if (code == '\t') return 0xff09;
		if (code < 0x20 || code == 0x7f ||
				(code >= 0xd800 && code <= 0xdfff) ||
				!Character.isValidCodePoint(code)) {
			return 0;
		}
		return code <= 0xff ? code : 0x01000000 | code;
	}
}
