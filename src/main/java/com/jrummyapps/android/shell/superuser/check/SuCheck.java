/*
 * Locates the su binary and records whether it exists, whether it can be run and what version it
 * reports, in an immutable Parcelable. run searches the Storage.PATH directories in order and
 * stops at the first one that holds su, then runs su --version in a plain shell. get caches the
 * first run's result behind double-checked locking.
 */
package com.jrummyapps.android.shell.superuser.check;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jrummyapps.android.io.files.LocalFile;
import com.jrummyapps.android.io.permissions.FilePermission;
import com.jrummyapps.android.io.storage.Storage;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

public class SuCheck implements Parcelable {

  private static volatile SuCheck instance;

  public final LocalFile su;
  public final FilePermission permissions;
  public final boolean exists;
  public final boolean isExecutable;
  public final String version;

  private SuCheck(LocalFile su, FilePermission permissions, boolean exists, boolean isExecutable, String version) {
    this.su = su;
    this.permissions = permissions;
    this.exists = exists;
    this.isExecutable = isExecutable;
    this.version = version;
  }

  public static SuCheck get() {
    if (instance == null) {
      synchronized (SuCheck.class) {
        if (instance == null) {
          instance = run();
        }
      }
    }
    return instance;
  }

  public static SuCheck run() {
    LocalFile su = null;
    FilePermission permissions = null;
    boolean exists = false;
    boolean isExecutable = false;
    String version = null;

    for (String search_path : Storage.PATH) {
      LocalFile file = new LocalFile(search_path, "su");
      if (file.exists()) {
        su = file;
        permissions = file.getFilePermissions();
        exists = true;
        break;
      }
    }

    if (su != null) {
      // A successful --version call with output both fills version and shows that su can be
      // executed; otherwise executability is inferred from the permission string.
      CommandResult commandResult = Shell.SH.run(String.format("%s --version", su.path));
      if (commandResult.success() && !TextUtils.isEmpty(commandResult.stdout)) {
        version = commandResult.stdout.trim();
        isExecutable = true;
      } else if (permissions != null) {
        // check the execute bit of the matching owner class in the permission string
        switch (FilePermission.getOwnershipFlag(permissions)) {
          case 'u':
            isExecutable = permissions.permissions.charAt(3) != '-';
            break;
          case 'g':
            isExecutable = permissions.permissions.charAt(6) != '-';
            break;
          case 'a':
            isExecutable = permissions.permissions.charAt(9) != '-';
            break;
        }
      }
    }

    return new SuCheck(su, permissions, exists, isExecutable, version);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Cuts the version to the part before the first colon, e.g. "1.0:tag" gives "1.0". A version of
   * exactly two words is cut to its first word, e.g. "16 com.android.settings" gives "16". Other
   * versions, and null, come back unchanged.
   */
  public String getShortenedVersionName() {
    if (version != null) {
      if (version.contains(":")) {
        String[] parts = version.split(":");
        return parts[0];
      } else if (version.contains(" ")) {
        String[] parts = version.split(" ");
        if (parts.length == 2) {
          return parts[0];
        }
      }
    }
    return version;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must match the Parcel constructor below; booleans travel as single bytes.
    dest.writeParcelable(this.su, 0);
    dest.writeParcelable(this.permissions, 0);
    dest.writeByte(this.exists ? (byte) 1 : 0);
    dest.writeByte(this.isExecutable ? (byte) 1 : 0);
    dest.writeString(this.version);
  }

  protected SuCheck(Parcel in) {
    this.su = in.readParcelable(LocalFile.class.getClassLoader());
    this.permissions = in.readParcelable(FilePermission.class.getClassLoader());
    this.exists = in.readByte() != 0;
    this.isExecutable = in.readByte() != 0;
    this.version = in.readString();
  }

  public static final Creator<SuCheck> CREATOR = new Creator<SuCheck>() {
    @Override
    public SuCheck createFromParcel(Parcel source) {
      return new SuCheck(source);
    }

    @Override
    public SuCheck[] newArray(int size) {
      return new SuCheck[size];
    }
  };
}
