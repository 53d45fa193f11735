/*
 * Has no layout of its own: it shows RebootHelper's options and finishes as soon as the user
 * cancels or picks one, whether or not that option succeeded.
 */
package com.valdaza.rebooter;

import android.app.Activity;
import android.os.Bundle;

import com.valdaza.apps.root.Rebooter;

public class RebooterActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RebootHelper helper = new RebootHelper(this);
		helper.setOnRebootOptionSelectedListener(new RebootHelper.OnRebootOptionSelectedListener() {
			@Override
			public void OnCancelled() {
				RebooterActivity.this.finish();
			}

			@Override
			public void OnOptionSelected(Rebooter.RebootOption option, boolean success) {
				RebooterActivity.this.finish();
			}
		});
		helper.showOptions();
	}
}
