package com.valdaza.apps.ad.blocker.pin;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.jrummyapps.adblocker.R;

/**
 * Asks for the ad blocker's PIN. Extra "mode": 1 sets a new PIN, 2 changes it (the current PIN
 * first, then the new one), 3 checks the PIN saved under "pin". Returns RESULT_OK, with the new
 * PIN as the CharSequence extra "pin" in modes 1 and 2, or RESULT_CANCELED.
 */
public class PinActivity extends SherlockActivity implements View.OnClickListener {

	private int mMode;
	/** True once the current PIN has been entered right in mode 2. */
	private boolean mVerified;
	private TextView mPrompt;
	private EditText mPin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin);
		mMode = getIntent().getIntExtra("mode", 3);
		mPrompt = (TextView) findViewById(R.id.prompt);
		mPin = (EditText) findViewById(R.id.pin);
		mPrompt.setText(mMode == 1 ? R.string.pin_new : R.string.pin_enter);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			finish();
			return;
		}
		String pin = mPin.getText().toString();
		mPin.setText("");
		if (mMode == 1 || mVerified) {
			if (pin.length() > 0) {
				setResult(RESULT_OK, new Intent().putExtra("pin", (CharSequence) pin));
				finish();
			}
		} else if (pin.equals(PreferenceManager.getDefaultSharedPreferences(this).getString("pin", null))) {
			if (mMode == 3) {
				setResult(RESULT_OK);
				finish();
			} else {
				mVerified = true;
				mPrompt.setText(R.string.pin_new);
			}
		} else {
			Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
		}
	}
}
