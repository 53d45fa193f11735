package com.valdaza.scripter.types;

/**
 * One row of the scripter's database: a named list of shell commands.
 */
public class Script {

	private String mName;
	private String mCommands;
	private long mLastRunTime = -1L;
	private boolean mSetOnBoot;
	private int mRowId;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getCommands() {
		return mCommands;
	}

	public void setCommands(String commands) {
		mCommands = commands;
	}

	/**
	 * @return the time of the last run in milliseconds, -1 if it never ran
	 */
	public long getLastRunTime() {
		return mLastRunTime;
	}

	public void setLastRunTime(long lastRunTime) {
		mLastRunTime = lastRunTime;
	}

	public boolean isSetOnBoot() {
		return mSetOnBoot;
	}

	public void setSetOnBoot(boolean setOnBoot) {
		mSetOnBoot = setOnBoot;
	}

	public int getRowId() {
		return mRowId;
	}

	public void setRowId(int rowId) {
		mRowId = rowId;
	}
}
