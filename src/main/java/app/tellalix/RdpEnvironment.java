/*
 * Creates the app's private storage directories for RDP and points HOME, XDG_CONFIG_HOME,
 * XDG_CACHE_HOME and TMPDIR at them. Os.setenv changes the environment of the whole process, and
 * the method is synchronized so concurrent callers do not interleave directory creation and
 * variable updates.
 */
package app.tellalix;

import android.content.Context;
import android.system.Os;

import java.io.File;

final class RdpEnvironment {
    static synchronized void prepare(Context context) throws Exception {
        File root = context.getDir("rdp", Context.MODE_PRIVATE);
        File cache = new File(context.getCacheDir(), "rdp");
        File config = new File(root, "config");
        for (File directory : new File[] {root, cache, config}) {
            // Fails only when the path is not already a directory and mkdirs cannot create it.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new Exception("RDP cannot open its private storage. Free some phone storage and reopen the viewer.");
            }
            // An existing directory that cannot be written is rejected too.
            if (!directory.canWrite()) {
                throw new Exception("RDP cannot open its private storage. Free some phone storage and reopen the viewer.");
            }
        }
        Os.setenv("HOME", root.getAbsolutePath(), true);
        Os.setenv("XDG_CONFIG_HOME", config.getAbsolutePath(), true);
        Os.setenv("XDG_CACHE_HOME", cache.getAbsolutePath(), true);
        // Temporary files share the cache directory.
        Os.setenv("TMPDIR", cache.getAbsolutePath(), true);
    }
}
