package app.tellalix;

import android.app.Activity;

/** Placeholder until the RDP screen lands (issue 6). */
public final class RdpActivity extends Activity {
}
