package com.valdaza.apps.root;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.file.Paths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class allows you to easily change the mount options of the file systems.
 * <br>
 * <br>
 * You should <strong>NOT</strong> use the remount methods in the UI thread, use
 * AsyncTask or a new Thread as running remount commands through the shell
 * may/will hang the UI thread.
 */
public class Remounter {

    private static final String TAG = "Remounter";
    public static final String READ_ONLY = "ro";
    public static final String READ_WRITE = "rw";
    public static final String PROC_MOUNTS = "/proc/mounts";

    /**
     * Represents a file system mount point.
     */
    public static class Mount {
        public String device;
        public String mountPoint;
        public String fileSystemType;
        public String mountOption;

        public Mount(String device, String mountPoint, String fileSystemType, String mountOption) {
            this.device = device;
            this.mountPoint = mountPoint;
            this.fileSystemType = fileSystemType;
            this.mountOption = mountOption;
        }

        /**
         * Expects at least four fields in /proc/mounts order: device, mount point, type, options.
         * Callers only pass lines that split into exactly six.
         */
        public Mount(String[] mountLine) {
            device = mountLine[0];
            mountPoint = mountLine[1];
            fileSystemType = mountLine[2];
            mountOption = mountLine[3];
        }

        /**
         * The first comma-separated option is the access mode, e.g. "rw,relatime,data=ordered"
         * gives "rw". Returns an empty string when no options are set.
         */
        public String getCurrentMount() {
            if (mountOption != null) {
                return mountOption.split(",")[0];
            }
            return "";
        }

    }

    public static String getCurrentMount(Mount mount) {
        if (mount != null) {
            return mount.getCurrentMount();
        }
        return "";
    }

    /**
     * Tries the exact mount point first, then the closest enclosing mount. Returns an empty string
     * when neither is found.
     */
    public static String getCurrentMount(String path) {
        Mount mount = getMount(path);
        if (mount == null) {
            mount = getMountFromPath(path);
        }
        if (mount != null) {
            return mount.getCurrentMount();
        }
        return "";
    }

    /**
     * Only exact matches on the mount point field count, not parent directories. Returns null when
     * the file cannot be read or no six-field line matches.
     */
    public static Mount getMount(String mountPoint) {
        String line;
        String[] words;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(PROC_MOUNTS), 256);
            while ((line = reader.readLine()) != null) {
                words = line.split("\\s+");
                if (words.length == 6) {
                    if (words[1].equals(mountPoint)) {
                        reader.close();
                        return new Mount(words);
                    }
                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, PROC_MOUNTS + " does not exist");
        } catch (IOException e) {
            Log.d(TAG, "Error reading " + PROC_MOUNTS);
        }
        return null;
    }

    /**
     * Example: "rw" for device /dev/block/x mounted at /system gives "mount -o remount,rw
     * /dev/block/x /system".
     */
    public static String getMountCommand(Mount mount, String mountOption) {
        return String.format("mount -o remount,%s %s %s", mountOption, mount.device, mount.mountPoint);
    }

    public static String getMountCommand(String path, String mountOption) {
        Mount mount = getMountFromPath(path);
        return getMountCommand(mount, mountOption);
    }

    /**
     * Returns the best match for mount point from the given file.
     * 
     * @param file The file to get the mount point from
     * @return The closest match for a mount point from the given file
     */
    public static Mount getMountFromFile(File file) {
        return getMountFromPath(file.getAbsolutePath());
    }

    /**
     * Returns the best match for mount point from the given path.
     * 
     * @param path The path to get the mount point from
     * @return The closest match for a mount point from the given path
     */
    public static Mount getMountFromPath(String path) {
        String tmpPath = path;

        // Resolves symlinks and ".." so the path can match the strings in /proc/mounts. On failure
        // the raw path is used as given.
        try {
            tmpPath = new File(path).getCanonicalPath();
        } catch (IOException e) {
        }

        List<Mount> mounts = getMounts();
        // Walks toward the root until some mount point equals the path, e.g. "/system/app/a.apk",
        // then "/system/app", then "/system". "/" is checked last, after which the loop stops and
        // null is returned.
        while (tmpPath != null && mounts != null) {
            for (Mount mp : mounts) {
                if (mp.mountPoint.equals(tmpPath)) {
                    return mp;
                }
            }

            if (tmpPath.equals("/"))
                break;
            else {
                tmpPath = new File(tmpPath).getParent();
                // A relative path runs out of parents before reaching "/", so the walk continues
                // at "/".
                if (tmpPath == null) {
                    tmpPath = "/";
                }
            }
        }
        return null;
    }

    /**
     * Never returns null: the direct read comes first, then the shell. An empty list means both
     * gave nothing.
     */
    public static List<Mount> getMounts() {
        List<Mount> mountList = new ArrayList<Remounter.Mount>();

        if (new File(PROC_MOUNTS).canRead()) {
            try {
                // Read /proc/mounts for mount points
                BufferedReader reader = new BufferedReader(new FileReader(PROC_MOUNTS));
                try {
                    String line;
                    String words[];
                    while ((line = reader.readLine()) != null) {
                        words = line.split("\\s+");
                        if (words.length == 6) {
                            mountList.add(new Mount(words));
                        }
                    }
                } finally {
                    reader.close();
                }

                // An empty direct read also falls through to the shell read.
                if (!mountList.isEmpty()) {
                    return mountList;
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed reading " + PROC_MOUNTS, e);
                // Drops lines read before the error so the shell results are not appended to a
                // partial list.
                mountList.clear();
            }
        }

        // Fall back to reading the mount points through the shell
        Shell.CommandResult command = Root.execute("cat \"" + PROC_MOUNTS + "\"");

        if (command.success() && !TextUtils.isEmpty(command.stdout)) {
            String str[] = command.stdout.split("\n");
            for (String line : str) {
                String words[] = line.split("\\s+");
                if (words.length == 6) {
                    mountList.add(new Mount(words));
                }
            }
        }
        return mountList;
    }

    /**
     * A null mount yields "" and so counts as neither ro nor rw.
     */
    public static boolean isMountedRo(Mount mount) {
        return getCurrentMount(mount).equals("ro");
    }

    public static boolean isMountedRo(String mountPoint) {
        return isMountedRo(getMount(mountPoint));
    }

    public static boolean isMountedRw(Mount mount) {
        return getCurrentMount(mount).equals(READ_WRITE);
    }

    public static boolean isMountedRw(String mountPoint) {
        return isMountedRw(getMount(mountPoint));
    }

    /**
     * Environment.getRootDirectory() is the system partition directory, not "/".
     */
    public static boolean mountRootRo() {
        return remount(Environment.getRootDirectory(), READ_ONLY);
    }

    public static boolean mountRootRw() {
        return remount(Environment.getRootDirectory(), READ_WRITE);
    }

    public static boolean mountSystemRo() {
        return remount(Paths.ANDROID_ROOT, READ_ONLY);
    }

    public static boolean mountSystemRw() {
        return remount(Paths.ANDROID_ROOT, READ_WRITE);
    }

    public static boolean remount(Mount mount, String mountOption) {
        // Nothing is run when the first option already equals the requested mode, and this also
        // counts as success.
        if (getCurrentMount(mount).equals(mountOption)) {
            Log.i(TAG, mount.mountPoint + " is already mounted " + mountOption);
            return true;
        }

        String mountCommand = getMountCommand(mount, mountOption);
        boolean success = false;
        String busybox = RootUtils.findUtility("busybox");

        // /system gets a plain remount first, without the device argument
        if (mount.mountPoint.equals("/system")) {
            mountCommand = "mount -o remount," + mountOption + " /system";
            if (Root.executeAsRoot(mountCommand).success())
                return true;
            else // Try BusyBox Version just in case
                if (Root.executeAsRoot(busybox + " mount -o remount," + mountOption + " " + mount.mountPoint).success())
                    return true;
        }

        // Runs for every mount point, including /system after both attempts above fail. Tries
        // busybox with device and mount point, then busybox with the mount point only.
        success = Root.executeAsRoot(busybox + " " + mountCommand).success();

        if (!success) // Try BusyBox Version just in case
            success = Root.executeAsRoot(busybox + " mount -o remount," + mountOption + " " + mount.mountPoint).success();

        return success;
    }

    public static boolean remount(File file, String mountoption) {
        return remount(file.getAbsolutePath(), mountoption);
    }

    /**
     * Returns false for null arguments or when no enclosing mount is found; otherwise returns the
     * remount result.
     */
    public static boolean remount(String path, String mountOption) {
        if (path != null && mountOption != null) {
            Mount mount = getMountFromPath(path);
            if (mount != null) {
                return remount(mount, mountOption);
            }
        }
        return false;
    }

    /**
     * Mounts the given path as read-only
     * 
     * @param path The path to mount as read-only
     * @return Whether the read-only command was successful or not
     */
    public static boolean ro(File path) {
        return remount(path, READ_ONLY);
    }

    /**
     * Mounts the given path as read-only
     * 
     * @param path The path to mount as read-only
     * @return Whether the read-only command was successful or not
     */
    public static boolean ro(String path) {
        return remount(path, READ_ONLY);
    }

    /**
     * Mounts the given path as read-write
     * 
     * @param path The path to mount as read-write
     * @return Whether the read-write command was successful or not
     */
    public static boolean rw(File path) {
        return remount(path, READ_WRITE);
    }

    /**
     * Mounts the given path as read-write
     * 
     * @param path The path to mount as read-write
     * @return Whether the read-write command was successful or not
     */
    public static boolean rw(String path) {
        return remount(path, READ_WRITE);
    }
}
