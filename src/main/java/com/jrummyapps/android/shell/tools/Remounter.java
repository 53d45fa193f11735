/*
 * Records a path's mount point and its mount option once, at construction, so callers can remount
 * it read-write or read-only and later restore that recorded option, typically on(path),
 * mountReadWrite(), the write, then mountOriginal().
 */
package com.jrummyapps.android.shell.tools;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jrummyapps.android.io.storage.MountPoint;

import java.io.File;

public class Remounter {

  public static final String RW = "rw";
  public static final String RO = "ro";

  @NonNull
  private final String path;
  @Nullable
  private final MountPoint mountPoint;
  @Nullable
  private final String originalMountOption;

  private Remounter(@NonNull String path) {
    this.path = path;
    // If this lookup returns null, every remount method does nothing and reports a fixed result.
    mountPoint = MountPoint.getMountPoint(path);
    // Snapshot used later by mountOriginal.
    originalMountOption = mountPoint == null ? null : mountPoint.getMountOption();
  }

  public static Remounter on(@NonNull File file) {
    return new Remounter(file.getAbsolutePath());
  }

  public static Remounter on(@NonNull String path) {
    return new Remounter(path);
  }

  /**
   * Gets a {@link MountPoint} that describes a mount point.
   *
   * @return {@link MountPoint} object or null if cannot determine
   */
  @Nullable
  public MountPoint getMountPoint() {
    return mountPoint;
  }

  @Nullable
  public String getOriginalMountOption() {
    return originalMountOption;
  }

  public boolean isOriginalMountOption() {
    // True when no mount point was found or the snapshot equals the option mountPoint reports.
    return mountPoint == null || TextUtils.equals(getOriginalMountOption(), mountPoint.getMountOption());
  }

  public boolean mountOriginal() {
    // Succeeds without remounting when there is no mount point or nothing differs; otherwise
    // remounts to the snapshot.
    return mountPoint == null || isOriginalMountOption() || mountPoint.remount(originalMountOption);
  }

  /**
   * Remounts path as read-only.
   */
  public boolean mountReadOnly() {
    // False when no mount point was found.
    return mountPoint != null && mountPoint.remount(Remounter.RO);
  }

  /**
   * Remounts path as read-write.
   */
  public boolean mountReadWrite() {
    return mountPoint != null && mountPoint.remount(Remounter.RW);
  }



}
