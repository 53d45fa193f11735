/*
 * Probes BusyBox on the device and records whether its binary exists, its version and applet
 * names, plus a package and Intent a user can follow to install it, all in an immutable
 * Parcelable. run does the work on every call: it queries the BusyBox object, then searches for an
 * installed BusyBoxInstaller package, and falls back to a Play Store link. get wraps run in
 * double-checked locking on the volatile instance, so only the first caller pays for the probe and
 * later callers share that result. run does not update the cache.
 */
package com.jrummyapps.android.shell.superuser.check;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.io.IOHelper;
import com.jrummyapps.android.shell.superuser.apps.BusyBoxInstaller;
import com.jrummyapps.android.shell.tools.BusyBox;

import java.util.List;

public class BusyboxCheck implements Parcelable {

  private static volatile BusyboxCheck instance;

  public final BusyBox busybox;
  public final String version;
  public final String[] applets;
  public final PackageInfo installerApp;
  public final Intent installerIntent;
  public final boolean isInstalled;

  private BusyboxCheck(BusyBox busybox, String version, String[] applets,
                       PackageInfo installerApp, Intent installerIntent,
                       boolean isInstalled) {
    this.busybox = busybox;
    this.version = version;
    this.applets = applets;
    this.installerApp = installerApp;
    this.installerIntent = installerIntent;
    this.isInstalled = isInstalled;
  }

  /**
   * Returns the cached check, creating it on first use; the second null test inside the lock stops
   * two racing threads from both running the probe.
   */
  public static BusyboxCheck get() {
    if (instance == null) {
      synchronized (BusyboxCheck.class) {
        if (instance == null) {
          instance = run();
        }
      }
    }
    return instance;
  }

  public static BusyboxCheck run() {
    BusyBox busybox = BusyBox.get();

    String version = null;
    String[] applets = null;
    boolean isInstalled = busybox.exists();

    // When BusyBox is absent, version and applets stay null rather than empty.
    if (isInstalled) {
      version = busybox.getVersion();
      // A missing version becomes "" and a leading v is dropped, so "v1.30.1" is stored as
      // "1.30.1".
      if (version == null) {
        version = "";
      } else if (version.startsWith("v")) {
        version = version.substring(1);
      }
      List<String> appletsList = busybox.getApplets();
      applets = appletsList.toArray(new String[appletsList.size()]);
    }

    PackageInfo installerApp = null;
    Intent installerIntent = null;
    PackageManager pm = IOHelper.getContext().getPackageManager();

    // Installers are tried in enum order, free package before paid. The first one found ends the
    // search even if it has no launch Intent; that case is then handled by the fallback below.
    for (BusyBoxInstaller app : BusyBoxInstaller.values()) {
      try {
        installerApp = pm.getPackageInfo(app.free, 0);
      } catch (PackageManager.NameNotFoundException e) {
        try {
          if (app.paid != null) {
            installerApp = pm.getPackageInfo(app.paid, 0);
          }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
      }

      if (installerApp != null) {
        installerIntent = pm.getLaunchIntentForPackage(installerApp.packageName);
        break;
      }
    }

    // Fallback to the Play Store page for the VALDAZA_APPS free package, as a market link if the
    // store is installed, else a web link. If the store is missing, installerApp keeps whatever
    // was found, possibly null.
    if (installerApp == null || installerIntent == null) {
      String installerAppPackageName = BusyBoxInstaller.VALDAZA_APPS.free;
      try {
        installerApp = pm.getPackageInfo("com.android.vending", 0);
        installerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + installerAppPackageName));
      } catch (PackageManager.NameNotFoundException ignored) {
        installerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + installerAppPackageName));
      }
      // These flags apply to either fallback Intent, so the opened store page is not kept in
      // history and is cleared when the task is reset.
      installerIntent.addFlags(
          Intent.FLAG_ACTIVITY_NO_HISTORY
              | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    }

    return new BusyboxCheck(busybox, version, applets, installerApp, installerIntent, isInstalled);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Field order here must match the Parcel constructor, which reads the fields back in the same
    // sequence; a boolean travels as one byte.
    dest.writeParcelable(this.busybox, 0);
    dest.writeString(this.version);
    dest.writeStringArray(this.applets);
    dest.writeParcelable(this.installerApp, 0);
    dest.writeParcelable(this.installerIntent, 0);
    dest.writeByte(this.isInstalled ? (byte) 1 : 0);
  }

  protected BusyboxCheck(Parcel in) {
    this.busybox = in.readParcelable(BusyBox.class.getClassLoader());
    this.version = in.readString();
    this.applets = in.createStringArray();
    this.installerApp = in.readParcelable(PackageInfo.class.getClassLoader());
    this.installerIntent = in.readParcelable(Intent.class.getClassLoader());
    this.isInstalled = in.readByte() != 0;
  }

  public static final Creator<BusyboxCheck> CREATOR = new Creator<BusyboxCheck>() {
    @Override
    public BusyboxCheck createFromParcel(Parcel source) {
      return new BusyboxCheck(source);
    }

    @Override
    public BusyboxCheck[] newArray(int size) {
      return new BusyboxCheck[size];
    }
  };
}
