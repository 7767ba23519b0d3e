/*
 * Java side of a native RDP client. create allocates a native handle, and run executes one
 * blocking session on it, then destroys the handle. While the session runs, native code calls
 * onFrame, onCertificate and onConnected, which forward to the Listener. Input and cancel hold the
 * same lock as the teardown, so they never pass a handle after destroy has run, because handle is
 * zeroed in the same block. Each instance runs at most once.
 */
package app.tellalix;

import java.util.Arrays;

final class RdpBridge {
  interface Listener {
    void frame(int width, int height, int[] argbPixels);

    boolean certificate(byte[] der);

    void connected();
  }

  /**
   * Zero means there is no native handle, either before creation succeeded or after destroy.
   */
  private long handle;
  private boolean started, cancelled;
  private final Listener listener;

  RdpBridge(Listener listener) {
    this.listener = listener;
    handle = create();
    if (handle == 0)
      throw new IllegalStateException("RDP initialization failed. Close the viewer and reopen "
          + "it. If this continues, restart Pocket Work.");
  }

  /** Blocks and must not be called on the Android main thread. */
  int run(int port, String target, String user, String domain, char[] password, int width,
      int height) {
    long currentHandle;
    synchronized (this) {
      if (started) throw new IllegalStateException("RDP session already started");
      started = true;
      // The handle is copied under the lock, and execute runs outside it so cancel and input calls
      // can still acquire the lock during the session.
      currentHandle = handle;
      // A cancel before run frees the handle without executing, wipes the password and returns 0.
      if (cancelled) {
        destroy(currentHandle);
        handle = 0;
        Arrays.fill(password, '\0');
        return 0;
      }
    }
    final int result;
    try {
      result = execute(currentHandle, port, target, user, domain, password, width, height);
    } finally {
      // The password array is zeroed whether execute returns or throws.
      Arrays.fill(password, '\0');
      synchronized (this) {
        destroy(currentHandle);
        handle = 0;
      }
    }
    return result;
  }

  synchronized void pointer(int buttons, int x, int y) {
    // Kind 0 carries the button state and the coordinates.
    if (!cancelled && handle != 0) input(handle, 0, buttons, x, y);
  }

  synchronized void key(boolean down, int androidKeyCode) {
    if (!cancelled && handle != 0) input(handle, 1, down ? 1 : 0, androidKeyCode, 0);
  }

  synchronized void unicode(boolean release, char value) {
    if (!cancelled && handle != 0) input(handle, 2, release ? 1 : 0, value, 0);
  }

  synchronized void cancel() {
    cancelled = true;
    // Called while run may be blocked in execute, on the same handle.
    if (handle != 0) cancelNative(handle);
  }

  // JNI callbacks.
  private void onFrame(int width, int height, int[] pixels) {
    listener.frame(width, height, pixels);
  }

  private boolean onCertificate(byte[] der) {
    // The listener's answer is returned to the native caller.
    return listener.certificate(der);
  }

  private void onConnected() {
    listener.connected();
  }

  private native long create();

  private native int execute(long handle, int port, String target, String user, String domain,
      char[] password, int width, int height);

  private native void input(long handle, int kind, int p1, int p2, int p3);

  private native void cancelNative(long handle);

  private native void destroy(long handle);

  static {
    // Loads the native library when the class is initialised, before any native method can be
    // called.
    System.loadLibrary("pocketrdp");
  }
}
