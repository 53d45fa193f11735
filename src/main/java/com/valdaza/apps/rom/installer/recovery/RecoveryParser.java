/*
 * Fetches a per-device recovery manifest over HTTP and turns it into a list of Recovery entries,
 * each with a download URL, a recovery type and a shell command template for flashing it.
 * readManifest is the entry point: it resolves the manifest location, parses the JSON and
 * classifies each entry by its display name. A Recovery later builds its local download path and
 * its install command on demand, filling the template's "%s" with the downloaded file's absolute
 * path.
 */
package com.valdaza.apps.rom.installer.recovery;

import android.content.Context;
import android.text.TextUtils;

import com.valdaza.apps.rom.installer.util.PartitionHelper;
import com.valdaza.apps.util.download.NetworkUtil;
import com.valdaza.apps.util.file.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryParser {

  private static final String PHP_SCRIPT = "https://recovery-manifests.example/android/recoveries/get_recovery_manifest.php?device=%s";

  /**
   * Recovery types are plain int codes, set by readManifest from the entry's name; getRecoveryKey
   * maps them to shorter keys.
   */
  public static class Recovery {

    public static final int CLOCKWORKMOD_RECOVERY = 1;
    
    public static final int CLOCKWORKMOD_RECOVERY_TOUCH = 2;

    public static final int TEAMWIN_RECOVERY = 3;
    
    public static final int CLOCKWORKMOD_UNOFFICIAL_RECOVERY = 4;

    public static final int STOCK_RECOVERY = 5;
    
    public static final int UNSUPPORTED_RECOVERY = 6;

    public String url;

    public String displayName;

    public String buildDevice;

    public String buildManufacturer;

    public int recoveryType;
    
    /**
     * A format string with one %s for the image path; when empty, getFlashCommand builds one and
     * stores it back here.
     */
    public String flashCommand;

    public Recovery(String url, String displayName, String buildDevice,
        String buildManufacturer, int recoveryType, String flashCommand) {
      this.url = url;
      this.displayName = displayName;
      this.buildDevice = buildDevice;
      this.buildManufacturer = buildManufacturer;
      this.recoveryType = recoveryType;
      this.flashCommand = flashCommand;
    }

    public File getDownloadFile(Context context) {
      return new File(RecoveryInstaller.getRecoveryDownloadDirectory(context), getFilename());
    }

    public String getFilename() {
      // Everything after the last slash, so a URL ending in "/img/r.img" gives "r.img"; a URL with
      // no slash is returned whole.
      return url.substring(url.lastIndexOf("/") + 1);
    }

    public String getFlashCommand(Context context) {
      // The result is written back to flashCommand, so the partition lookup runs only while the
      // field is still empty.
      if (TextUtils.isEmpty(flashCommand)) {
        try {
          String recoveryPartition = PartitionHelper.getPartition(context, "recovery");
          if (!TextUtils.isEmpty(recoveryPartition))
          {
        	  // Writes the image straight to the recovery partition with dd; the %s stays in place
        	  // for getInstallCommand to fill.
        	  flashCommand = "dd if=%s of=" + recoveryPartition;
          }
          else
          {
        	  // With no known partition, or when the lookup throws, the command falls back to a
        	  // flash_image binary in the app's files directory.
        	  flashCommand = new File(context.getFilesDir(), "flash_image")
        	    .getAbsolutePath() + " recovery %s";
          }
        }
        catch (Exception e) {
        	flashCommand = new File(context.getFilesDir(), "flash_image")
            .getAbsolutePath()
        	+ " recovery %s";
        }
      } else if (flashCommand.contains("PACKAGE.NAME")) {
        // Manifest-supplied templates may contain PACKAGE.NAME, replaced here with this app's
        // package name and stored back.
        flashCommand = flashCommand.replaceAll("PACKAGE.NAME",
            context.getPackageName());
      }
      return flashCommand;
    }

    public String getInstallCommand(Context context) {
      // With the dd template and a file at /data/r.img this gives "dd if=/data/r.img of=" followed
      // by the partition that was found.
      return String.format(getFlashCommand(context), getDownloadFile(context)
          .getAbsolutePath());
    }
    
    public String getRecoveryKey() {
      switch (recoveryType) {
        case CLOCKWORKMOD_RECOVERY:
         return "cwr";
        case TEAMWIN_RECOVERY:
          return "twrp";
        // Touch builds share the plain build's key.
        case CLOCKWORKMOD_RECOVERY_TOUCH:
          return "cwr";
        case CLOCKWORKMOD_UNOFFICIAL_RECOVERY:
          return "cwr_unofficial";
        case STOCK_RECOVERY:
        case UNSUPPORTED_RECOVERY:
        default:
          return "other";
      }
    }
    
    public String getSecondaryInstallCommand(Context context) {
      // Same template, but the file path has its external storage prefix rewritten to the legacy
      // external storage path.
      String filePath = getDownloadFile(context).getAbsolutePath()
              .replaceFirst(Paths.EXTERNAL_STORAGE_PATH,
        		  Paths.LEGACY_EXTERNAL_STORAGE.getAbsolutePath());
      return String.format(flashCommand, filePath);
    }
  }

  public static List<Recovery> readManifest(String deviceString)
      throws JSONException {
    List<Recovery> recoveries = new ArrayList<Recovery>();
    
    System.out.println("url: " + String.format(PHP_SCRIPT, deviceString));
    // Two-step fetch: the script's response body is itself the manifest URL, which is then read
    // for the JSON text; an empty result at either step yields an empty list.
    String url = NetworkUtil.readFromUrl(String.format(PHP_SCRIPT,
        deviceString));
    System.out.println("manifestUrl: " + url);
    if (TextUtils.isEmpty(url)) {
      return recoveries;
    }
    url = NetworkUtil.readFromUrl(url);
    System.out.println("text:" + url);
    if (TextUtils.isEmpty(url)) {
      return recoveries;
    }

    JSONObject json = new JSONObject(url);
    // optString gives an empty string for absent keys, while getJSONArray and the getString calls
    // below throw JSONException, aborting the whole parse.
    String twrpInstallCommand = json.optString("twrp_install_command");
    String cwmrInstallCommand = json.optString("cwmr_install_command");
    String manufacturer = json.optString("manufacturer");
    String deviceName = json.optString("device_name");

    JSONArray recoveriesJson = json.getJSONArray("recoveries");
    for (int i = 0; i < recoveriesJson.length(); i++) {
      JSONObject currentRecovery = recoveriesJson.getJSONObject(i);
      String displayName = currentRecovery.getString("name");
      // Plain http links are upgraded to https.
      String fileUrl = currentRecovery.getString("url").replaceFirst("^http:", "https:");
      String flashCommand = cwmrInstallCommand;
      int recoveryType;
      
      // Checks run top to bottom and the first match wins: a name starting with TWRP is classed so
      // even if it holds an unofficial marker, and the touch test precedes the plain CWR test,
      // which would also match "CWR Touch 6".
      if (displayName.toUpperCase().startsWith("TWRP")) {
        // Falls back to the other template when the preferred one is empty; stock and unrecognised
        // names do the same the other way round.
        flashCommand = TextUtils.isEmpty(twrpInstallCommand) ? cwmrInstallCommand : twrpInstallCommand;
        recoveryType = Recovery.TEAMWIN_RECOVERY;
      } else if(displayName.toLowerCase().contains("example studio") || displayName.toLowerCase().contains("unofficial")) {
    	recoveryType = Recovery.CLOCKWORKMOD_UNOFFICIAL_RECOVERY;
    	flashCommand = cwmrInstallCommand;
      } else if (displayName.toUpperCase().startsWith("CWR") && displayName.toUpperCase().contains("TOUCH")) {
        recoveryType = Recovery.CLOCKWORKMOD_RECOVERY_TOUCH;
        flashCommand = cwmrInstallCommand;
      } else if (displayName.toUpperCase().startsWith("CWR")
          || displayName.toUpperCase().startsWith("CWMR")) {
        flashCommand = cwmrInstallCommand;
        recoveryType = Recovery.CLOCKWORKMOD_RECOVERY;
      } else if (displayName.toUpperCase().startsWith("STOCK")) {
		flashCommand = TextUtils.isEmpty(cwmrInstallCommand) ? twrpInstallCommand : cwmrInstallCommand;
        recoveryType = Recovery.STOCK_RECOVERY;
      } else {
    	flashCommand = TextUtils.isEmpty(cwmrInstallCommand) ? twrpInstallCommand : cwmrInstallCommand;
    	recoveryType = Recovery.UNSUPPORTED_RECOVERY;
      }

      recoveries
          .add(new Recovery(fileUrl, displayName, deviceName, manufacturer, recoveryType, flashCommand));
    }

    return recoveries;
  }
}
