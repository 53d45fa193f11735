/*
 * Accepts every Socialize entity and opens RomInstallerActivity for any entity it is asked to
 * load. The entity is only written to the log and never inspected.
 */
package com.valdaza.apps.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valdaza.apps.rom.installer.activities.RomInstallerActivity;
import com.socialize.entity.Entity;
import com.socialize.ui.SocializeEntityLoader;

public class EntityLoader implements SocializeEntityLoader {

	@Override
	public boolean canLoad(Context context, Entity e) {
		Log.i("EntityLoader", "canLoad()");
		Log.i("EntityLoader", "entity: " + e);

		return true;
	}

	@Override
	public void loadEntity(Activity context, Entity e) {
		Log.i("EntityLoader", "loadEntity()");
		Log.i("EntityLoader", "entity: " + e);

		// The intent carries no entity data, so every entity opens the same screen.
		Intent intent = new Intent(context, RomInstallerActivity.class);
		context.startActivity(intent);
	}
}
