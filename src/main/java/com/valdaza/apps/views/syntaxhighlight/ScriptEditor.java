/*
 * Colours the text by regex once typing pauses: each change cancels the pending pass and posts a
 * new one, and a pass removes the old colour spans, then colours keywords, strings and comments in
 * that order.
 */
package com.valdaza.apps.views.syntaxhighlight;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An editor for shell scripts: monospace text whose keywords, strings and comments are coloured a
 * moment after each change (the update delay, in milliseconds).
 */
public class ScriptEditor extends EditText {

	/**
	 * Word boundaries leave keywords inside longer words plain, so "done" is coloured but "undone"
	 * is not.
	 */
	private static final Pattern KEYWORDS = Pattern.compile("\\b(if|then|else|elif|fi|for|while|until|do|done|case|esac|in|function|return|exit|export|local)\\b");
	private static final Pattern STRINGS = Pattern.compile("\"[^\"\\n]*\"|'[^'\\n]*'");
	/**
	 * A # starts a comment at the very start of the text or after a whitespace character, which is
	 * coloured with it; the match ends at the line break. In "echo $#" the # follows $ and stays
	 * plain.
	 */
	private static final Pattern COMMENTS = Pattern.compile("(^|\\s)#.*");

	private final Handler mHandler = new Handler();
	private int mUpdateDelay = 500;

	private final Runnable mUpdater = new Runnable() {
		@Override
		public void run() {
			highlight(getText());
		}
	};

	public ScriptEditor(Context context) {
		this(context, null);
	}

	public ScriptEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.MONOSPACE);
		setHorizontallyScrolling(true);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				mHandler.removeCallbacks(mUpdater);
				// Restarting the delay on every change means a pass runs only after mUpdateDelay
				// ms without edits; a new delay applies from the next change.
				mHandler.postDelayed(mUpdater, mUpdateDelay);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	public void setUpdateDelay(int ms) {
		mUpdateDelay = ms;
	}

	private static void highlight(Editable e) {
		// Removes every ForegroundColorSpan, including any not set here, so edited text does not
		// keep stale colours.
		for (ForegroundColorSpan span : e.getSpans(0, e.length(), ForegroundColorSpan.class))
			e.removeSpan(span);
		color(e, KEYWORDS, 0xFF0096FF);
		color(e, STRINGS, 0xFF4CAF50);
		color(e, COMMENTS, 0xFF9E9E9E);
	}

	private static void color(Editable e, Pattern pattern, int color) {
		for (Matcher m = pattern.matcher(e); m.find(); )
			e.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
