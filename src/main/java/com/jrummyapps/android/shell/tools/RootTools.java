package com.jrummyapps.android.shell.tools;

import com.jrummyapps.android.io.files.LocalFile;
import com.jrummyapps.android.roottools.commands.ShellCommand;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Root commands on files, run by {@link ShellCommand}.
 */
public class RootTools {

  public static boolean chmod(String mode, File... files) {
    return ShellCommand.chmod(mode, files);
  }

  public static String md5sum(LocalFile file) {
    return ShellCommand.md5sum(file);
  }

  public static String sha1(LocalFile file) {
    return ShellCommand.sha1sum(file);
  }

  /**
   * @see Box#getTool(String...)
   */
  public static String getTool(String... tools) {
    return Box.getTool(tools);
  }

  /**
   * The root shell sees the same paths as the app.
   */
  public static String getPathForRootShell(File file) {
    return file.getAbsolutePath();
  }

  public static CommandResult remountThenRun(File file, String command) {
    return remountThenRun(new File[]{file}, command);
  }

  /**
   * Runs the command as root with the files' mount points read-write, then mounts them back as
   * they were.
   */
  public static CommandResult remountThenRun(File[] files, String command) {
    List<Remounter> remounters = new ArrayList<>();
    for (File file : files) {
      Remounter remounter = Remounter.on(file);
      remounter.mountReadWrite();
      remounters.add(remounter);
    }
    CommandResult result = Shell.SU.run(command);
    for (Remounter remounter : remounters) {
      remounter.mountOriginal();
    }
    return result;
  }
}
