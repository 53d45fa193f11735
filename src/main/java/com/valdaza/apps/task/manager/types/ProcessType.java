/*
 * Lists the kinds of process the task manager shows, each tied to a string resource for its
 * display name. A kind is passed through a Parcel as its ordinal.
 */
package com.valdaza.apps.task.manager.types;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.appmanager.utils.R;

public enum ProcessType implements Parcelable {

	Active_Application(R.string.active_application),
	Inactive_Application(R.string.inactive_application),
	Service(R.string.service),
	System_Process(R.string.system_process);

	public static final Parcelable.Creator<ProcessType> CREATOR = new Parcelable.Creator<ProcessType>() {

		@Override
		public ProcessType createFromParcel(Parcel source) {
			// Reads back the ordinal written by writeToParcel, so both sides need the same
			// constant order. A number outside the range throws ArrayIndexOutOfBoundsException.
			return ProcessType.values()[source.readInt()];
		}

		@Override
		public ProcessType[] newArray(int size) {
			return new ProcessType[size];
		}

	};

	private int stringId;

	private ProcessType(int stringId) {
		this.stringId = stringId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getName(Context context) {
		return context.getString(stringId);
	}

	public int getStringId() {
		return stringId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

}
