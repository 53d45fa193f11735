/*
 * Keeps one shared instance of each main screen fragment in static fields. Each getter creates its
 * fragment on the first call and returns that same object afterwards, so all callers share it
 * until the field is reassigned.
 */
package com.valdaza.apps.rom.installer.fragments;

public class RomFragments {
	
	/**
	 * The fields are public, so other code can replace them directly; setting one to null makes
	 * the next getter call build a fresh instance.
	 */
	public static BackupListFragment sBackupListFragment;
	public static RecoveryListFragment sRecoveryListFragment;
	public static RomInstallerFragment sRomInstallerFragment;
	public static RomListFragment sRomListFragment;
	public static UpdateFragment sUpdateFragment;
	
	public static BackupListFragment getBackupListFragment() {
		if (sBackupListFragment == null) sBackupListFragment = new BackupListFragment();
		return sBackupListFragment;
	}
	
	public static RecoveryListFragment getRecoveryListFragment() {
		if (sRecoveryListFragment == null) sRecoveryListFragment = new RecoveryListFragment();
		return sRecoveryListFragment;
	}
	
	public static RomInstallerFragment getRomInstallerFragment() {
		if (sRomInstallerFragment == null) sRomInstallerFragment = new RomInstallerFragment();
		return sRomInstallerFragment;
	}
	
	public static RomListFragment getRomListFragment() {
		if (sRomListFragment == null) sRomListFragment = new RomListFragment();
		return sRomListFragment;
	}
	
	public static UpdateFragment getUpdateFragment() {
		if (sUpdateFragment == null) sUpdateFragment = new UpdateFragment();
		return sUpdateFragment;
	}
}
