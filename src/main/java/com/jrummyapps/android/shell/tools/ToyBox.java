/*
 * Keeps one lazily created ToyBox and lists its applets by running the toybox binary with no
 * arguments through sh.
 */
package com.jrummyapps.android.shell.tools;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A wrapper to make using ToyBox easier
 */
public class ToyBox extends Box {

  /**
   * Volatile so the double-checked lock in get() hands out a fully built instance.
   */
  private static volatile ToyBox instance;

  private ToyBox() {
    super("toybox");
  }

  public static ToyBox get() {
    if (instance == null) {
      synchronized (ToyBox.class) {
        if (instance == null) {
          instance = new ToyBox();
        }
      }
    }
    return instance;
  }

  /**
   * Run without arguments, toybox lists its applets separated by white space.
   */
  @NonNull
  @Override
  public List<String> getApplets() {
    if (applets == null) {
      applets = new ArrayList<>();
      // The list is cached even when the run fails, so a failure leaves it empty for good.
      CommandResult result = Shell.SH.run("\"" + path + "\"");
      if (result.success() && !TextUtils.isEmpty(result.stdout)) {
        // Trimming first keeps leading whitespace from adding an empty first applet.
        Collections.addAll(applets, result.stdout.trim().split("\\s+"));
      }
    }
    return applets;
  }
}
