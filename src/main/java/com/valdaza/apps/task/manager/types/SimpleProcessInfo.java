/*
 * Holds one process's details as public fields and copies them through a Parcel, writing and
 * reading the fields in one fixed order. Equality and hashing use only four fields: type, name,
 * OOM group and pid.
 */
package com.valdaza.apps.task.manager.types;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleProcessInfo implements Parcelable {

	public static final Parcelable.Creator<SimpleProcessInfo> CREATOR = new Parcelable.Creator<SimpleProcessInfo>() {

		@Override
		public SimpleProcessInfo createFromParcel(Parcel source) {
			// Fields are read in exactly the order that writeToParcel writes them. Moving a read
			// or a write on one side shifts every later value.
			SimpleProcessInfo p = new SimpleProcessInfo();
			p.processType = source.readString();
			p.processName = source.readString();
			p.oomGroup = source.readString();
			p.importanceLevel = source.readString();
			// The boolean travels as an int, with 1 for true and 0 for false.
			p.excluded = source.readInt() == 1;
			p.pid = source.readInt();
			p.oomValue = source.readInt();
			p.importance = source.readInt();
			p.cpuTime = source.readLong();
			p.timeSinceStarted = source.readLong();
			p.rssMemory = source.readLong();
			p.sharedMemory = source.readLong();
			p.effectiveMemory = source.readLong();
			return p;
		}

		@Override
		public SimpleProcessInfo[] newArray(int size) {
			return new SimpleProcessInfo[size];
		}

	};

	public String processName;
	public String processType;
	public String oomGroup;
	public String importanceLevel;
	public boolean excluded;
	public int pid;
	public int oomValue;
	public int importance;
	public long cpuTime;
	public long timeSinceStarted;
	public long rssMemory;
	public long sharedMemory;
	public long effectiveMemory;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SimpleProcessInfo))
			return false;

		SimpleProcessInfo p = (SimpleProcessInfo) o;
		// The == check lets identical references, including two nulls, match before equals is
		// called. The memory, CPU time and importance fields have no effect on equality.
		return (processType == p.processType || processType.equals(p.processType))
				&& (processName == p.processName || processName
						.equals(p.processName))
				&& (oomGroup == p.oomGroup || oomGroup.equals(p.oomGroup))
				&& pid == p.pid;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal objects get equal hashes. Each step
		// multiplies the running hash by 31 and adds the next field's hash.
		int hash = 17;

		hash = 31 * hash + processName.hashCode();
		hash = 31 * hash + processType.hashCode();
		hash = 31 * hash + oomGroup.hashCode();
		hash = 31 * hash + pid;

		return hash;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(processType);
		dest.writeString(processName);
		dest.writeString(oomGroup);
		dest.writeString(importanceLevel);
		dest.writeInt(excluded ? 1 : 0);
		dest.writeInt(pid);
		dest.writeInt(oomValue);
		dest.writeInt(importance);
		dest.writeLong(cpuTime);
		dest.writeLong(timeSinceStarted);
		dest.writeLong(rssMemory);
		dest.writeLong(sharedMemory);
		dest.writeLong(effectiveMemory);
	}

}
