/*
 * Builds root shell commands that reboot, shut down, enter recovery or the bootloader, hot-reboot,
 * or restart the status bar, and reports whether one of them succeeded. Each command runs through
 * Root.executeAsRoot, and reboot tries its candidate commands in a fixed order, stopping at the
 * first success. For the special recovery option, a command picked by matching Build.DEVICE or
 * Build.MODEL is tried first, with the generic "reboot recovery" as the fallback. An instance only
 * stores one option for a later execute call.
 */
package com.valdaza.apps.root;

import android.os.Build;

public class Rebooter {

    /**
     * Set once by the constructor and read only by execute; null here would make the switch in
     * reboot throw.
     */
    private RebootOption mRebootOption;

    public enum RebootOption {
        Reboot, Hot_Reboot, Shutdown, Reboot_Recovery, Special_Reboot_Recovery, Reboot_Bootloader, Restart_Statusbar
    }

    public Rebooter(RebootOption mRebootOption) {
        this.mRebootOption = mRebootOption;
    }

    /**
     * Compares the device and model names exactly and case-sensitively against a fixed list, and
     * the first match wins. Several names share the same command string. It returns null when
     * nothing matches, which rebootRecovery takes as the cue to use the generic recovery reboot.
     */
    public static String getSpecialRebootRecoveryCommand() {
        String Device = Build.DEVICE;
        String Model = Build.MODEL;
        if (Device.equals("droidx") || (Model.equals("droidx"))) {
            return "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (Device.equals("shadow") || (Model.equals("shadow"))) {
            return "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (Device.equals("droid2") || (Model.equals("droid2"))) {
            return "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (Device.equals("vega") || (Model.equals("vega"))) {
            return "echo start > /proc/ota";
        } else if (Device.equals("encore") || (Model.equals("encore"))) {
            return "dd if=/dev/zero of=/rom/bcb bs=64 count=1 ; echo 'recovery' >> /rom/bcb ; reboot";
        } else if (Device.equals("captivatemtd") || (Model.equals("captivatemtd"))) {
            return "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (Device.equals("showcasemtd") || (Model.equals("showcasemtd"))) {
            return "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (Device.equals("mesmerizemtd") || (Model.equals("mesmerizemtd"))) {
            return "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (Device.equals("fascinatemtd") || (Model.equals("fascinatemtd"))) {
            return "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (Device.equals("vibrantmtd") || (Model.equals("vibrantmtd"))) {
            return "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (Device.equals("galaxysbmtd") || (Model.equals("galaxysbmtd"))) {
            return "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (Device.equals("galaxysmtd") || (Model.equals("galaxysmtd"))) {
            return "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (Device.equals("p999") || (Model.equals("p999"))) {
            return "echo 'boot-recovery' | dd of=/dev/block/mmcblk0p3 seek=6144 bs=1 ; reboot";
        } else if (Device.equals("p990") || (Model.equals("p990"))) {
            return "echo 'boot-recovery' | dd of=/dev/block/mmcblk0p3 seek=6144 bs=1 ; reboot";
        } else if (Device.equals("p920") || (Model.equals("p920"))) {
            return "echo '518 R 1' > /sys/kernel/kobject_lge_nvdata/dynamic_nvdata_raw_write ; reboot";
        } else if (Device.equals("droid2we") || (Model.equals("droid2we"))) {
            return "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (Device.equals("targa") || (Model.equals("targa"))) {
            return "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (Device.equals("daytona") || (Model.equals("daytona"))) {
            return "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (Device.equals("solana") || (Model.equals("solana"))) {
            return "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (Device.equals("epicmtd") || (Model.equals("epicmtd"))) {
            return "/system/xbin/busybox devmem 0x57fff800 32 0x5EC0B007; sync ; reboot";
        } else if (Device.equals("maserati") || (Model.equals("maserati"))) {
            return "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (Device.equals("spyder") || (Model.equals("spyder"))) {
            return "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (Device.equals("p1") || (Model.equals("p1"))) {
            return "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (Device.equals("p1c") || (Model.equals("p1c"))) {
            return "echo 1 > /cache/.startrecovery ; sync ; reboot";
        }
        return null;
    }

    /**
     * Resolves two candidates: the reboot binary found on the path, then a packaged asset reached
     * with su access. A missing asset becomes the bare name "reboot", and a missing path entry
     * becomes the asset. So rebootPath is never null, and if the path lookup fails, the same
     * command is simply tried twice. Example: the path lookup gives "/system/bin/reboot" and there
     * is no asset, so Reboot_Recovery runs "/system/bin/reboot recovery" and then "reboot
     * recovery".
     */
    public static boolean reboot(RebootOption option) {

        String rebootPath = RootUtils.findUtilityInPath("reboot");
        String rebootAsset = RootUtils.getAssetFromPackageWithSuAccess("reboot");
        // The asset must be defaulted before the path check so the path fallback below never
        // copies a null.
        if (rebootAsset == null)
            rebootAsset = "reboot";
        if (rebootPath == null)
            rebootPath = rebootAsset;

        switch (option) {
            case Reboot:
                if (Root.executeAsRoot(rebootPath).success())
                    return true;
                if (Root.executeAsRoot(rebootAsset).success())
                    return true;
                // Falls through to the false return once both candidates have failed.
                break;
            case Reboot_Bootloader:
                if (Root.executeAsRoot(rebootPath + " bootloader").success())
                    return true;
                if (Root.executeAsRoot(rebootAsset + " bootloader").success())
                    return true;
                break;
            case Reboot_Recovery:
                if (Root.executeAsRoot(rebootPath + " recovery").success())
                    return true;
                if (Root.executeAsRoot(rebootAsset + " recovery").success())
                    return true;
                break;
            case Special_Reboot_Recovery: {
                // rebootRecovery comes back here only with Reboot_Recovery, never
                // Special_Reboot_Recovery, so the two methods cannot recurse endlessly.
                return rebootRecovery();
            }
            case Shutdown:
                // The "-p" argument is what turns the reboot binary into a power-off; it follows
                // the same two-candidate order as the other reboot options.
                if (Root.executeAsRoot(rebootPath + " -p").success())
                    return true;
                if (Root.executeAsRoot(rebootAsset + " -p").success())
                    return true;
                break;
            case Restart_Statusbar: {
                String busyboxPath = RootUtils.findUtilityInPath("busybox");
                // Kills the system UI process through busybox killall, first with busybox found on
                // the path. The packaged busybox is tried only when that fails and the asset
                // exists.
                if (Root.executeAsRoot(new String[]{busyboxPath + " killall com.android.systemui"}).success())
                    return true;
                String busyboxAsset = RootUtils.getAssetFromPackageWithSuAccess("busybox");
                return busyboxAsset != null && Root.executeAsRoot(new String[]{busyboxAsset + " killall com.android.systemui"}).success();
            }
            case Hot_Reboot: {
                String busyboxPath = RootUtils.findUtilityInPath("busybox");
                // Kills zygote first and system_server second. The packaged busybox repeats both
                // attempts only if neither path attempt succeeds.
                if (Root.executeAsRoot(busyboxPath + " killall zygote").success())
                    return true;
                if (Root.executeAsRoot(busyboxPath + " killall system_server").success())
                    return true;
                String busyboxAsset = RootUtils.getAssetFromPackageWithSuAccess("busybox");
                if (busyboxAsset != null) {
                    if (Root.executeAsRoot(busyboxAsset + " killall zygote").success())
                        return true;
                    if (Root.executeAsRoot(busyboxAsset + " killall system_server").success())
                        return true;
                }
                break;
            }
        }
        // Reached only when every attempt for a bare-reboot, bootloader, recovery, shutdown or
        // hot-reboot option has failed.
        return false;
    }

    /**
     * Returns true as soon as either the device-specific command or the generic recovery reboot
     * reports success. The generic route runs only when no device-specific command matched or that
     * command failed.
     */
    public static boolean rebootRecovery() {
        String command = Rebooter.getSpecialRebootRecoveryCommand();
        boolean success = false;
        if (command != null) {
            success = Root.executeAsRoot(command).success();
        }
        if (!success) {
            success = Rebooter.reboot(RebootOption.Reboot_Recovery);
        }
        return success;
    }

    /**
     * Delegates to the static reboot with the stored option, so it behaves exactly like calling
     * reboot directly.
     */
    public boolean execute() {
        return reboot(mRebootOption);
    }
}
