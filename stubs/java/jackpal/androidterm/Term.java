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

import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

/**
 * Stand-in for the terminal emulator app the toolbox starts (not part of the app): a small working
 * terminal. A typed command runs in the shell of the "shell" preference of TermPreferences ("sh" by
 * default), through the app's own Shell, in the folder the last command left; its output is shown.
 */
public class Term extends Activity {

	private static final String CWD = "\u0001cwd=";

	private Shell mShell;
	private String mCwd = "/";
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
		mShell = new Shell(PreferenceManager.getDefaultSharedPreferences(this).getString(TermPreferences.KEY_SHELL, "sh"));
	}

	private void send() {
		final String command = mCommand.getText().toString();
		mCommand.setText("");
		mOutput.append("$ " + command + "\n");
		new Thread() {
			@Override
			public void run() {
				CommandResult result = mShell.run("cd '" + mCwd + "' 2>/dev/null", command, "echo \"" + CWD + "$PWD\"");
				String out = result.stdout == null ? "" : result.stdout;
				int cwd = out.lastIndexOf(CWD);
				if (cwd >= 0) {
					mCwd = out.substring(cwd + CWD.length());
					out = out.substring(0, cwd);
				}
				final String text = out + (result.stderr == null ? "" : result.stderr);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mOutput.append(text.endsWith("\n") || text.length() == 0 ? text : text + "\n");
						mScroll.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
		}.start();
	}
}
