package com.valdaza.apps.root;

import android.content.Context;
import android.text.TextUtils;

import com.valdaza.apps.root.shell.Shell;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RootCommands {

    private static final String TAG = "com.valdaza.apps.root.RootCommands";

    /** Wraps an argument in single quotes for the shell. */
    private static String shellQuote(final String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /** Abstraction for command 'cat' */
    public static String cat(final File file) {
        return cat(file.getAbsolutePath());
    }

    /** Abstraction for command 'cat' */
    public static String cat(final String file) {
        if (new File(file).canRead()) {
            return Root.execute("cat " + shellQuote(file)).stdout;
        } else {
            return Root.executeAsRoot("cat " + shellQuote(file)).stdout;
        }
    }

    /** Abstraction for command 'chgrp' */
    public static boolean chgrp(final String path, final String group) {
        String cmd = "chgrp " + group + " " + shellQuote(path);
        return Root.executeAsRoot(cmd).success();
    }

    /** Abstraction for command 'chmod' */
    public static boolean chmod(final File file, final String permission) {
        return chmod(file.getAbsolutePath(), permission);
    }

    /** Abstraction for command 'chmod' */
    public static boolean chmod(final String path, final String permission) {
        String cmd = "chmod " + permission + " " + shellQuote(path);
        return Root.executeAsRoot(cmd).success();
    }

    /** Abstraction for command 'chown' */
    public static boolean chown(final String path, final String... owner) {
        String cmd;
        if (owner.length == 2) {
            cmd = "chown " + owner[0] + ":" + owner[1] + " " + shellQuote(path);
        } else {
            cmd = "chown " + owner[0] + " " + shellQuote(path);
        }
        return Root.executeAsRoot(cmd).success();
    }

    /** Abstraction for command 'cp' */
    public static boolean cp(final File src, final File dst) {
        String busybox = RootUtils.findUtility("busybox");
        String cp;
        List<String> commands = new ArrayList<String>();
        if (src.isDirectory()) {
            cp = busybox + " cp -R " + shellQuote(src.toString());
            cp += " " + shellQuote(dst.toString());
            commands.add(cp);
            cp = "toolbox cp -R " + shellQuote(src.toString());
            cp += " " + shellQuote(dst.toString());
        } else {
            cp = busybox + " cp -f " + shellQuote(src.toString());
            cp += " " + shellQuote(dst.toString());
            commands.add(cp);
            cp = "cat " + shellQuote(src.toString());
            cp += " > " + shellQuote(dst.toString());
            commands.add(cp);
            cp = "dd if=" + shellQuote(src.toString());
            cp += " of=" + shellQuote(dst.toString());
        }
        commands.add(cp);
        for (String cmd : commands) {
            Shell.CommandResult cr = Root.executeAsRoot(cmd);
            if (cr.success()) {
                return true;
            }
        }
        return false;
    }

    /** Abstraction for command 'cp' */
    public static boolean cp(final String src, final String dst) {
        return cp(new File(src), new File(dst));
    }

    /**
     * Locates files on the system using the busybox found with the given
     * context.
     * 
     * @param context
     *            The context to use for finding/checking the busybox executable
     * @param path
     *            The full path to the directory to start searching from.
     * @param filenames
     *            The names of the files to search for.
     * 
     * @return A {@link List} of the files found.
     */
    public static List<File> find(final Context context, final String path, final String... filenames) {
        return find(RootUtils.getBusyboxUtil(context), false, false, path, filenames);
    }

    /** @see #find(String, boolean, boolean, String, String...) */
    public static List<File> find(final String find, final boolean iname, final String path, final String... filenames) {
        return find(find, false, iname, path, filenames);
    }

    /**
     * Locates files on the system.
     * 
     * @param find
     *            The busybox path used to run <code>find</code>.
     * @param failsafe
     *            Whether to keep only files that {@link Root#fileExists(File)}
     *            confirms.
     * @param iname
     *            Whether to match names case-insensitively.
     * @param path
     *            The full path to the directory to start searching from.
     * @param filenames
     *            The names of the files to search for.
     * @return A {@link List} containing the files found; an empty list rather
     *         than <code>null</code> is returned if there were errors.
     */
    public static List<File> find(String find, final boolean failsafe, final boolean iname, final String path, final String... filenames) {
        List<File> files = new ArrayList<File>();

        String name = null;
        if (iname) {
            name = "-iname";
        } else {
            name = "-name";
        }

        find += " find " + shellQuote(path) + " -type f";

        if (filenames != null && filenames.length != 0) {
            find += " \\( " + name + " " + filenames[0];
            for (int i = 1; i < filenames.length; i++) {
                find += " -o " + name + " " + filenames[i];
            }
            find += " \\)";
        }

        List<String> strFiles = new ArrayList<String>();
        Shell.CommandResult cr = Root.executeAsRoot(find);
        if (cr.success() && cr.stdout != null) {
            strFiles.addAll(Arrays.asList(cr.stdout.split("[\r\n]+")));
            // from str[] to File[]
            for (String file : strFiles) {
                File tmp = new File(file);
                if (failsafe && !Root.fileExists(tmp)) continue;
                files.add(tmp);
            }
        }

        return files;
    }

    /** Locates files on the system. */
    public static List<File> find(final String path, final String... filenames) {
        return find(RootUtils.getBusyboxUtil(), false, false, path, filenames);
    }

    /** Abstraction for command 'getprop' */
    public static String getprop(String property, final String defaultValue) {
        String value = null;
        // Use reflection first
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");

            Method get = systemProperties.getMethod("get", new Class[] { String.class });

            value = (String) get.invoke(null, new Object[] { property });
        } catch (Exception e) {
            // do nothing
        }
        // Try command line
        if (value == null) {
            Shell.CommandResult res = Root.execute("getprop " + property);
            if (res != null) {
                value = res.stdout;
            }
        }
        if (TextUtils.isEmpty(value)) {
            value = defaultValue;
        }

        return value;
    }

    /** Abstraction for command 'head' */
    public static String head(final File file, final int lines) {
        return head(file.getAbsolutePath(), lines);
    }

    /** Abstraction for command 'head' */
    public static String head(final String file, final int lines) {
        Shell shell = new Shell.BourneShell();
        if (!new File(file).canRead()) {
            shell = new Shell.RootShell();
        }
        String busybox = RootUtils.getBusyboxUtil();
        String command = busybox + " head -n " + lines + " " + shellQuote(file);
        Shell.CommandResult cr = shell.run(command);

        return cr.stdout;
    }

    /** Abstraction for command 'kill' */
    public static boolean kill(final String process) {
        String busybox = RootUtils.findUtility("busybox");

        if (Root.executeAsRoot("killall " + process).success()) {
            return true;
        }

        String pid = pidof(process);
        if (pid == null) {
            return false;
        } else if (!Root.executeAsRoot(busybox + " kill -9 " + pid).success()) {
            return false;
        } else {
            return true;
        }
    }

    /** Abstraction for command 'mkdir' */
    public static boolean mkdir(final File file) {
        return mkdir(file.getAbsolutePath());
    }

    /** Abstraction for command 'mkdir' */
    public static boolean mkdir(final String path) {
        String busybox = RootUtils.getBusyboxUtil();
        String cmd = "mkdir -p " + shellQuote(path);
        String altCmd = busybox + " " + cmd;
        if (Root.executeAsRoot(cmd).success()) {
            return true;
        }
        if (Root.executeAsRoot(altCmd).success()) {
            return true;
        }
        if (Root.executeAsRoot("toolbox " + cmd).success()) {
            return true;
        }
        return false;
    }

    /** Abstraction for command 'mv' */
    public static boolean mv(final File s, final File d) {
        return mv(s.getAbsolutePath(), d.getAbsolutePath());
    }

    /** Abstraction for command 'mv' */
    public static boolean mv(final String src, final String dst) {
        String busybox = RootUtils.findUtility("busybox");
        String[] commands = new String[]{
                busybox + " mv " + shellQuote(src) + " " + shellQuote(dst),
                busybox + " mv -f " + shellQuote(src) + " " + shellQuote(dst),
                "toolbox mv " + shellQuote(src) + " " + shellQuote(dst)
        };
        for (String cmd : commands) {
            Shell.CommandResult cr = Root.executeAsRoot(cmd);
            if (cr.success()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Abstraction for command 'pidof'. Used by {@link #kill(String)}.
     */
    public static String pidof(final String process) {
        String busybox = RootUtils.findUtility("busybox");
        String command = busybox + " pidof " + process;
        return Root.executeAsRoot(command).stdout;
    }

    /** Abstraction for command 'rm' */
    public static boolean rm(final File file) {
        String busybox = RootUtils.findUtility("busybox");
        String rm;
        if (file.isDirectory()) {
            rm = busybox + " rm -rf " + shellQuote(file.toString());
        } else {
            if (file.delete()) {
                return true;
            }
            rm = busybox + " rm -f " + shellQuote(file.toString());
        }
        return Root.executeAsRoot(rm).success();
    }

    /** Abstraction for command 'rm' */
    public static boolean rm(final String path) {
        return rm(new File(path));
    }

    /** @see #symlink(String, String) */
    public static boolean symlink(final File target, final File link) {
        return symlink(target.getAbsolutePath(), link.getAbsolutePath());
    }

    /** Abstraction for command 'ln -s' */
    public static boolean symlink(final String target, final String link) {
        String command = "ln -s " + shellQuote(target) + " " + shellQuote(link);
        File parent = new File(link).getParentFile();
        Shell shell;

        if (parent != null && !parent.exists()) mkdir(parent);
        if (new File(target).canRead() && parent != null && parent.canWrite()) {
            shell = new Shell.BourneShell();
        } else {
            shell = new Shell.RootShell();
        }
        // first attempt without busybox
        Shell.CommandResult cr = shell.run(command);
        if (cr.success()) return true;
        // second attempt with busybox
        cr = shell.run(RootUtils.getBusyboxUtil() + " " + command);
        if (cr.success()) return true;
        // last attempt with toolbox
        cr = shell.run("toolbox " + command);
        if (cr.success()) return true;
        return false;
    }

    /** Abstraction for command 'tar' */
    public static final boolean tar(final Context context, final File archive, final String... files) {
        return tar(RootUtils.getBusyboxUtil(context), archive, files);
    }

    /** Abstraction for command 'tar' */
    public static final boolean tar(final File archive, final String... files) {
        return tar(RootUtils.getBusyboxUtil(), archive, files);
    }

    /** Abstraction for command 'tar' */
    public static final boolean tar(String busybox, File archive, List<File> files) {
        StringBuilder tarCommand = new StringBuilder();
        tarCommand.append(busybox + " tar -czf ");
        tarCommand.append(shellQuote(archive.getAbsolutePath()));
        for (File file : files) {
            tarCommand.append(" " + shellQuote(file.toString()));
        }

        return Root.executeAsRoot(tarCommand.toString()).success();
    }

    /** Abstraction for command 'tar' */
    public static final boolean tar(String busybox, File archive, String... files) {
        StringBuilder tarCommand = new StringBuilder();
        tarCommand.append(busybox + " tar -czf ");
        tarCommand.append(shellQuote(archive.getAbsolutePath()));
        for (String file : files) {
            tarCommand.append(" " + shellQuote(file));
        }

        return Root.executeAsRoot(tarCommand.toString()).success();
    }

}
