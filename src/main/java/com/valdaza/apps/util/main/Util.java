/*
 * Collects static helpers for clipboard copying, .nomedia marker files, e-mail and view intents,
 * asset copying, image downloads, package queries, number abbreviation and toasts. Only the two
 * nested classes hold state, which is the Context or directory passed to their constructors. Most
 * helpers report failure by returning false or null or by logging. sendMail and the two Twitter
 * helpers let startActivity exceptions reach the caller.
 */
package com.valdaza.apps.util.main;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class Util {

	private static final String TAG = Util.class.getName();
	
    public static final String VALDAZA_APPS_FACEBOOK_PAGE = "fb://page/100000000000000";
    public static final String VALDAZA_APPS_FACEBOOK_URL = "http://www.facebook.com/SampleAppsPage";
    public static final String VALDAZA16_TWITTER_URL = "https://twitter.com/#!/sampledev";
    public static final String VALDAZA_APPS_TWITTER_URL = "https://twitter.com/#!/sampleapps";
    
    public static final String VALDAZA_APPS_EMAIL = "support@example.com";
    
    public static final String FACEBOOK_PACKAGENAME = "com.facebook.katana";

    /**
     * Below HONEYCOMB only the text clipboard exists, so the text goes through setText; newer
     * levels wrap it in a plain-text ClipData. The platform types are fully qualified because this
     * class shares their simple name.
     */
    public static class ClipboardManager {

        private Context mContext;

        public ClipboardManager(Context mContext) {
            this.mContext = mContext;
        }

        public void copy(String copyText) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager mClipboard = (android.text.ClipboardManager) mContext
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                mClipboard.setText(copyText);
            } else {
                android.content.ClipboardManager mClipboard = (android.content.ClipboardManager) mContext
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("text label", copyText);
                mClipboard.setPrimaryClip(mClipData);
            }
        }
    }

    /**
     * Manages the ".nomedia" marker that, by Android convention, makes the media scanner skip the
     * directory holding it.
     */
    public static class NoMedia {

        private File nomedia;
        private File directory;

        public NoMedia(File directory) {
            nomedia = new File(directory, ".nomedia");
            this.directory = directory;
        }

        public NoMedia(String directoryPath) {
            this(new File(directoryPath));
        }

        public static boolean create(File directory) {
            return new NoMedia(directory).create();
        }

        public static boolean create(String directoryPath) {
            return new NoMedia(directoryPath).create();
        }

        /**
         * Returns true when the marker already exists or was just created; the mkdirs result is
         * ignored, and only an IOException from createNewFile yields false.
         */
        public boolean create() {
            if (!exists()) {
                try {
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    nomedia.createNewFile();
                } catch (IOException e) {
                    return false;
                }
            }
            return true;
        }

        public boolean delete() {
            return nomedia.delete();

        }

        public boolean exists() {
            return nomedia.exists();
        }

    }

    public static void sendMail(final Context context, final String[] recipients, final String subject, final String body,
            final File attachment) {
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.putExtra(Intent.EXTRA_EMAIL, recipients);
    	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	intent.setType("plain/text");
    	intent.putExtra(Intent.EXTRA_TEXT, body);
    	if (attachment != null) {
    		// The attachment is passed as a file: Uri built from its path.
    		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
    	}

    	List<ResolveInfo> activityInfo = context.getPackageManager().queryIntentActivities(intent, 0);
    	// Removes at most one entry, the first from that package, and only from this local list.
    	for (Iterator<ResolveInfo> iterator = activityInfo.iterator(); iterator.hasNext();) {
    		ResolveInfo info = iterator.next();
    		if (info.activityInfo.packageName.equals("com.google.android.apps.docs")) {
    			iterator.remove();
    			break;
    		}
    	}
    	// With exactly one handler left, the intent is bound to that package. Otherwise the system
    	// resolves among every matching handler, the removed package included.
    	if (activityInfo.size() == 1) {
    		intent.setPackage(activityInfo.get(0).activityInfo.packageName);
    	}

    	context.startActivity(intent);
    }

    public static boolean fileExists(String file) {
        return new File(file).exists();
    }

    public static boolean fileExists(String path, String name) {
        return new File(path, name).exists();
    }

    public static boolean transferAsset(Context context, String name) {
    	return transferAsset(context, name, name);
    }

    public static boolean transferAsset(Context context, String asset, String saveAs) {
    	android.util.Log.i(TAG, "Started copying: " + asset);

        byte[] buffer;
        InputStream in = null;
        FileOutputStream out = null;
        
        // openFileOutput writes into getFilesDir, so this names the same target: asset "a.db"
        // saved as "b.db" lands at getFilesDir()/b.db.
        File mFileDirectory = context.getFilesDir();
        File file = new File(mFileDirectory, saveAs);

        // Any earlier copy is deleted before writing; if the copy then fails, whatever was written
        // so far stays.
        if (!mFileDirectory.exists()) {
        	mFileDirectory.mkdirs();
        } else if (file.exists()) {
        	android.util.Log.i(TAG, "Deleting old : " + saveAs);
        	file.delete();
        }

        try {
        	in = context.getResources().getAssets().open(asset);
        	// MODE_PRIVATE: the file belongs to this app only.
        	out = context.openFileOutput(saveAs, Context.MODE_PRIVATE);
        	// Copies in 8192-byte chunks until read returns -1 at the end of the asset.
        	buffer = new byte[8192];
        	int count;
        	while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        	in.close();
        	out.close();       	
        	android.util.Log.i(TAG, "Transfered: " + asset);
        } catch (IOException e) {
        	android.util.Log.e(TAG, "Error writing: " + asset);
        	return false;
        } finally {
        	// Closes again so the streams are released on the error path too; closing an already
        	// closed stream has no effect.
        	try { if (in != null) in.close(); } catch (IOException e) { }
        	try { if (out != null) out.close(); } catch (IOException e) { }
        }
        return true;
    }

    public static String[] getAssets(Context context) {
    	return getAssets(context, "");
    }

    public static String[] getAssets(Context context, String path) {
		String[] assets = null;
		try {
			if (path == null)
				path = "";
			assets = context.getAssets().list(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return assets;
	}

	public static boolean isSdPresent() {
    	// Only the fully mounted state counts; a read-only mount gives false.
    	return Environment.getExternalStorageState().equals("mounted");
    }

    public static boolean launchApplication(Context ctx, String id) {
    	Intent intent = null;
    	try {
    		// Null when the package is missing or has no launch activity; any exception from the
    		// lookup is treated the same way.
    		intent = ctx.getPackageManager().getLaunchIntentForPackage(id);
    	} catch (Exception e) {
    	}
    	if (intent == null) {
    		return false;
    	} else {
    		try {
    			ctx.startActivity(intent);
    			return true;
    		} catch (ActivityNotFoundException e) {
    			return false;
    		}
    	}
    }

    public static Drawable loadImageFromURL(String url, String src) {
    	try {
    		// getContent must yield an InputStream; a failed cast, like any other exception here,
    		// gives null. The download runs on the calling thread.
    		InputStream is = (InputStream) new URL(url).getContent();
    		try {
    			return Drawable.createFromStream(is, src);
    		} finally {
    			try { is.close(); } catch (IOException e) { }
    		}
    	} catch (Exception e) {
    		return null;
    	}
    }

    public static Bitmap getBitmapFromURL(String url) {
    	try {
    		URL imageUrl = new URL(url);
    		// The cast requires an http or https URL; its failure is not an IOException and is not
    		// caught.
    		HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
    		try {
    			conn.setDoInput(true);
    			conn.connect();
    			InputStream is = conn.getInputStream();
    			try {
    				// decodeStream returns null for data it cannot decode, so null covers that as
    				// well as an IOException.
    				return BitmapFactory.decodeStream(is);
    			} finally {
    				try { is.close(); } catch (IOException e) { }
    			}
    		} finally {
    			conn.disconnect();
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    		return null;
    	}
    }

    public static void followValdaZa16OnTwitter(Context context) {
    	// Unlike likeValdaZaAppsFacebookPage, these two let an ActivityNotFoundException reach the
    	// caller.
    	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VALDAZA16_TWITTER_URL)));
    }

    public static void followValdazaAppsOnTwitter(Context context) {
    	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VALDAZA_APPS_TWITTER_URL)));
    }

    public static void likeValdaZaAppsFacebookPage(Context context) {
    	// The app URI is tried only when FACEBOOK_PACKAGENAME is installed and returns on success;
    	// otherwise control falls through to the web URL.
    	if (isPackageInstalled(context, FACEBOOK_PACKAGENAME)) {
    		try {
    			context.startActivity(new Intent(Intent.ACTION_VIEW, 
    					Uri.parse(VALDAZA_APPS_FACEBOOK_PAGE)));
    			return;
    		} catch (ActivityNotFoundException e) {
    			android.util.Log.e(TAG, "Failed opening Facebook to " + VALDAZA_APPS_FACEBOOK_PAGE);
    		}
    	}
    	try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse(VALDAZA_APPS_FACEBOOK_URL)));
		} catch (ActivityNotFoundException e) {
			android.util.Log.e(TAG, "Failed opening Facebook to " + VALDAZA_APPS_FACEBOOK_URL);
		}
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
    	return isPackageInstalled(context.getPackageManager(), packageName);
    }

    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
    	try {
    		if (packageManager.getPackageInfo(packageName, 0) != null) {
    			return true;
    		} else {
    			return false;
    		}
    	} catch (PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }

    /**
     * Suffixes by power of 1000, from index 0 for thousands to 3 for 10^12.
     */
    private final static char[] ROUNDING_CHARS = {'k', 'm', 'b', 't'};

    public static String roundNumber(double n) {
    	return roundNumber(n, 0);
    }

    /**
     * Abbreviates numbers of 1000 and above with a k/m/b/t suffix.
     */
    public static String roundNumber(double n, int suffixIndex) {
    	// Values below 1000, negatives included, come back as their integer part with no suffix.
    	if (n < 1000)
    		return String.valueOf((int)n);
    	// The long is divided by 100 in integer arithmetic before the division by 10, so digits
    	// are truncated rather than rounded: 1999 → 19 → 1.9 → "1.9k".
    	long temp1 = (long)n;
    	double temp = temp1 / 100;
    	temp /= 10;
    	// True when the tenths digit is zero: for 1.5, 15 % 10 is 5, so this is false and the
    	// result is "1.5k". The later (int) cast applies to temp alone, so *10/10 leaves the
    	// integer part unchanged.
    	boolean zeroAfterDecimal = temp * 10 % 10 == 0;
    	// The decimal is kept only for values under 10 with a nonzero tenth, so 15600 → 15.6 →
    	// "15k". Values of 1000 or more recurse with the next suffix: 2,000,000 → 2000.0 → "2m".
    	// suffixIndex indexes ROUNDING_CHARS, so starting from suffixIndex 0, n must stay below 1e15.
    	return temp < 1000 ? (((temp > 99.9) || zeroAfterDecimal || (!zeroAfterDecimal && temp > 9.99)) ? 
    			String.valueOf((int)temp * 10 / 10) : temp + "") + ROUNDING_CHARS[suffixIndex] : roundNumber(temp, suffixIndex + 1);
    }

    public static void rateAppOnGooglePlay(Context context) {
    	try {
    		// The URI names this app's own package, and both catches only log, so no failure
    		// reaches the caller.
    		context.startActivity(new Intent(Intent.ACTION_VIEW, 
    				Uri.parse("market://details?id=" + context.getPackageName())));
		} catch (ActivityNotFoundException e) {
			android.util.Log.e(TAG, "Failed opening Google Play", e);
		} catch (Exception e) {
			android.util.Log.e(TAG, "Failed opening Google Play", e);
		}
    }

    public static void showShortToast(Context c, String text) {
		showToast(null, c, text, Toast.LENGTH_SHORT);
	}

	public static void showLongToast(Context c, String text) {
		showToast(null, c, text, Toast.LENGTH_LONG);
	}

	public static void showShortToast(final Handler handler, Context c, final String text) {
		showToast(handler, c, text, Toast.LENGTH_SHORT);
	}

	public static void showLongToast(final Handler handler, Context c, final String text) {
		showToast(handler, c, text, Toast.LENGTH_LONG);
	}

	public static void showToast(final Handler handler, final Context c, final String text, final int toastLength) {
		// The handler is used only when the caller is not on its looper. With a null handler, or
		// when already on its thread, the toast is made on the calling thread.
		if (handler != null && Looper.myLooper() != handler.getLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(c, text, toastLength).show();
				}	
			});
		} else {
			Toast.makeText(c, text, toastLength).show();
		}
	}

    public static String getVersionName(Context context) {
    	String version = null;
    	try {
    		PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		// Falls back to versionCode as text when versionName is null; version stays null only
    		// if the lookup of the app's own package throws.
    		version = pinfo.versionName != null ? pinfo.versionName : String.valueOf(pinfo.versionCode);
    	} catch (PackageManager.NameNotFoundException e) {
    	}
    	return version;
    }
    
}
