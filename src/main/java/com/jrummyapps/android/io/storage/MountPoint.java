package com.jrummyapps.android.io.storage;

import com.valdaza.apps.root.Remounter;

/**
 * A mount point from /proc/mounts, remounted through {@link Remounter}.
 */
public class MountPoint extends Remounter.Mount {

    private MountPoint(Remounter.Mount mount) {
        super(mount.device, mount.mountPoint, mount.fileSystemType, mount.mountOption);
    }

    /**
     * @return the mount point holding the path, or null if none is found
     */
    public static MountPoint getMountPoint(String path) {
        Remounter.Mount mount = Remounter.getMountFromPath(path);
        return mount == null ? null : new MountPoint(mount);
    }

    public static MountPoint findMountPoint(String path) throws MountPointNotFoundException {
        MountPoint mountPoint = getMountPoint(path);
        if (mountPoint == null) {
            throw new MountPointNotFoundException(path);
        }
        return mountPoint;
    }

    /** "ro" or "rw". */
    public String getMountOption() {
        return getCurrentMount();
    }

    public boolean isReadOnly() {
        return Remounter.READ_ONLY.equals(getMountOption());
    }

    /**
     * Remounts with the option ("ro" or "rw") and keeps it as the current one on success.
     */
    public boolean remount(String option) {
        if (!Remounter.remount(this, option)) {
            return false;
        }
        mountOption = option;
        return true;
    }

    public static class MountPointNotFoundException extends Exception {

        public MountPointNotFoundException(String path) {
            super("No mount point found for " + path);
        }
    }
}
