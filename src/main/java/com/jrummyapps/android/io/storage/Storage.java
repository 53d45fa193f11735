/*
 * Decides by canonical paths whether a LocalFile is a storage volume's root or lies under one, for
 * the internal storage path or any secondary volume; also splits $PATH into its directories.
 */
package com.jrummyapps.android.io.storage;

import com.jrummyapps.android.io.files.LocalFile;
import com.valdaza.apps.util.file.Paths;

import java.io.File;
import java.io.IOException;

/**
 * The binary search path and the phone's storage volumes.
 */
public class Storage {

    /** The directories of $PATH, in order. */
    public static final String[] PATH = System.getenv("PATH").split(":");

    /**
     * @return the file with every symbolic link resolved, or the file itself if that fails
     */
    public static File readlink(File file) {
        try {
            // Canonical form follows links and drops "." and "..", so two spellings of one volume
            // compare equal.
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file;
        }
    }

    public static boolean isPrimaryStorage(LocalFile file) {
        return isStorage(file, Paths.INTERNAL_STORAGE);
    }

    public static boolean isOnPrimaryStorage(LocalFile file) {
        return isOnStorage(file, Paths.INTERNAL_STORAGE);
    }

    public static boolean isRemovableStorage(LocalFile file) {
        File[] volumes = Paths.getSecondaryStorageDirectories();
        // A null volume list counts as no volumes, which gives false.
        for (int i = 0; volumes != null && i < volumes.length; i++) {
            if (isStorage(file, volumes[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOnRemovableStorage(LocalFile file) {
        File[] volumes = Paths.getSecondaryStorageDirectories();
        for (int i = 0; volumes != null && i < volumes.length; i++) {
            if (isOnStorage(file, volumes[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStorage(File file, File volume) {
        return readlink(file).equals(readlink(volume));
    }

    private static boolean isOnStorage(File file, File volume) {
        String path = readlink(file).getPath(), root = readlink(volume).getPath();
        // The separator keeps a sibling such as /storage/sdcard10 out of /storage/sdcard1, and the
        // root itself also counts as on the volume.
        return path.equals(root) || path.startsWith(root + File.separator);
    }
}
