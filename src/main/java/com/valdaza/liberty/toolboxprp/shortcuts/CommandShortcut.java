/*
 * Builds a dialog for making a home-screen shortcut that runs shell commands. The user enters
 * commands and a label, ticks whether to run as root, and picks an icon from a spinner. A presets
 * list opened through showDialog fills both fields and moves the spinner to a matching icon.
 * Confirming packs the commands and root flag into an intent for ExecuteShortcut, then broadcasts
 * a launcher install-shortcut request carrying the label and the chosen icon's bitmap.
 */
package com.valdaza.liberty.toolboxprp.shortcuts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.liberty.toolboxprp.R;

import java.util.ArrayList;

public class CommandShortcut extends Activity
{
	private static final int DIALOG_PRESETS = 0;
	
	private static final int SDK_INT = android.os.Build.VERSION.SDK_INT;
	/**
	 * Honeycomb and later get the Holo dialog theme and white spinner text; older releases get the
	 * plain dialog theme and black text, so labels contrast with each theme's background.
	 */
	private static final boolean HAS_HOLO_THEME = SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	private static final int TEXT_COLOR = HAS_HOLO_THEME ? Color.WHITE : Color.BLACK;
	private static final int THEME = HAS_HOLO_THEME ? android.R.style.Theme_Holo_Dialog_NoActionBar : android.R.style.Theme_Dialog;
	
	/**
	 * Parallel to SCRIPT_PRESET_COMMANDS: choosing index i shows this label and fills the command
	 * at the same index, so both arrays must keep the same order and length.
	 */
	private static final String[] SCRIPT_PRESET_NAMES = {
		"Reboot",
		"Hot Reboot",
		"Reboot Recovery",
		"Reboot Bootloader",
		"Shutdown",
		"Mount system r/w",
		"Mount system ro"
	};
	
	private static final String[] SCRIPT_PRESET_COMMANDS = {
		"reboot",
		"busybox killall system_server",
		"reboot recovery",
		"reboot bootloader",
		"reboot -p",
		"busybox mount -o remount,rw /system",
		"busybox mount -o remount,ro /system"
	};
	
	/**
	 * Adapter pairs each drawable with the ICON_NAMES entry at the same index, so ICON_NAMES needs
	 * at least as many entries; each drawable is later cast to BitmapDrawable.
	 */
	private static final int[] DEFAULT_ICONS = {R.drawable.appicon, R.drawable.ic_launcher_terminal, R.drawable.sym_def_app_icon, R.drawable.ic_launcher_rebooter, R.drawable.ic_launcher_scripter, R.drawable.fb_system, R.drawable.fb_script, R.drawable.fb_file, R.drawable.ic_launcher_cpu_control};
	
	private static final String[] ICON_NAMES = {"ROM Toolbox Icon", "Terminal", "Default Icon", "Reboot Icon", "Script File 1", "Script File 2", "Script File 3", "Script File 4", "CPU Control"};
	
	private EditText mShortcutName;
	private EditText mShortcutCmds;
	private Spinner mSpinner;
	private Dialog mShortcutDialog;
	
	private Typeface subFont;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so it reaches the activity's window; the visible UI is the
		// separate dialog built below.
		setTheme(THEME);
		super.onCreate(savedInstanceState);
		final Dialog shortcutDialog = new Dialog(this, R.style.Theme_Dialog_ICS);
		mShortcutDialog = shortcutDialog;
		shortcutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		shortcutDialog.setContentView(R.layout.command_shortcut);
		Typeface mainFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		subFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		TextView tv = (TextView) shortcutDialog.findViewById(R.id.shortcutCommandsTitle);
		tv.setTypeface(mainFont);
		tv = (TextView) shortcutDialog.findViewById(R.id.shortcutNameTitle);
		tv.setTypeface(mainFont);
		tv = (TextView) shortcutDialog.findViewById(R.id.iconTitle);
		tv.setTypeface(mainFont);
		CheckBox cb = (CheckBox) shortcutDialog.findViewById(R.id.suCheckbox);
		cb.setTypeface(subFont);
		ImageView iv = (ImageView) shortcutDialog.findViewById(R.id.dialog_icon);
		iv.setImageResource(R.drawable.appicon);
		tv = (TextView) shortcutDialog.findViewById(R.id.title);
		tv.setTypeface(mainFont);
		tv.setText(getString(R.string.title_command_shortcut));
		mShortcutName = (EditText) shortcutDialog.findViewById(R.id.shortcutName);
		mShortcutCmds = (EditText) shortcutDialog.findViewById(R.id.shortcutCommands);
		mShortcutName.setTypeface(subFont);
		mShortcutCmds.setTypeface(subFont);
		
		(shortcutDialog.findViewById(R.id.btnPresets)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View p1)
			{
				showDialog(DIALOG_PRESETS);
			}
		});
		mSpinner = (Spinner) shortcutDialog.findViewById(R.id.imageSpinner);
		// Resource id 0 is never inflated because the adapter overrides both getView and
		// getDropDownView.
		final Adapter adapter = new Adapter(this, 0);
		mSpinner.setAdapter(adapter);
		iv = (ImageView) shortcutDialog.findViewById(R.id.icon);
		// Previews the icon for the spinner's starting selection; the listener below keeps the
		// preview in step with later picks.
		iv.setImageDrawable(adapter.getSelectedDrawable(mSpinner.getSelectedItemPosition()));
		final ImageView fIv = iv;
		mSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> view, View v, int pos, long arg3)
			{
				fIv.setImageDrawable(adapter.getSelectedDrawable(pos)); 
			}

			@Override
			public void onNothingSelected(AdapterView<?> p1)
			{  }
		});
		
		OnClickListener listener = new OnClickListener()
		{
		    @Override
		    public void onClick(View view)
		    {
		        // Only btn02 creates the shortcut; btn01, and btn02 after a successful broadcast,
		        // fall through to close the dialog and finish.
		        if (view.getId() == R.id.btn02)
				{
					String commands = mShortcutCmds.getText().toString();
					if (commands.isEmpty())
					{
						// keep the dialog open so the user can enter a command
						Toast.makeText(getApplicationContext(), "Please enter some command", Toast.LENGTH_LONG).show();
						return;
					}
					String name = mShortcutName.getText().toString();
					boolean su = ((CheckBox) shortcutDialog.findViewById(R.id.suCheckbox)).isChecked();

					// The launcher fires this intent when the shortcut is tapped: ExecuteShortcut
					// opens in a new task, clearing any copy above it, with the command text under
					// "commands" and the root flag under "su".
					Intent shortcutIntent = new Intent();
					shortcutIntent.setClass(CommandShortcut.this, ExecuteShortcut.class);
					shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					shortcutIntent.putExtra("commands", commands);
					shortcutIntent.putExtra("su", su);

					Intent addIntent = new Intent();
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

					// Reads the spinner's current position, which a preset may have changed; the
					// cast fails if that drawable is not a bitmap.
					Bitmap bmp = ((BitmapDrawable) adapter.getSelectedDrawable(mSpinner.getSelectedItemPosition())).getBitmap();
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);

					// Asks the home launcher to add the shortcut; the name may be empty, because
					// only the command text is checked.
					addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					sendBroadcast(addIntent); 
				}
				// Dismissed before finish so the dialog window does not outlive its activity.
				shortcutDialog.dismiss();
				finish();
		    }
		};
		
		Button[] btns = {(Button) shortcutDialog.findViewById(R.id.btn01), (Button) shortcutDialog.findViewById(R.id.btn02)};
		for (Button btn : btns)
		{
		    btn.setOnClickListener(listener);
		    btn.setTypeface(subFont);
		}
		
		shortcutDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg_ics);
		shortcutDialog.show();
	}
	
	@Override
	protected void onDestroy()
	{
		// Covers the activity being destroyed while the dialog is still up, which would otherwise
		// leak its window.
		if (mShortcutDialog != null && mShortcutDialog.isShowing())
		{
			mShortcutDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// showDialog caches dialogs by id; this builds the presets list the first time, or after
		// removeDialog has dropped it.
		switch (id)
		{
			case DIALOG_PRESETS:
				return new EasyDialog.Builder(this)
				.setCancelable(true)
				.setTitle(getString(R.string.dt_presets))
				.setMessage("")
				.setItems(SCRIPT_PRESET_NAMES, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface p1, int position)
					{
						// Removing rather than just closing makes the next showDialog rebuild the
						// list instead of reusing this instance.
						removeDialog(id);
						// The tapped position indexes both preset arrays, so position 5 sets the
						// read-write remount command and its label.
						mShortcutCmds.setText(SCRIPT_PRESET_COMMANDS[position]);
						mShortcutName.setText(SCRIPT_PRESET_NAMES[position]);
						// Reboot and shutdown presets (0–4) select the reboot icon (position 3); the
						// mount presets (5–6) select the system file icon (position 5).
						switch (position)
						{
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							mSpinner.setSelection(3);
							break;
							
							case 5:
							case 6:
							mSpinner.setSelection(5);
							break;
						}
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface p1) {
						// Also removed when cancelled, so no stale dialog stays cached under this
						// id.
						removeDialog(id);
					}
				})
				.create();
			default:
				return null;
		}
	}
	
	/**
	 * Holds the two views of one drop-down row, so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder
    {
        ImageView mIcon;
        TextView mIconName;
        
        public void setIcon(Drawable drawable)
        {
            mIcon.setImageDrawable(drawable);
        }
        
        public void setIconName(String name)
        {
            mIconName.setText(name);
            mIconName.setTextColor(TEXT_COLOR);
            mIconName.setTypeface(subFont);
        }
    }
	
	/**
	 * Spinner source with its own icon and label lists; positions map directly to the
	 * DEFAULT_ICONS order, so position 3 is the reboot icon.
	 */
	private class Adapter extends ArrayAdapter<Object >
	{
	    private LayoutInflater mInflater;
	    private final ArrayList<String> descriptions = new ArrayList<String>();
	    private final ArrayList<Drawable> icons = new ArrayList<Drawable>();
	    
	    public Adapter(Context context, int textViewResourceId)
		{
	        super(context, textViewResourceId);
	        mInflater = LayoutInflater.from(context);
	        for (int i = 0; i < DEFAULT_ICONS.length; i++)
	        {
	            icons.add(context.getResources().getDrawable(DEFAULT_ICONS[i]));
	            descriptions.add(ICON_NAMES[i]);
	        }
	    }
	    
	    @Override
	    public int getCount()
		{
	        return descriptions.size();
	    }
	    
	    @Override
	    public Object getItem(int position)
		{
	        return position;
	    }
	    
	    @Override
	    public long getItemId(int position)
		{
	        return position;
	    }
	    
	    /**
	     * Out-of-range positions throw from the list, including the -1 a spinner reports when
	     * nothing is selected.
	     */
	    protected Drawable getSelectedDrawable(int position)
		{
	        return icons.get(position);
	    }
	    
	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
	        ViewHolder viewHolder;
	        // A null convertView means a new row is inflated and its holder stored in the tag;
	        // otherwise the tag holds the holder stored earlier.
	        if (convertView == null)
			{
	            convertView = mInflater.inflate(R.layout.spin_row, null);
				viewHolder = new ViewHolder();
				viewHolder.mIconName = (TextView) convertView.findViewById(R.id.iconName);
				viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        viewHolder.setIcon(icons.get(position));
	        viewHolder.setIconName(descriptions.get(position));
			return convertView;
	    }
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent)
		{
	        // The closed spinner shows only the label, in a new TextView on every call, ignoring
	        // convertView.
	        TextView text = new TextView(getApplicationContext());
	        text.setText(descriptions.get(position));
	        text.setTextColor(TEXT_COLOR);
			return text;
	    }
		
	}
	
}
