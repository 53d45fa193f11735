/*
 * Static helpers for a ROM installer: a changelog dialog, download and install path mapping,
 * unified-build lookup, recovery and flashable-zip detection, upgrade tracking and rebooting. The
 * unified-build table pairs a shared codename with its variant codenames, and getUnifiedBuildName
 * scans it. isUnifiedBuild is a null check on that lookup. getDlPath places a URL's file under the
 * downloads directory, and getInstallPath rewrites a storage path into its /sdcard form. Root
 * shell commands back the recovery version check and the fallback zip inspection. reboot runs on a
 * worker thread and posts UI work back through a Handler created on the calling thread.
 */
package com.valdaza.apps.rom.installer.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;

import com.devspark.appmsg.AppMsg;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.rom.installer.activities.RomInstallerActivity;
import com.valdaza.apps.rom.installer.activities.RomInstallerPreferences;
import com.valdaza.apps.rom.installer.activities.WelcomeActivity;
import com.valdaza.apps.rom.installer.premium.PremiumVersion;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.file.Paths;
import com.valdaza.apps.util.main.Prefs;
import com.valdaza.apps.util.ui.Font;
import com.jrummyapps.rominstaller.R;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds only static members and no instance state, so every method can be called without creating
 * an object.
 */
public class RomUtils {

    /**
     * Computed once, when the class initialises, from Root.getSdcardPath(). It ends with a slash
     * so getDlPath can append a relative name directly. It is not final, so it can be reassigned
     * at runtime, and every later getDlPath call uses the new value.
     */
    public static String ROM_DOWNLOADS_DIR = Root.getSdcardPath() + "/romtoolbox/downloads/";

    /**
     * Shared codenames for unified builds. Each one pairs with a variant array in UNIFIED_BUILDS
     * and is what getUnifiedBuildName returns.
     */
    public static final String UNIFIED_MOTO8960dt_CODENAME = "moto_msm8960dt";
    public static final String UNIFIED_MOTO8960_CODENAME = "moto_msm8960";
    public static final String UNIFIED_GALAXY_S4_CODENAME = "jflte";
    public static final String UNIFIED_GALAXY_S3_CODENAME = "d2lte";
    public static final String UNIFIED_HTC_ONE_M8 = "m8";

    public static final String UNIFIED_NOTE3_CODENAME = "hlte";

    /**
     * Variant codenames that resolve to UNIFIED_MOTO8960dt_CODENAME. Matching in
     * getUnifiedBuildName is exact and case-sensitive.
     */
    public static final String[] MOTO8960dt_CODENAMES = {
            "xt1053", "xt1058", "xt1060", "xt1055", "xt1080"
    };

    /**
     * Variant codenames for UNIFIED_MOTO8960_CODENAME. A repeated entry changes nothing, because
     * the lookup returns on the first match.
     */
    public static final String[] MOTO8960_CODENAMES = {
            "xt897", "xt901", "xt905", "xt907",
            "xt905", "xt925", "xt926", "mb886",
            "xt897c"
    };

    /**
     * Variant codenames that resolve to UNIFIED_GALAXY_S4_CODENAME.
     */
    public static final String[] GALAXY_S4_CODENAMES = {
            "jflteatt", "jfltecan", "jfltecri", "jfltecsp", "jfltespr",
            "jfltetmo", "jflteusc", "jfltevzw", "jfltexx"
    };

    /**
     * Variant codenames that resolve to UNIFIED_GALAXY_S3_CODENAME.
     */
    public static final String[] GALAXY_S3_CODENAMES = {
            "d2att", "d2cri", "d2mtr", "d2spr", "d2tmo", "d2usc", "d2vzw"
    };

    /**
     * Variant codenames that resolve to UNIFIED_NOTE3_CODENAME.
     */
    public static final String[] NOTE3_CODENAMES = {
            "hltespr", "hltetmo", "hltevzw", "hltexx"
    };

    /**
     * Variant codenames that resolve to UNIFIED_HTC_ONE_M8. Both the bare and the prefixed forms
     * are listed, because matching is exact string equality.
     */
    public static final String[] HTC_ONE_M8_CODENAMES = {
            "m8whl", "m8wl", "m8spr", "m8vzw",
            "htc_m8whl", "htc_m8wl"
    };

    /**
     * Each row must be {String unified codename, String[] variants}, because getUnifiedBuildName
     * casts element[0] and element[1] to those types. Rows are scanned in order, so if a codename
     * appeared in two rows, the earlier row would win.
     */
    public static final Object[][] UNIFIED_BUILDS = {
            { UNIFIED_GALAXY_S4_CODENAME, GALAXY_S4_CODENAMES },
            { UNIFIED_GALAXY_S3_CODENAME, GALAXY_S3_CODENAMES },
            { UNIFIED_NOTE3_CODENAME, NOTE3_CODENAMES },
            { UNIFIED_MOTO8960_CODENAME, MOTO8960_CODENAMES },
            { UNIFIED_MOTO8960dt_CODENAME, MOTO8960dt_CODENAMES },
            { UNIFIED_HTC_ONE_M8, HTC_ONE_M8_CODENAMES },
    };

    /**
     * Like ROM_DOWNLOADS_DIR, it is fixed when the class initialises, so a later change to the
     * sdcard path is not seen here.
     */
    public static final String CLOCKWORKMOD_DIR = Root.getSdcardPath() + "/clockworkmod/";

    /**
     * Builds, but does not show, a dialog listing release notes as HTML. The title carries the
     * installed versionName. If the package lookup throws, v stays empty and the title ends with "
     * v. ".
     */
    public static EasyDialog createChangelogDialog(final Context context) {
        String v = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            v = pi.versionName;
        } catch (Exception ignored) { }
        
        // Every release block has the same shape: a bold heading, a small bold version line, then
        // lines that each start with a non-breaking space and a coloured check mark. Blank lines
        // separate the blocks. Html.fromHtml later turns this markup into styled text.
        StringBuilder changelog = new StringBuilder();
        changelog.append("<big><b>");
        changelog.append("September 14<small>th</small>, 2016");
        changelog.append("</b></big>").append("<br>");
        changelog.append("<strong><small>Version 1.3.0.0</small></strong><br>");
        changelog.append("<small>");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> Update to latest recoveries.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> Improve flashing recovery command.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> Removed broken goo.im functionality");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> Miscellaneous bug fixes");
        changelog.append("</small>");
        changelog.append("</small><br><br>");
        changelog.append("<font color=\"#888888\"><small><b>Thank you for the support!</b></small></font>");
        changelog.append("<br><br>");
        changelog.append("<big><b>");
        changelog.append("January 29<small>th</small>, 2015");
        changelog.append("</b></big>").append("<br>");
        changelog.append("<strong><small>Version 1.2.6.2</small></strong><br>");
        changelog.append("<small>");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">CHANGE:</font></b> Updated third party libraries and Google Billing.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> Compiled against Lollipop.");
        changelog.append("</small>");
        changelog.append("</small><br><br>");
        changelog.append("<font color=\"#888888\"><small><b>Thank you for the support!</b></small></font>");
        changelog.append("<br><br>");
        changelog.append("<big><b>");
        changelog.append("July 31<small>st</small>, 2014");
        changelog.append("</b></big>").append("<br>");
        changelog.append("<strong><small>Version 1.2.6.0</small></strong><br>");
        changelog.append("<small>");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> Added back more functionality to Goo Manager. Still a WIP.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> Fix crash in 'Flash Image'.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#b2b629\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NOTE:</font></b> goo.im is currently modifying their API. We are working with them and we will add support for the new official API as soon as it is available.");
        changelog.append("</small>");
        changelog.append("<br><br>");
        changelog.append("<big><b>");
        changelog.append("July 21<small>st</small>, 2014");
        changelog.append("</b></big>").append("<br>");
        changelog.append("<strong><small>Version 1.2.5.9</small></strong><br>");
        changelog.append("<small>");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> Added support for HTC One M8 unified builds.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> Add back support for goo.im.");
        changelog.append("</small>");
        changelog.append("<br><br>");
        changelog.append("<big><b>");
        changelog.append("June 30<small>th</small>, 2014");
        changelog.append("</b></big>").append("<br>");
        changelog.append("<strong><small>Version 1.2.5.7</small></strong><br>");
        changelog.append("<small>");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> Improvements for devices with no custom recovery support.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> Remove showing URL from Carbon ROM as requested by them.");
        changelog.append("</small>");
        changelog.append("<br><br>");
        changelog.append("<big><b>");
        changelog.append("April 24<small>th</small>, 2014");
        changelog.append("</b></big>").append("<br>");
        changelog.append("<strong><small>Version 1.2.5.5</small></strong><br>");
        changelog.append("<small>");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> Add support for unified builds (jflte, hlte, d2lte, etc.)");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> Hide app from Acme Extras section.");
        changelog.append("</small>");
        changelog.append("<br><br>");
        changelog.append("<big><b>");
        changelog.append("April 8<small>th</small>, 2014");
        changelog.append("</b></big>").append("<br>");
        changelog.append("<strong><small>Version 1.2.5.3</small></strong><br>");
        changelog.append("<small>");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> Added support for flashing kernels.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> Updated third party libraries.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> More improvements to load time.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">BUG FIX:</font></b> OutOfMemoryError fixes.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">BUG FIX:</font></b> Orientation change fixes.");
        changelog.append("</small>");
        changelog.append("<br><br>");
        changelog.append("<big><b>");
        changelog.append("March 27<small>rd</small>, 2014");
        changelog.append("</b></big>").append("<br>");
        changelog.append("<strong><small>Version 1.2.4.1</small></strong><br>");
        changelog.append("<small>");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> Changelog support for ROMs.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> Preference to change the sort type of the ROM list.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> Preference to show/hide goo.im developers and community websites.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> File picker filters zips only. New preference to change what extensions are listed.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> Faster loading ROM lists.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> Higher quality images of screenshots, logos, and banners");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> You no longer need to restart the app when changing the build device");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> UI enhancements");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">CHANGE:</font></b> ROM Details page now loads in its own activity.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">BUG FIX:</font></b> Fix downloading ROMs which have URL redirects (HTML error 302).");
        changelog.append("</small>");
        changelog.append("<br><br>");
        changelog.append("<big><b>");
        changelog.append("March 3<small>rd</small>, 2014");
        changelog.append("</b></big>").append("<br>");
        changelog.append("<strong><small>Version 1.2.1.0</small></strong>");
        changelog.append("<small>");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> Added ability to flash recovery & boot images.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> Added follow us buttons to sliding menu.");
        changelog.append("</small>");
        changelog.append("<br><br>");
        changelog.append("<big><b>");
        changelog.append("13 Feb, 2014");
        changelog.append("</b></big>");
        changelog.append("<strong><small>Version 1.2.0.0</small></strong><br>");
        changelog.append("<small>");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> Improve Goo Manager sytle/theme");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">BUG FIX:</font></b> Fix issues with goo.im API");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">BUG FIX:</font></b> Fix issues with selecting downloaded zips to install using other apps");
        changelog.append("</small>");
        changelog.append("<br><br>");
        changelog.append("<big><b>");
        changelog.append("7 Feb, 2014");
        changelog.append("</b></big>");
        changelog.append("<strong><small>Version 1.1.9.0 <font color=\"#888888\">Beta</font></small></strong><br>");
        changelog.append("<small>");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> Add options to backup current recovery and kernel (see Backup & Restore).");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> Add unofficial builds for ClockworkMod (no need for ROM Manager when using an unofficial build)");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> Added back Carbon ROM.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">IMPROVEMENT:</font></b> Bug fixes & UI enhancements.");
        changelog.append("</small>");
        changelog.append("<br><br>");
        changelog.append("<big><b>");
        changelog.append("1 Feb, 2014");
        changelog.append("</b></big>");
        changelog.append("<strong><small>Version 1.1.8.0 <font color=\"#888888\">Beta</font></small></strong><br>");
        changelog.append("<small>");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">NEW:</font></b> Add stock recoveries for deb, flo, frouper, hammerhead, maguro, mako, manta, tilapia, toro, toroplus, and tuna.");
        changelog.append("<br>").append("&#160;").append("<font color=\"#0099CC\">&#10003;</font> ").append("<b><font color=\"#ffffff\">BUG FIX:</font></b> Remove double ROM links.");
        changelog.append("</small>");
        changelog.append("<br><br>");

        // The message is set to an empty string here, and the real HTML text is put straight into
        // the message view once the dialog exists. The Close button only dismisses the dialog.
        EasyDialog.Builder dialogBuilder = new EasyDialog.Builder(context, EasyDialog.THEME_ICS)
                .setIcon(R.drawable.ic_launcher_rom_installer)
                .setBackground(R.drawable.dialog_full_holo_dark)
                .setTitle(context.getString(R.string.changelog) + " v. " + v)
                .setMessage("")
                .setNegativeButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER);

        // The Upgrade button is added only when the premium tier is known and is not Gold, and
        // only when the dialog is not opened from the preferences screen. A null sUser adds no
        // button.
        if (PremiumVersion.sUser != null && PremiumVersion.sUser != PremiumVersion.User.Gold) {
            if (!(context instanceof RomInstallerPreferences)) {
                // On click, the billing processor is taken from whichever known activity type
                // hosts the dialog. For any other Context the click does nothing.
                dialogBuilder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context instanceof RomInstallerPreferences) {
                            RomInstallerPreferences a = (RomInstallerPreferences) context;
                            PremiumVersion.show(a, a.getBillingProcessor());
                        } else if (context instanceof RomInstallerActivity) {
                            RomInstallerActivity a = (RomInstallerActivity) context;
                            PremiumVersion.show(a, a.getBillingProcessor());
                        } else if (context instanceof WelcomeActivity) {
                            WelcomeActivity a = (WelcomeActivity) context;
                            PremiumVersion.show(a, a.getBillingProcessor());
                        }
                    }
                });
            }
        }

        // The text is applied after construction so that the Spanned result of Html.fromHtml keeps
        // its styling. The Roboto Light typeface is then set on that same message view.
        EasyDialog ad = new EasyDialog(dialogBuilder);
        ad.getMessageText().setText(Html.fromHtml(changelog.toString()));
        ad.getMessageText().setTypeface(Font.getRobotoLight(context.getAssets()));

        return ad;
    }

    public static String getDlPath(String url) {
        if (!url.startsWith("http"))
            url = "http://" + url;

        try {
            String fileName = url.substring(url.lastIndexOf("//") + 2);
            return ROM_DOWNLOADS_DIR + fileName;
        } catch (IndexOutOfBoundsException ignored) { }
        
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        return ROM_DOWNLOADS_DIR + fileName;
    }

    /**
     * Rewrites a path on a known storage root into the /sdcard form. If /sdcard does not exist,
     * the input is returned unchanged.
     */
    public static String getInstallPath(String dlPath) {
        if (!new File("/sdcard").exists()) { return dlPath; }
        File secondaryStorageDirectory = Paths.getSecondaryStorageDirectory();
        String install_path = null;

        // Prefixes are tested in order and the first match wins. Internal storage comes first,
        // then secondary storage, then the root sdcard path, then /mnt/sdcard/. If none matches,
        // install_path stays null and the path is returned as is.
        if (dlPath.startsWith(Paths.INTERNAL_STORAGE.getAbsolutePath())) {
            install_path = Paths.INTERNAL_STORAGE.getAbsolutePath();
        } else if (secondaryStorageDirectory != null && dlPath.startsWith(secondaryStorageDirectory.getAbsolutePath())) {
            install_path = secondaryStorageDirectory.getAbsolutePath();
        } else if (dlPath.startsWith(Root.getSdcardPath())) {
            install_path = Root.getSdcardPath();
        } else if (dlPath.startsWith("/mnt/sdcard/")) {
            install_path = "/mnt/sdcard";
        }

        // ICE_CREAM_SANDWICH
        String sdcard_path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && new File("/sdcard/0").isDirectory()
                ? "/sdcard/0" : "/sdcard";

        // replaceFirst treats install_path as a regular expression and replaces only its first
        // occurrence. Example: "/mnt/sdcard/a.zip", with no earlier prefix matching and no
        // /sdcard/0 directory, gives "/sdcard/a.zip".
        return install_path != null ? dlPath.replaceFirst(install_path, sdcard_path) : dlPath;
    }

    /**
     * Turns a reboot menu item id into a Rebooter option. Any other id gives null, and reboot then
     * does nothing except close its progress dialog.
     */
    public static Rebooter.RebootOption getRebootOption(int id) {
        if (id == R.id.menu_reboot) {
            return Rebooter.RebootOption.Reboot;
        } else if (id == R.id.menu_quick_reboot) {
            return Rebooter.RebootOption.Hot_Reboot;
        } else if (id == R.id.menu_reboot_recovery) {
            return Rebooter.RebootOption.Special_Reboot_Recovery;
        } else if (id == R.id.menu_reboot_bootloader) {
            return Rebooter.RebootOption.Reboot_Bootloader;
        } else if (id == R.id.menu_power_off) {
            return Rebooter.RebootOption.Shutdown;
        } else if (id == R.id.menu_restart_systemui) {
            return Rebooter.RebootOption.Restart_Statusbar;
        }

        return null;
    }

    /**
     * Reads the recovery log as root and takes the first line containing "Starting". The second
     * and third whitespace-separated fields are joined as the version. Example: "Starting abc 1.2
     * on x" gives "abc 1.2".
     */
    public static String getRecoveryVersion() {
        String version = "N/A";
        Shell.CommandResult r = Root.execute(new String[]{RootUtils.getBusyboxUtil() + " grep Starting /cache/recovery/last_log"});

        // "N/A" is kept when the command fails, when there is no output, or when the first line
        // has fewer than three fields. An empty stdout splits into a single empty field, so it
        // also yields "N/A".
        if (r.success() && r.stdout != null) {
            String[] data = r.stdout.split("\n")[0].split("\\s+");
            if (data.length >= 3) {
                version = data[1] + " " + data[2];
            }
        }

        return version;
    }

    /**
     * Linear scan over UNIFIED_BUILDS that returns the shared codename of the first row whose
     * variant list has an exact, case-sensitive match. Example: "jfltetmo" gives "jflte". A null
     * argument matches nothing, because equals(null) is false, so the method returns null.
     */
    public static String getUnifiedBuildName(String deviceCodename) {
        for (Object[] element : UNIFIED_BUILDS) {
            for (String device : (String[]) element[1]) {
                if (device.equals(deviceCodename)) {
                    return (String) element[0];
                }
            }
        }
        return null;
    }

    /**
     * Only checks whether a clockworkmod folder exists on the sdcard path. It does not query the
     * recovery installed on the device.
     */
    public static boolean hasClockWorkModRecovery() {
        File cwmDirectory = new File(Root.getSdcardPath(), "clockworkmod");
        return cwmDirectory.exists();
    }

    /**
     * Looks for the recovery's folder in several places and returns on the first one found.
     * Internal storage and the root sdcard path are each checked in lower case and upper case.
     * Secondary storage is checked in upper case only, and only when it is present. Both spellings
     * matter because these file systems can be case-sensitive.
     */
    public static boolean hasTeamWinRecovery() {
        File secondaryStorageDirectory = Paths.getSecondaryStorageDirectory();

        File twrp = new File(Paths.INTERNAL_STORAGE, "twrp");
        if (twrp.exists()) { return true; }

        twrp = new File(Paths.INTERNAL_STORAGE, "TWRP");
        if (twrp.exists()) { return true; }

        if (secondaryStorageDirectory != null) {
            twrp = new File(secondaryStorageDirectory, "TWRP");
            if (twrp.exists()) { return true; }
        }

        twrp = new File(Root.getSdcardPath(), "twrp");
        if (twrp.exists()) { return true; }

        twrp = new File(Root.getSdcardPath(), "TWRP");
        if (twrp.exists()) { return true; }

        return false;
    }

    /**
     * A zip counts as flashable when any entry name contains both "META-INF" and "update-", which
     * matches an updater script under META-INF. The scan stops at the first hit.
     */
    public static boolean isFlashableZip(String path) {
        boolean flashable = false;
        ZipFile z;

        try {
            z = new ZipFile(path);
            Enumeration<?> entries = z.entries();

            while (entries.hasMoreElements()) {
                ZipEntry e = (ZipEntry) entries.nextElement();
                String name = e.getName();
                if (name.contains("META-INF") && name.contains("update-")) {
                    flashable = true;
                    break;
                }
            }
        } catch (IOException e) {
            android.util.Log.e("RomUtils", "Error opening zip file", e);

            // fall back to listing the archive with busybox as root
            Shell.CommandResult r = Root.execute(new String[]{RootUtils.findUtility("busybox") + " unzip -l " + shellQuote(path)});
            if (r.success() && r.stdout != null) {
                for (String line : r.stdout.split("\n")) {
                    if (line.contains("META-INF") && line.contains("update-")) {
                        return true;
                    }
                }
            }
            return false;
        }

        // Failures while closing are ignored, because the result has already been decided.
        try{z.close();}catch(IOException e){}

        return flashable;
    }

    /**
     * Wraps the string in single quotes so the shell treats it as one literal word. Each embedded
     * quote closes the quoting, adds an escaped quote, and reopens it. Example: a'b becomes
     * 'a'\''b'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Reports whether the app's versionCode has risen since it was last stored in preferences. The
     * first run only records the code and returns false. Example: stored 10, installed 12 stores
     * 12 and returns true, and the next call returns false.
     */
    public static boolean isNewVersion(Context c) {
        int version_code = -1;
        Prefs prefs = new Prefs(c);
        
        try {
            PackageManager pm = c.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
            version_code = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // -1 marks "never stored". If the package lookup failed, version_code is also -1, so -1 is
        // stored again and later calls keep taking the first-run branch.
        int saved_version = prefs.getInt("version_code", -1);

        Log.i("RomUtils", "version_code: " + version_code + " saved_version: " + saved_version);

        if (saved_version == -1) {
            prefs.setInt("version_code", version_code);
            return false;
        } else if (version_code > saved_version) {
            prefs.setInt("version_code", version_code);
            return true;
        }

        return false;
    }

    /**
     * True exactly when the codename appears in one of the variant lists of UNIFIED_BUILDS.
     */
    public static boolean isUnifiedBuild(String device) {
        return getUnifiedBuildName(device) != null;
    }

    /**
     * Shows an indeterminate progress dialog, then runs the reboot off the calling thread. The
     * Handler is bound to the caller's Looper, so this must be called from a thread that has one,
     * normally the UI thread.
     */
    public static void reboot(final Activity activity,
            final Rebooter.RebootOption rebootOption) {

        final Handler handler = new Handler();

        final EasyDialog dialog = new EasyDialog.Builder(activity)
                .setIndeterminateProgress(R.string.prg_rebooting)
                .show();

        new Thread() {

            public void run() {
                // Gives the worker thread its own Looper before Rebooter runs. The loop itself is
                // never started.
                Looper.prepare();

                // A null option skips the reboot entirely, and the dialog is simply dismissed.
                if (rebootOption != null) {
                    if (!Rebooter.reboot(rebootOption)) {
                        // The failure alert is posted through the handler so that AppMsg runs on
                        // the caller's thread rather than on this worker.
                        handler.post(new Runnable() {
                            public void run() {
                                AppMsg.makeText(activity, activity.getString(R.string.failed).toUpperCase(), AppMsg.STYLE_ALERT).show();
                            }
                        });
                    }

                }

                // Reached whether the reboot succeeded, failed or was skipped. The dismissal goes
                // through the handler.
                dialog.dismiss(handler);
            };

        }.start();
    }

    /**
     * Convenience that builds the changelog dialog with createChangelogDialog and shows it at
     * once, so it must run where dialogs can be shown.
     */
    public static void showChangelog(Context c) {
        RomUtils.createChangelogDialog(c).show();
    }

}
