package jackpal.androidterm;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Stand-in for the settings screen of the terminal emulator app (not part of the app): one setting,
 * the shell command that Term starts.
 */
public class TermPreferences extends PreferenceActivity {

	public static final String KEY_SHELL = "shell";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		EditTextPreference shell = new EditTextPreference(this);
		shell.setKey(KEY_SHELL);
		shell.setTitle("Shell");
		shell.setDefaultValue("sh");
		screen.addPreference(shell);
		setPreferenceScreen(screen);
	}
}
