package com.jrummyapps.android.shell.tools;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A wrapper to make using BusyBox easier
 */
public class BusyBox extends Box {

  private static volatile BusyBox instance;

  private long lastModified;
  private String version;

  private BusyBox() {
    super("busybox");
  }

  private BusyBox(String path) {
    super(path, "busybox");
  }

  protected BusyBox(Parcel in) {
    super(in);
  }

  /**
   * Create a new wrapper
   */
  public static BusyBox from(String path) {
    return new BusyBox(path);
  }

  /**
   * Get the global, singleton instance of BusyBox.
   */
  public static BusyBox get() {
    // Double-checked locking; the volatile field makes the constructed instance visible to other
    // threads. The path is resolved once, on first call.
    if (instance == null) {
      synchronized (BusyBox.class) {
        if (instance == null) {
          instance = new BusyBox();
        }
      }
    }
    return instance;
  }

  /**
   * Get all the applets available for a BusyBox binary
   */
  public static List<String> getApplets(String binary) {
    List<String> tools = new ArrayList<>();

    // Tries "--list" (one applet per line) first. Otherwise it parses the comma-separated list
    // after the "Currently defined functions:" line. Returns an empty list if both fail.
    CommandResult result = Shell.SH.run("\"" + binary + "\" --list");
    if (result.success() && !TextUtils.isEmpty(result.stdout)) {
      Collections.addAll(tools, result.stdout.split("\n"));
    } else {
      result = Shell.SH.run(binary);
      if (result.stdout != null) {
        String[] lines = result.stdout.split("\n");
        boolean canec = false;
        for (String line : lines) {
          if (canec) {
            for (String tool : line.split(",")) {
              tools.add(tool.trim());
            }
          } else if (line.toLowerCase(Locale.ENGLISH).startsWith("currently defined functions:")) {
            canec = true;
          }
        }
      }
    }
    return tools;
  }

  /**
   * Check if BusyBox is installed. This will only check if the binary exists and can be executed.
   *
   * @return false if BusyBox is not installed or it cannot execute the binary
   */
  public static boolean isInstalled() {
    return get().exists() && get().isExecutable();
  }

  @NonNull
  @Override
  public List<String> getApplets() {
    // Cached after the first lookup, or restored from a Parcel, and never refreshed afterwards.
    if (applets == null) {
      applets = getApplets(path);
    }
    return applets;
  }

  /**
   * Get help text for a specific applet of BusyBox
   *
   * @param applet the applet
   * @return the help text
   */
  public String getHelp(String applet) {
    // Help is read from stderr, from the first "usage:" line to the end. Returns an empty string
    // if there is none.
    String help = "";
    CommandResult shellResult = Shell.SH.run(path + " " + applet + " --help");
    if (shellResult.stderr != null) {
      String[] lines = shellResult.stderr.split("\n");
      boolean canec = false;
      for (String line : lines) {
        if (line.trim().toLowerCase(Locale.ENGLISH).startsWith("usage:")) {
          canec = true;
        }
        if (canec) {
          help += line + "\n";
        }
      }
    }

    return help;
  }

  /**
   * Get the version of BusyBox
   *
   * @return the version of BusyBox
   */
  public String getVersion() {
    // Re-runs only when the binary's modification time changes. Takes the second token of the
    // first line: "BusyBox v1.30.1 (...)" gives "v1.30.1". Unparsable output keeps the previous
    // value.
    if (version == null || lastModified != lastModified()) {
      lastModified = lastModified();
      CommandResult shellResult = Shell.SH.run(path);
      if (shellResult.success() && shellResult.stdout != null) {
        try {
          version = shellResult.stdout.split("[\n]+")[0].split("\\s+")[1];
        } catch (IndexOutOfBoundsException ignored) {
        }
      }
    }
    return version;
  }

  public int getVersionCode() {
    // Strips every non-digit: "v1.30.1" gives 1301. An empty or null version gives 0.
    return !TextUtils.isEmpty(getVersion()) ? Integer.parseInt(getVersion().replaceAll("[^0-9]*", "")) : 0;
  }

  public String getVersionExtra() {
    // Text after the first '-': "1.30.1-abc" gives "abc". Returns null without a dash.
    if (!TextUtils.isEmpty(getVersion())) {
      int index = getVersion().indexOf("-");
      if (index != -1 && getVersion().length() > index) {
        return getVersion().substring(++index);
      }
    }
    return null;
  }

  public static final Parcelable.Creator<BusyBox> CREATOR = new Parcelable.Creator<BusyBox>() {
    @Override
    public BusyBox createFromParcel(Parcel in) {
      return new BusyBox(in);
    }

    @Override
    public BusyBox[] newArray(int size) {
      return new BusyBox[size];
    }
  };
}
