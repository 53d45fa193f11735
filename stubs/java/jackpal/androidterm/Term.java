/*
 * Stand-in for the terminal emulator app the toolbox starts (not served here; not part of the app):
 * a small working terminal. It keeps one shell running (the "shell" preference of
 * TermPreferences, "sh" by default); a typed command is sent to it and its output is shown.
 */
package jackpal.androidterm;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Term extends Activity {

	private Process mShell;
	private TextView mOutput;
	private ScrollView mScroll;
	private EditText mCommand;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOutput = new TextView(this);
		mOutput.setTypeface(Typeface.MONOSPACE);
		mScroll = new ScrollView(this);
		mScroll.addView(mOutput);
		mCommand = new EditText(this);
		mCommand.setHint("Command");
		mCommand.setSingleLine(true);
		mCommand.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_ENTER) return false;
				if (event.getAction() == KeyEvent.ACTION_UP) send();
				return true;
			}
		});
		Button run = new Button(this);
		run.setText("Run");
		run.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		LinearLayout input = new LinearLayout(this);
		input.addView(mCommand, new LinearLayout.LayoutParams(0, -2, 1));
		input.addView(run);
		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		main.addView(mScroll, new LinearLayout.LayoutParams(-1, 0, 1));
		main.addView(input);
		setContentView(main);
		String shell = PreferenceManager.getDefaultSharedPreferences(this).getString(TermPreferences.KEY_SHELL, "sh");
		try {
			mShell = new ProcessBuilder(shell.trim().split("\\s+")).redirectErrorStream(true).start();
			read(mShell.getInputStream());
		} catch (IOException e) {
			mOutput.append(e.getMessage() + "\n");
		}
	}

	private void read(final InputStream in) {
		new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					for (int n; (n = in.read(buffer)) > 0; ) {
						final String text = new String(buffer, 0, n);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mOutput.append(text);
								mScroll.fullScroll(View.FOCUS_DOWN);
							}
						});
					}
				} catch (IOException e) {
					// the shell ended
				}
			}
		}.start();
	}

	private void send() {
		String command = mCommand.getText().toString();
		mCommand.setText("");
		mOutput.append("$ " + command + "\n");
		try {
			OutputStream out = mShell.getOutputStream();
			out.write((command + "\n").getBytes());
			out.flush();
		} catch (Exception e) {
			mOutput.append(e.getMessage() + "\n");
		}
	}

	@Override
	public void onDestroy() {
		if (mShell != null) mShell.destroy();
		super.onDestroy();
	}
}
