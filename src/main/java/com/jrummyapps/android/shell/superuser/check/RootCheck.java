/*
 * Works out whether the app can get root, and if not, why not. It packs that answer with the
 * detected superuser app, the su binary details, the SELinux mode and timing into an immutable
 * Parcelable. run asks su for its identity, takes the SuCheck result and the installed superuser
 * app, then maps them to one RootStringRes message. get caches the first run's result behind
 * double-checked locking. The static helpers read system properties and settings and can also be
 * called on their own. getInstalledSuperuserApp and run both use SuCheck.get, so they share one
 * cached su probe.
 */
package com.jrummyapps.android.shell.superuser.check;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.IntDef;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.jrummyapps.android.io.IOHelper;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.shell.superuser.apps.SuperuserApp;
import com.jrummyapps.io.R;

import java.lang.reflect.Method;

public class RootCheck implements Parcelable {

  /**
   * System property read by getRootAccessEntry; its value is compared with the RootAccessEntry
   * constants.
   */
  public static final String ROOT_ACCESS_PROPERTY = "persist.sys.root_access";

  private static volatile RootCheck instance;

  /**
   * String resource id chosen by run from RootStringRes to describe the overall root state.
   */
  @RootStringRes
  public final int stringRes;
  public final SuperuserApp superuserApp;
  public final SuCheck suCheck;
  public final boolean accessGranted;
  public final String stdout;
  public final boolean isSeLinuxEnforcing;
  public final long startTime;
  public final long endTime;

  private RootCheck(@RootStringRes int stringRes, SuperuserApp superuserApp, SuCheck suCheck,
                    boolean accessGranted, String stdout, boolean isSeLinuxEnforcing,
                    long startTime, long endTime) {
    this.stringRes = stringRes;
    this.superuserApp = superuserApp;
    this.suCheck = suCheck;
    this.accessGranted = accessGranted;
    this.stdout = stdout;
    this.isSeLinuxEnforcing = isSeLinuxEnforcing;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public static RootCheck get() {
    if (instance == null) {
      synchronized (RootCheck.class) {
        if (instance == null) {
          instance = run();
        }
      }
    }
    return instance;
  }

  /**
   * Returns the first SuperuserApp, in enum order, whose free package is installed, or null if
   * none is. Entries whose package is com.android.settings are not looked up by package. Instead,
   * the second space-separated word of the su version is checked, once only: "16
   * com.android.settings" gives EMBEDED_SUPERUSER, and a word ending in -su gives PRIVACY_GUARD on
   * Lollipop or later. Otherwise every such entry is skipped.
   */
  public static SuperuserApp getInstalledSuperuserApp() {
    PackageManager pm = IOHelper.getContext().getPackageManager();
    boolean settingsPackageChecked = false;

    for (SuperuserApp superuser : SuperuserApp.values()) {
      String packageName = superuser.free;
      if (packageName.equals("com.android.settings")) {
        if (!settingsPackageChecked) {
          settingsPackageChecked = true;

          SuCheck suCheck = SuCheck.get();
          if (!TextUtils.isEmpty(suCheck.version) && suCheck.version.contains(" ")) {
            try {
              String superuserApp = suCheck.version.split(" ")[1];
              if (superuserApp.equals(packageName)) {
                return SuperuserApp.EMBEDED_SUPERUSER;
              } else if (superuserApp.endsWith("-su")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  return SuperuserApp.PRIVACY_GUARD;
                }
              }
            } catch (Exception ignored) {
            }
          }
        }
        continue;
      }

      try {
        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
        if (packageInfo != null) {
          return superuser;
        }
      } catch (PackageManager.NameNotFoundException ignored) {
      }
    }

    return null;
  }

  /**
   * Reads the property by reflection on SystemProperties.getInt with ROOT_ACCESS_UNKNOWN as the
   * default, so an unset property and any reflection failure both yield ROOT_ACCESS_UNKNOWN.
   */
  public static
  @RootAccessEntry
  int getRootAccessEntry() {
    try {
      Class<?> systemProperties = Class.forName("android.os.SystemProperties");
      Method method = systemProperties.getMethod("getInt", String.class, int.class);
      return (int) method.invoke(null, ROOT_ACCESS_PROPERTY, RootAccessEntry.ROOT_ACCESS_UNKNOWN);
    } catch (Exception ignored) {
    }
    return RootAccessEntry.ROOT_ACCESS_UNKNOWN;
  }

  /**
   * Before API 17 nothing is checked and the result is always true. From API 17 on, a missing
   * setting counts as 0, which means disabled.
   */
  public static boolean isDevelopmentSettingsEnabled() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return Settings.Secure.getInt(IOHelper.getContext().getContentResolver(),
          Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }
    return true;
  }

  /**
   * Reads the ADB setting from Global on API 17 and later, and from Secure before that. Only a
   * stored value of 1 counts; a missing setting returns false.
   */
  public static boolean isUsbDebuggingEnabled() {
    try {
      String setting = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
          ? Settings.Global.ADB_ENABLED : Settings.Secure.ADB_ENABLED;
      return Settings.Secure.getInt(IOHelper.getContext().getContentResolver(), setting) == 1;
    } catch (Settings.SettingNotFoundException ignored) {
    }
    return false;
  }

  /**
   * Access is granted when the output of id run under su contains uid=0. If it does not, a second
   * su command echoes a marker, and getting that marker back also counts as granted.
   */
  public static RootCheck run() {
    long startTime = System.currentTimeMillis();
    boolean accessGranted;

    String stdout = Shell.SU.run("id").stdout;
    if (stdout != null && stdout.contains("uid=0")) {
      accessGranted = true;
    } else {
      CommandResult result = Shell.SU.run("echo -BOC-");
      accessGranted = (result.stdout != null && result.stdout.contains("-BOC-"));
    }

    SuperuserApp superuserApp = getInstalledSuperuserApp();
    SuCheck suCheck = SuCheck.get();
    boolean isSeLinuxEnforcing = com.jrummyapps.android.shell.chainfire.Shell.SU.isSELinuxEnforcing();

    // Granted always wins. Otherwise, an su that exists and is executable means root is present
    // but limited, and the root access property picks the message. If the property is ALL or
    // unknown while access was still refused, the result is denied. Without a usable su, the
    // device is reported as not rooted.
    int stringRes;
    if (accessGranted) {
      stringRes = RootStringRes.ROOTED_AND_GRANTED;
    } else if (suCheck.exists && suCheck.isExecutable) {
      int rootAccessEntry = getRootAccessEntry();
      switch (rootAccessEntry) {
        case RootAccessEntry.ROOT_ACCESS_ADB:
          stringRes = RootStringRes.ROOTED_ONLY_ADB;
          break;
        case RootAccessEntry.ROOT_ACCESS_APPS:
          stringRes = RootStringRes.ROOTED_ONLY_APPS;
          break;
        case RootAccessEntry.ROOT_ACCESS_NONE:
          stringRes = RootStringRes.ROOTED_AND_DISABLED;
          break;
        case RootAccessEntry.ROOT_ACCESS_ALL:
        case RootAccessEntry.ROOT_ACCESS_UNKNOWN:
        default:
          stringRes = RootStringRes.ROOTED_AND_DENIED;
          break;
      }
    } else {
      stringRes = RootStringRes.NOT_ROOTED;
    }

    long endTime = System.currentTimeMillis();
    return new RootCheck(stringRes, superuserApp, suCheck, accessGranted, stdout, isSeLinuxEnforcing,
        startTime, endTime);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Milliseconds spent inside run, measured with System.currentTimeMillis.
   */
  public long getRunTime() {
    return endTime - startTime;
  }

  /**
   * True when an su binary was found and its path lies outside /system/, e.g. /sbin/su; false when
   * no su was found.
   */
  public boolean isSystemlessRoot() {
    return suCheck.su != null && !suCheck.su.path.startsWith("/system/");
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.stringRes);
    // SuperuserApp travels as its ordinal, with -1 for null. The Parcel constructor maps it back
    // through values(), so both ends need the same enum order, and the field order must match the
    // constructor's reads.
    dest.writeInt(this.superuserApp == null ? -1 : this.superuserApp.ordinal());
    dest.writeParcelable(this.suCheck, 0);
    dest.writeByte(this.accessGranted ? (byte) 1 : 0);
    dest.writeString(this.stdout);
    dest.writeByte(this.isSeLinuxEnforcing ? (byte) 1 : 0);
    dest.writeLong(this.startTime);
    dest.writeLong(this.endTime);
  }

  private RootCheck(Parcel in) {
    this.stringRes = in.readInt();
    int tmpSuperuserApp = in.readInt();
    this.superuserApp = tmpSuperuserApp == -1 ? null : SuperuserApp.values()[tmpSuperuserApp];
    this.suCheck = in.readParcelable(SuCheck.class.getClassLoader());
    this.accessGranted = in.readByte() != 0;
    this.stdout = in.readString();
    this.isSeLinuxEnforcing = in.readByte() != 0;
    this.startTime = in.readLong();
    this.endTime = in.readLong();
  }

  public static final Creator<RootCheck> CREATOR = new Creator<RootCheck>() {
    public RootCheck createFromParcel(Parcel source) {
      return new RootCheck(source);
    }

    public RootCheck[] newArray(int size) {
      return new RootCheck[size];
    }
  };

  @IntDef({
      RootAccessEntry.ROOT_ACCESS_NONE,
      RootAccessEntry.ROOT_ACCESS_APPS,
      RootAccessEntry.ROOT_ACCESS_ADB,
      RootAccessEntry.ROOT_ACCESS_ALL,
      RootAccessEntry.ROOT_ACCESS_UNKNOWN
  })
  public @interface RootAccessEntry {
    int ROOT_ACCESS_NONE = 0;
    int ROOT_ACCESS_APPS = 1;
    int ROOT_ACCESS_ADB = 2;
    int ROOT_ACCESS_ALL = 3;
    // Passed as the default when reading the property, so it marks a value that was not set or
    // could not be read.
    int ROOT_ACCESS_UNKNOWN = 1000;
  }

  @IntDef({
      RootStringRes.NOT_ROOTED,
      RootStringRes.ROOTED_AND_GRANTED,
      RootStringRes.ROOTED_AND_DENIED,
      RootStringRes.ROOTED_AND_DISABLED,
      RootStringRes.ROOTED_ONLY_ADB,
      RootStringRes.ROOTED_ONLY_APPS
  })
  public @interface RootStringRes {
    @StringRes int NOT_ROOTED = R.string.root_check__not_rooted;
    @StringRes int ROOTED_AND_GRANTED = R.string.root_check__rooted_and_granted;
    @StringRes int ROOTED_AND_DENIED = R.string.root_check__rooted_and_denied;
    @StringRes int ROOTED_AND_DISABLED = R.string.root_check__rooted_and_disabled;
    @StringRes int ROOTED_ONLY_ADB = R.string.root_check__rooted_only_adb;
    @StringRes int ROOTED_ONLY_APPS = R.string.root_check__rooted_only_apps;
  }
}
