/*
 * Builds a dark, full-screen Android form in code: a root column padded by the window insets, a
 * header holding a back button, and a scrolling content column that opens with a title and a
 * subtitle. Callers add cards with card() and put fields and buttons into them. Each view created
 * through field() or button() is recorded in controls, so busy() can switch them all on or off
 * together. The static text() and number() helpers read trimmed field values, and number() turns
 * any parse failure into a message built from the caller's label.
 */
package app.tellalix;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class RemoteForm {
	final Activity activity;
	final LinearLayout root;
	final LinearLayout content;
	/**
	 * Holds only views made by field() or button(), so views added any other way are left alone by
	 * busy().
	 */
	final List<View> controls = new ArrayList<View>();

	RemoteForm(Activity activity, String titleText, String subtitleText,
	           Runnable onBack) {
		this.activity = activity;
		root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.rgb(16, 23, 20));
		// Turns the window insets into padding so nothing is drawn under the bars or the cutout.
		// From Android 11 the keyboard (ime) inset is included, which shrinks the scroll area
		// above the keyboard. The insets are returned unconsumed.
		root.setOnApplyWindowInsetsListener((view, inset) -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				Insets safe = inset.getInsets(
						WindowInsets.Type.systemBars() |
								WindowInsets.Type.displayCutout() |
								WindowInsets.Type.ime());
				view.setPadding(
						safe.left,
						safe.top,
						safe.right,
						safe.bottom);
			}
			else {
				view.setPadding(
						inset.getSystemWindowInsetLeft(),
						inset.getSystemWindowInsetTop(),
						inset.getSystemWindowInsetRight(),
						inset.getSystemWindowInsetBottom());
			}
			return inset;
		});
		LinearLayout header = new LinearLayout(activity);
		header.setPadding(dp(20), dp(8), dp(20), dp(8));
		root.addView(header);
		button(header, "‹  Back", onBack, false);
		// The back button stays enabled while the form is busy.
		controls.clear();
		ScrollView scroll = new ScrollView(activity);
		scroll.setFillViewport(true);
		// A height of 0 with weight 1 gives the scroll view all the height the header leaves, and
		// setFillViewport stretches short content to that height.
		root.addView(
				scroll,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						0,
						1));
		content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(20), 0, dp(20), dp(24));
		scroll.addView(content);
		label(content, titleText, 28);
		label(content, subtitleText, 15);
	}

	int dp(int value) {
		return NativeStyle.dp(activity, value);
	}

	/**
	 * Sizes 18 and above get the main text colour and smaller sizes the muted one, so the 28 title
	 * and 18 card titles stand out while the 15 subtitle and 13 field labels recede.
	 */
	TextView label(LinearLayout parent, String value, int size) {
		TextView view = new TextView(activity);
		view.setText(value);
		view.setTextSize(size);
		view.setTextColor(
				size >= 18 ? NativeStyle.TEXT : NativeStyle.MUTED);
		view.setPadding(0, dp(12), 0, dp(8));
		view.setLineSpacing(dp(3), 1.0f);
		parent.addView(view);
		return view;
	}

	LinearLayout card(String title) {
		LinearLayout card = new LinearLayout(activity);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setPadding(dp(16), dp(4), dp(16), dp(16));
		card.setBackground(NativeStyle.surface(
				activity,
				NativeStyle.PANEL,
				20));
		LinearLayout.LayoutParams parameters =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		parameters.topMargin = dp(16);
		content.addView(card, parameters);
		label(card, title, 18);
		return card;
	}

	EditText field(LinearLayout parent, String title,
	               String value, boolean numeric, boolean secret) {
		TextView labelView = label(parent, title, 13);
		EditText field = new EditText(activity);
		// setLabelFor links the label by view id, so the field needs a generated id before the
		// link is made.
		field.setId(View.generateViewId());
		labelView.setLabelFor(field.getId());
		field.setSingleLine(true);
		field.setTextSize(16);
		field.setTextColor(NativeStyle.TEXT);
		field.setHintTextColor(NativeStyle.MUTED);
		field.setText(value);
		field.setMinHeight(dp(52));
		field.setPadding(dp(12), dp(12), dp(12), dp(12));
		field.setBackground(NativeStyle.input(activity));
		// numeric takes precedence over secret, so a field passed both gets the number keyboard
		// with its digits visible; plain text fields have suggestions turned off.
		field.setInputType(numeric
				? InputType.TYPE_CLASS_NUMBER
				: secret
						? InputType.TYPE_CLASS_TEXT |
								InputType.TYPE_TEXT_VARIATION_PASSWORD
						: InputType.TYPE_CLASS_TEXT |
								InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// With autofill off and state saving disabled, the field shows only the value argument and
		// not stored or restored text after the activity is recreated.
		field.setImportantForAutofill(
				View.IMPORTANT_FOR_AUTOFILL_NO);
		field.setSaveEnabled(false);
		parent.addView(
				field,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		controls.add(field);
		return field;
	}

	Button button(LinearLayout parent, String text,
	              Runnable action, boolean primary) {
		Button button = new Button(activity);
		button.setText(text);
		NativeStyle.button(button, primary);
		button.setOnClickListener(view -> action.run());
		LinearLayout.LayoutParams parameters =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		parameters.topMargin = dp(10);
		parent.addView(button, parameters);
		controls.add(button);
		return button;
	}

	/**
	 * The flag is not counted: one call with false re-enables everything, however many calls with
	 * true came before it.
	 */
	void busy(boolean value) {
		for (View control : controls) control.setEnabled(!value);
	}

	static String text(EditText field) {
		return field.getText().toString().trim();
	}

	/**
	 * Any failure, whether empty, non-digit or out of int range, becomes "Enter a valid port."
	 * when label is "port". Spaces are trimmed first, so " 22 " gives 22.
	 */
	static int number(EditText field, String label) throws Exception {
		try {
			return Integer.parseInt(text(field));
		}
		catch (Exception e) {
			throw new Exception("Enter a valid " + label + ".");
		}
	}
}
