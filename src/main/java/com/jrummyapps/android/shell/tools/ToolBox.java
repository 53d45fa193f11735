package com.jrummyapps.android.shell.tools;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper to make using Android's toolbox easier
 */
public class ToolBox extends Box {

  private static volatile ToolBox instance;

  private ToolBox() {
    super("toolbox");
  }

  public static ToolBox get() {
    if (instance == null) {
      synchronized (ToolBox.class) {
        if (instance == null) {
          instance = new ToolBox();
        }
      }
    }
    return instance;
  }

  /**
   * toolbox does not list its applets, so they are the names of the links to it beside it.
   */
  @NonNull
  @Override
  public List<String> getApplets() {
    if (applets == null) {
      applets = new ArrayList<>();
      for (String link : getSymlinks()) {
        applets.add(new File(link).getName());
      }
    }
    return applets;
  }
}
