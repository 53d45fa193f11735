package com.box.androidlib.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Stand-in for the Box SDK (not part of the app): the sign-in screen says that Box sign-in is not
 * available and closes without a result.
 */
public class BoxAuthentication extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, "Box sign-in is not available", Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}
