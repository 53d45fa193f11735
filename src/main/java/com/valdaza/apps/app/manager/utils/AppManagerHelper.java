/*
 * Collects the app's outward actions: opening social and store pages through ACTION_VIEW intents,
 * looking up package details, and composing a support email. emailValdazaApps first asks whether
 * to include debug data. "No" goes straight to sendMail, using the app label as the subject. "Yes"
 * runs sendEmailWithDebugInfo, which dumps logcat through a su shell on a worker thread and builds
 * a device summary. It then posts back to the caller's Handler to close the wait dialog and call
 * sendMail with the log attached. Every method is static, and the only shared state is the
 * ADDRESSES recipient array.
 */
package com.valdaza.apps.app.manager.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell;
import com.jrummyapps.appmanager.R;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class AppManagerHelper {
    private static final String TAG = "AppManagerHelper";

    /**
     * The forward reference to VALDAZA_APPS_EMAIL compiles and is not null, because a static final
     * String initialised with a literal is a compile-time constant and is inlined.
     */
    private static final String[] ADDRESSES = {
            AppManagerHelper.VALDAZA_APPS_EMAIL
    };

    public static boolean checkPremiumFeature(final Context context, final String featureKey) {
        return AppUtils.checkPremiumFeature(context, featureKey);
    }

    /**
     * Both buttons dismiss the dialog before anything else. "No" sends an empty body with no
     * attachment, while "yes" hands off to the slower path that gathers debug data first.
     */
    public static void emailValdazaApps(final Context context) {
        new EasyDialog.Builder(context)
                .setTitle(R.string.dt_include_debug)
                .setMessage(R.string.dm_include_debug)
                .setNegativeButton(R.string.db_no, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String subject = getSendMailSubject(context);
                        sendMail(context, ADDRESSES, subject, "", null);
                    }
                }).setPositiveButton(R.string.db_yes, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                sendEmailWithDebugInfo(context);
            }
        })
                .show();
    }

    public final static String FACEBOOK_PACKAGENAME = "com.facebook.katana";

    // @formatter:off
    public static final String VALDAZA_APPS_EMAIL = "contact@apps.example";
    public static final String VALDAZA16_TWITTER_URL = "https://twitter.com/#!/exampledev";
    public static final String VALDAZA_APPS_TWITTER_URL = "https://twitter.com/#!/ExampleApps";
    public static final String VALDAZA_APPS_FACEBOOK_URL = "http://www.facebook.com/ExampleApps";
    public static final String VALDAZA_APPS_FACEBOOK_PAGE = "fb://page/000000000000000";

    // @formatter:on

    public static void followValdaZa16OnTwitter(final Context context) {
        // No ActivityNotFoundException is caught here, so that exception reaches the caller if
        // nothing can view the URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VALDAZA16_TWITTER_URL)));
    }

    public static void followValdazaAppsOnTwitter(final Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VALDAZA_APPS_TWITTER_URL)));
    }

    /**
     * Flags 0 asks only for the basic PackageInfo fields. An unknown package is logged and turned
     * into a null return instead of an exception.
     */
    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            Log.d(TAG, packageName + " was not found by packageManager", e);
            return null;
        }
        return packageInfo;
    }

    /**
     * The subject is the app's display label, or an empty string if looking up the app's own
     * package fails.
     */
    private static String getSendMailSubject(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.applicationInfo.loadLabel(pm).toString();
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    /**
     * Prefers versionName, and if the manifest sets none, falls back to versionCode as text (a
     * versionCode of 42 gives "42"). Returns null only when the lookup of the app's own package
     * throws.
     */
    public static String getVersionName(final Context context) {
        String version = null;
        try {
            final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pi.versionName != null) {
                version = pi.versionName;
            } else {
                version = String.valueOf(pi.versionCode);
            }
        } catch (NameNotFoundException e) {
            // Should never happen
        }
        return version;
    }

    /**
     * A successful lookup means the package is installed, and NameNotFoundException is the
     * not-installed signal, logged at debug level.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            Log.d(TAG, packageName + " was not found by packageManager", e);
            return false;
        }

        return (packageInfo != null);
    }

    /**
     * Starts from the web URL and switches to the facewebmodal URI only when the Facebook app is
     * installed and enabled. A missing app keeps the web URL, and a failed launch is logged rather
     * than thrown.
     */
    public static void likeValdaZaAppsFacebookPage(Context context) {
        Uri likePageUri = Uri.parse("https://www.facebook.com/ExampleApps");
        try {
            ApplicationInfo facebookApplicationInfo = context.getPackageManager().getApplicationInfo(FACEBOOK_PACKAGENAME, 0);
            if (facebookApplicationInfo.enabled) {
                likePageUri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/ExampleApps");
            }
        } catch (NameNotFoundException e) {
        }

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, likePageUri));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Failed opening Facebook to " + VALDAZA_APPS_FACEBOOK_URL);
        }
    }

    /**
     * Opens the store listing for this app's own package id through the market scheme. The second
     * catch also logs any other exception, not only a missing store app.
     */
    public static void rateAppOnGooglePlay(final Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Failed opening Google Play", e);
        } catch (Exception e) {
            Log.e(TAG, "Failed opening Google Play", e);
        }
    }


    /**
     * new Handler() binds to the calling thread's Looper, so the caller must be on a thread that
     * has one. The Runnable posted back runs there, which is where the wait dialog is dismissed
     * and the mail activity started.
     */
    public static void sendEmailWithDebugInfo(final Context context) {
        final Handler handler = new Handler();
        final EasyDialog pbarDialog = new EasyDialog.Builder(context)
                .setTitle(R.string.please_wait)
                .setMessage(R.string.generating_logcat)
                .show();
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Shell shell = new Shell("su");
                final File logcat = new File(Root.getSdcardPath(), "rt-log.txt");
                StringBuilder sb = new StringBuilder();
                // The -d flag makes logcat dump the current buffer and exit, and -f writes the
                // output to the file that is attached to the mail later.
                shell.run("logcat -d -f " + logcat);
                sb.append("\n\n");
                String subject = "";
                // Fallback header used if the package lookup fails. Otherwise it becomes, for
                // example, "-----Name version 12-------".
                String title = "--------------------------------------";
                String underline = "";
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    subject = pi.applicationInfo.loadLabel(pm).toString();
                    title = "-----" + subject + " version " + pi.versionCode + "-------";
                } catch (NameNotFoundException e) {
                }
                // Builds a dashed line as long as the header: a 30-character title gives 30
                // dashes.
                for (int i = 0; i < title.length(); i++) {
                    underline += "-";
                }
                sb.append(title + "\n");
                sb.append(" model: " + Build.MODEL + "\n");
                sb.append(" brand: " + Build.BRAND + "\n");
                sb.append(" device: " + Build.DEVICE + "\n");
                sb.append(" display: " + Build.DISPLAY + "\n");
                // Build.HARDWARE exists only from API level 5 (Eclair) onward, so it is appended
                // only on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                    sb.append(" hardware: " + Build.HARDWARE + "\n");
                }
                sb.append(" manufacturer: " + Build.MANUFACTURER + "\n");
                sb.append(" sdk: " + Build.VERSION.SDK + "\n");
                sb.append(underline + "\n\n");
                // Final copies let the Runnable below capture these values.
                final String subject2 = subject;
                final String debugInfo = sb.toString();
                handler.post(new Runnable() {
                    public void run() {
                        pbarDialog.dismiss();
                        sendMail(context, ADDRESSES, subject2, debugInfo, logcat);
                    }
                });
            }
        }.start();
    }

    /**
     * Passing a null attachment gives a text-only mail, and a non-null one is attached as a file
     * Uri through EXTRA_STREAM.
     */
    public static void sendMail(Context context, String[] addresses, String subject, String text, File attachment) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
        }
        // Leave Google Drive out of the handlers; if one handler is left, send straight to it
        List<ResolveInfo> ril = context.getPackageManager().queryIntentActivities(intent, 0);
        Iterator<ResolveInfo> iterator = ril.iterator();
        while (iterator.hasNext()) {
            ResolveInfo ri = iterator.next();
            final String packageName = ri.activityInfo.packageName;
            // Stops after the first match, so at most one Drive entry is removed from the list
            // that queryIntentActivities returned.
            if (packageName.equals("com.google.android.apps.docs")) {
                iterator.remove();
                break;
            }
        }
        // With exactly one other handler left, the intent is pinned to that package so it opens
        // directly without a chooser. With zero or several, the system resolves the intent as
        // usual, and if nothing on the device can handle it the failure is logged.
        if (ril.size() == 1) {
            String packageName = ril.get(0).activityInfo.packageName;
            intent.setPackage(packageName);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity found to send mail", e);
        }
    }

    public static void showMoreAppsByValdaZaAppsInc(final Context context) {
        // Searches the store by publisher name, and an ActivityNotFoundException propagates to the
        // caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=Example Apps Inc.")));
    }

    public static void showPremiumVersionDialog(final Context context) {
        AppUtils.showPremiumVersionDialog(context);
    }
}
