/*
 * Wraps a multi-call tool binary as a file, resolving its location by searching the Storage.PATH
 * directories and then the app's files directory, and using the bare name if neither has it.
 * Subclasses supply the applet list, and instances build shell command strings by putting the
 * binary path in front. Parceling writes the parent state, then the name, then the applets, and
 * the Parcel constructor reads them back in that order. The static helpers choose a provider
 * (BusyBox, then ToyBox on Android M and later, then ToolBox) and locate single tools across
 * /system/bin, those providers and PATH.
 */
package com.jrummyapps.android.shell.tools;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.support.annotation.NonNull;

import com.jrummyapps.android.io.IOHelper;
import com.jrummyapps.android.io.files.LocalFile;
import com.jrummyapps.android.io.storage.Storage;
import com.jrummyapps.android.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A wrapper to make using binaries easier
 */
public abstract class Box extends LocalFile {

  /**
   * Cached applet names, restored from a parcel or filled lazily by a subclass (BusyBox fills it
   * on its first getApplets call); null until then.
   */
  protected List<String> applets;
  public final String name;

  protected Box(Parcel in) {
    super(in);
    name = in.readString();
    applets = in.createStringArrayList();
  }

  protected Box(@NonNull String name) {
    // The path is resolved before calling the two-argument constructor; if nothing is found, the
    // path is just the name, e.g. "busybox".
    this(findBinary(name), name);
  }

  protected Box(@NonNull String path, @NonNull String name) {
    super(path);
    this.name = name;
  }

  /**
   * Returns the first existing match, never null; e.g. if no PATH directory or files directory
   * holds "toybox", it returns "toybox" unchanged.
   */
  static String findBinary(String name) {
    for (String binDir : Storage.PATH) {
      File binFile = new File(binDir, name);
      if (binFile.exists()) {
        return binFile.getAbsolutePath();
      }
    }

    Context context = IOHelper.getContext();
    if (context != null) {
      File binFile = new File(context.getFilesDir(), name);
      if (binFile.exists()) {
        return binFile.getAbsolutePath();
      }
    }
    return name;
  }

  public String command(@NonNull String command, String... parameters) {
    // The path is joined in front of the format string, so command("ls %s", "/data") on
    // /system/xbin/busybox gives "/system/xbin/busybox ls /data".
    return String.format(Locale.ENGLISH, path + " " + command, parameters);
  }

  public String getApplet(@NonNull String applet) {
    // The result is a command line ("path applet"), not a file path, which is why checkTool splits
    // it on spaces.
    return String.format("%s %s", path, applet);
  }

  @NonNull
  public abstract List<String> getApplets();

  /**
   * Keeps entries in the binary's directory whose link target resolves to this binary's path,
   * skipping the binary itself; unreadable or missing parent gives an empty list.
   */
  public List<String> getSymlinks() {
    List<String> tools = new ArrayList<>();
    File file = getParentFile();
    if (file != null && file.canRead()) {
      for (File file1 : file.listFiles()) {
        if (!file1.getPath().equals(path)) {
          File file2 = Storage.readlink(file1);
          if (file2.getAbsolutePath().equals(path)) {
            tools.add(file1.getAbsolutePath());
          }
        }
      }
    }
    return tools;
  }

  public boolean hasUtil(@NonNull String util) {
    return getApplets().contains(util);
  }

  public boolean isExecutable() {
    // Executable here means running the binary with no arguments in sh reported success.
    return Shell.SH.run(path).success();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(name);
    dest.writeStringList(applets);
  }

  /**
   * Get a box (toolbox tools)
   */
  public static Box getBox() {
    // An existing BusyBox is preferred over ToyBox; ToolBox is the fallback and is returned
    // without an existence check.
    BusyBox busyBox = BusyBox.get();
    if (busyBox.exists()) return busyBox;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ToyBox toyBox = ToyBox.get();
      if (toyBox.exists()) return toyBox;
    }

    return ToolBox.get();
  }

  /**
   * Check if a tool can be found on the system
   *
   * @param tool the name of the tool
   */
  public static boolean checkTool(String tool) {
    String path = getTool(tool);
    if (path == null) {
      return false;
    }

    // getTool may return "binary applet"; only the binary token is inspected.
    String[] sub = path.split(" ");
    LocalFile file = new LocalFile(sub[0]);
    try {
      return file.getFilePermissions().mode >= 755;
    } catch (Exception e) {
      return file.canExecute();
    }
  }

  /**
   * Get the absolute path to a tool
   *
   * @param tool the name of the tool
   */
  public static String getTool(String tool) {
    // The first hit wins: executable /system/bin entry, then ToyBox (M and later), BusyBox and
    // ToolBox applets, then PATH and the files directory, where existence alone suffices.
    File file = new File("/system/bin", tool);
    if (file.exists() && file.canExecute()) {
      return file.getAbsolutePath();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ToyBox.get().exists() && ToyBox.get().hasUtil(tool)) {
      return ToyBox.get().getApplet(tool);
    } else if (BusyBox.get().exists() && BusyBox.get().hasUtil(tool)) {
      return BusyBox.get().getApplet(tool);
    } else if (ToolBox.get().exists() && ToolBox.get().hasUtil(tool)) {
      return ToolBox.get().getApplet(tool);
    } else {
      for (String binDir : Storage.PATH) {
        File binFile = new File(binDir, tool);
        if (binFile.exists()) {
          return binFile.getAbsolutePath();
        }
      }

      if (IOHelper.getContext() != null) {
        File binFile = new File(IOHelper.getContext().getFilesDir(), tool);
        if (binFile.exists()) {
          return binFile.getAbsolutePath();
        }
      }
    }
    return null;
  }

  /**
   * Try to find one of these tools
   *
   * @param tools the tools to test
   */
  public static String getTool(String... tools) {
    // Tries names in argument order and returns the first one found; null if none is found or no
    // names are given.
    for (String tool : tools) {
      String _tool = getTool(tool);
      if (_tool != null) {
        return _tool;
      }
    }
    return null;
  }

  /**
   * Find absolute paths to possible tools.
   *
   * @param tool the name of the tool
   * @return set with all possible tools at this time
   */
  public static Set<String> getTools(String tool) {
    // A LinkedHashSet keeps discovery order and drops repeats, so a path found both in /system/bin
    // and via PATH appears once; unlike getTool, every source contributes.
    Set<String> tools = new LinkedHashSet<>();
    {
      File file = new File("/system/bin", tool);
      if (file.exists()) {
        tools.add(file.getAbsolutePath());
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ToyBox.get().exists() && ToyBox.get().hasUtil(tool)) {
        tools.add(ToyBox.get().getApplet(tool));
      }
    }

    if (BusyBox.get().exists() && BusyBox.get().hasUtil(tool)) {
      tools.add(BusyBox.get().getApplet(tool));
    }

    if (ToolBox.get().exists() && ToolBox.get().hasUtil(tool)) {
      tools.add(ToolBox.get().getApplet(tool));
    }

    for (String binDir : Storage.PATH) {
      File binFile = new File(binDir, tool);
      if (binFile.exists()) {
        tools.add(binFile.getAbsolutePath());
      }
    }

    if (IOHelper.getContext() != null) {
      File binFile = new File(IOHelper.getContext().getFilesDir(), tool);
      if (binFile.exists()) {
        tools.add(binFile.getAbsolutePath());
      }
    }
    return tools;
  }

}
