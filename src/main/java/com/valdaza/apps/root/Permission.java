package com.valdaza.apps.root;

import com.valdaza.apps.root.exceptions.InvalidPermissionException;
import com.valdaza.apps.root.file.LS;
import com.valdaza.apps.root.shell.Shell.CommandResult;

/**
 * This class is used to read and parse file permissions on a UNIX file system
 * 
 */

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class Permission {

	// These are selector constants, not permission bit values. OWNER, GROUP and OTHER are what
	// PermissionInfo's methods accept.
	public static final int READ_PERMISSION = 1;
	public static final int WRITE_PERMISSIOIN = 2;
	public static final int EXECUTE_PERMISSION = 3;
	
	public static final int OWNER = 1;
	public static final int GROUP = 2;
	public static final int OTHER = 3;
	
	public static String getPermissionLine(String filePath) {
		String permissionLine = null;
		LS ls = new LS();
		CommandResult result = ls.path(filePath).listSingle(true).execute();
		if(result.success() && result.stdout != null) {
			// This is the first whitespace-separated token of the ls line, such as "-rwxr-xr-x".
			permissionLine = result.stdout.split("\\s+")[0];
		}
		return permissionLine;
	}

	// This returns four octal digits: special, owner, group, other. For example, "drwsr-x--t"
	// gives 5 (4+1), 7, 5, 1, which is "5751". A lowercase 's' or 't' in an execute slot also
	// counts as execute; an uppercase 'S' or 'T' counts only toward the special digit.
	public static String parsePermissionMode(final String permissionLine) throws InvalidPermissionException {
		String readablePermissions;
		final int length = permissionLine.length();
		switch (length) {
			// Missing the file type character
			case 9:
				// A 9-character line gets a "-" type character prepended, so the indexes below
				// match a 10-character line.
				readablePermissions = "-" + permissionLine;
				break;
			// File, directory, or symlink
			case 10:
				readablePermissions = permissionLine;
				break;
			default:
				throw new InvalidPermissionException("Expecting 9 or 10 characters in this String");
		}

		int specialBits = parseSpecialPermissions(readablePermissions);
		int ownerBits = parsePermissions(readablePermissions.substring(1, 4));
		int groupBits = parsePermissions(readablePermissions.substring(4, 7));
		int otherBits = parsePermissions(readablePermissions.substring(7, 10));

		return String.format("%d%d%d%d", specialBits, ownerBits, groupBits, otherBits);
	}

	public static int parsePermissions(final String permissions) throws InvalidPermissionException {
		// The input is lowercased, so uppercase letters count the same, except 'S' and 'T' in the
		// execute slot, which mean execute is not set. Only an exact length of 3 is accepted.
		final String perms = permissions.toLowerCase();
		if (perms.length() != 3) {
			throw new InvalidPermissionException("Expecting 9 or 10 characters in this String");
		}

		int value = 0;
		if (perms.charAt(0) == 'r') {
			value += 4;
		}
		if (perms.charAt(1) == 'w') {
			value += 2;
		}
		if (perms.charAt(2) == 'x' || "st".indexOf(permissions.charAt(2)) >= 0) {
			value += 1;
		}

		return value;
	}

	public static int parseSpecialPermissions(final String permissionLine) throws InvalidPermissionException {
		String readablePermissions;
		int length = permissionLine.length();
		switch (length) {
			// Missing the file type character
			case 9:
				readablePermissions = "-" + permissionLine;
				break;
			// File, directory, or symlink
			case 10:
				readablePermissions = permissionLine;
				break;
			default:
				throw new InvalidPermissionException("Expecting 9 or 10 characters in this String");
		}

		// Parse the special permission bits
		int specialBits = 0;
		// Lowercasing makes 'S' and 'T' (set without execute) count the same as 's' and 't'.
		readablePermissions = readablePermissions.toLowerCase();

		// Indexes 3, 6 and 9 are the execute slots of owner, group and other.
		if (readablePermissions.charAt(3) == 's') {
			specialBits += 4;
		}
		if (readablePermissions.charAt(6) == 's') {
			specialBits += 2;
		}
		if (readablePermissions.charAt(9) == 't') {
			specialBits += 1;
		}

		return specialBits;
	}

	// Methods for checking the permissions of a parsed permission line
	public static class PermissionInfo {

		private String permissionLine;

		/**
		 * Bad input here throws IllegalArgumentException, not InvalidPermissionException. Null and
		 * any length other than 9 or 10 are rejected.
		 */
		public PermissionInfo(final String permissionLine) {
			if (permissionLine == null) {
				throw new IllegalArgumentException("");
			}

			if (permissionLine.length() == 9) {
				this.permissionLine = "-" + permissionLine;
			} else if (permissionLine.length() == 10) {
				this.permissionLine = permissionLine;
			} else {
				throw new IllegalArgumentException("Permission line must be 9 or 10 characters long.");
			}
		}

		/**
		 * Any character other than '-' counts as executable, including 's', 't', 'S' and 'T'.
		 */
		public boolean canExecute(final int ownership) {
			switch (ownership) {
				case OWNER:
					return permissionLine.charAt(3) != '-';
				case GROUP:
					return permissionLine.charAt(6) != '-';
				case OTHER:
					return permissionLine.charAt(9) != '-';
				default:
					throw new IllegalArgumentException("Unknown ownership flag: " + ownership);
			}
		}

		/**
		 * Indexes 1, 4 and 7 are the read slots of owner, group and other.
		 */
		public boolean canRead(final int ownership) {
			switch (ownership) {
				case OWNER:
					return permissionLine.charAt(1) != '-';
				case GROUP:
					return permissionLine.charAt(4) != '-';
				case OTHER:
					return permissionLine.charAt(7) != '-';
				default:
					throw new IllegalArgumentException("Unknown ownership flag: " + ownership);
			}
		}

		public boolean canWrite(final int ownership) {
			switch (ownership) {
				case OWNER:
					return permissionLine.charAt(2) != '-';
				case GROUP:
					return permissionLine.charAt(5) != '-';
				case OTHER:
					return permissionLine.charAt(8) != '-';
				default:
					throw new IllegalArgumentException("Unknown ownership flag: " + ownership);
			}
		}
	}

}
