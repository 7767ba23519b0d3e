/*
 * Shared palette and drawable builders for a dark green native UI. Colors are packed ARGB ints, dp
 * turns density-independent units into pixels, and surface, input and button compose rounded,
 * outlined backgrounds from them.
 */
package app.tellalix;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

final class NativeStyle {
  static final int PANEL = Color.rgb(24, 33, 28);
  static final int FIELD = Color.rgb(32, 43, 36);
  static final int LINE = Color.rgb(90, 110, 95);
  static final int TEXT = Color.rgb(239, 243, 233);
  static final int MUTED = Color.rgb(161, 175, 164);
  static final int ACCENT = Color.rgb(198, 236, 194);
  static final int INK = Color.rgb(19, 39, 24);

  static int dp(Context context, int value) {
    // Rounds to the nearest pixel; at density 2.75, dp(context, 16) is 44.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  static GradientDrawable surface(Context context, int color, int radius) {
    GradientDrawable out = new GradientDrawable();
    out.setColor(color);
    out.setCornerRadius(dp(context, radius));
    // Every surface gets a 1 dp outline in LINE.
    out.setStroke(dp(context, 1), LINE);
    return out;
  }

  static StateListDrawable input(Context context) {
    StateListDrawable out = new StateListDrawable();
    GradientDrawable focused = surface(context, FIELD, 12);
    focused.setStroke(dp(context, 2), ACCENT);
    // StateListDrawable uses the first matching state, so the focused entry must precede the empty
    // set, which matches any state.
    out.addState(new int[] {android.R.attr.state_focused}, focused);
    out.addState(new int[] {}, surface(context, FIELD, 12));
    return out;
  }

  static void button(Button button, boolean primary) {
    Context context = button.getContext();
    button.setAllCaps(false);
    button.setTextSize(14);
    // Sets both the TextView and the View minimum height to 48 dp.
    button.setMinHeight(dp(context, 48));
    button.setMinimumHeight(dp(context, 48));
    button.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
    // A negative attribute means the state is absent, so a disabled button matches first and shows
    // MUTED.
    button.setTextColor(new ColorStateList(
        new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
        new int[] {MUTED, primary ? INK : TEXT}));
    // Clearing the tint keeps the ripple's own colors from being tinted.
    button.setBackgroundTintList(null);
    // Alpha 51 of 255 is about 20% opacity. With a null mask the ripple is bounded by the content
    // drawable.
    button.setBackground(new RippleDrawable(
        ColorStateList.valueOf(Color.argb(51, 80, 111, 80)),
        surface(context, primary ? ACCENT : FIELD, 14),
        null));
  }
}
