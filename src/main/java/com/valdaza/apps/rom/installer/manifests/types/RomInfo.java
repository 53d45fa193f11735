/*
 * Holds one ROM from a device manifest: display data, supported devices, mirror URLs, and the
 * addons and choices offered with it. The download URL, file name and version are derived lazily:
 * getUrl fixes one mirror, getFilename falls back to the last segment of the download path built
 * from that URL, and getParsedModVersion falls back to that file name. RomManifest filters its
 * ROMs by device model through isDeviceSupported.
 */
package com.valdaza.apps.rom.installer.manifests.types;

import android.text.TextUtils;

import com.valdaza.apps.rom.installer.util.RomUtils;

import java.io.File;
import java.util.List;
import java.util.Random;

/**
 * A ROM object. These can be installed by entering a manifest or by browsing.
 */
public class RomInfo {
    public String name, summary, label, iconUrl, changelog;
    public List<String> supportedDevices, urls;
    private List<String> screenshotUrls;
    private List<RomAddon> addons;
    private List<RomChoice> choices;
    private String url, modversion, filename;
    private String product, downloadPath;
    /**
     * Stays -1 unless the full constructor supplies another value.
     */
    public long incremental = -1L;

    /**
     * Takes addons and choices by reference from the given manifest when it is not null; urls
     * stays null, so getUrl returns the url passed here.
     */
    public RomInfo(String name, String url, RomManifest manifest) {
        this.name = name;
        this.url = url;
        if (manifest != null) {
            addons = manifest.getRomAddons();
            choices = manifest.getRomChoices();
        }
    }

    public RomInfo(String romName, String romSummary, List<String> supportedDevicess, List<String> dservers, String romLabel,
            String romModversion, String productName, String roomIconUrl, List<String> romScreenshotUrls, String downloadName, String rchangelog, List<RomAddon> romAddonss, List<RomChoice> romChoicess, long incrementall) {
        name = romName;
        summary = romSummary;
        supportedDevices = supportedDevicess;
        urls = dservers;
        label = romLabel;
        modversion = romModversion;
        product = productName;
        iconUrl = roomIconUrl;
        screenshotUrls = romScreenshotUrls;
        filename = downloadName;
        changelog = rchangelog;
        addons = romAddonss;
        choices = romChoicess;
        incremental = incrementall;
    }

    public List<RomAddon> getAddons() {
        return addons;
    }

    public List<RomChoice> getChoices() {
        return choices;
    }

    /**
     * Also stores the result in downloadPath; with filename "rom.zip", for example, the result is
     * the getDlPath output followed by "/rom.zip".
     */
    public String getDownloadPath(String urlPath) {
        downloadPath = null;
        downloadPath = RomUtils.getDlPath(urlPath);
        if (!TextUtils.isEmpty(filename)) {
            downloadPath = downloadPath + "/" + filename;
        }
        return downloadPath;
    }

    /**
     * Without a stored file name, the name is the last path segment of the download path built
     * from the chosen mirror URL.
     */
    public String getFilename() {
        if (TextUtils.isEmpty(filename)) {
            File file = new File(getDownloadPath(getUrl()));
            return file.getName();
        }
        return filename;
    }

    public String getModversion() {
        return modversion;
    }

    /**
     * When modversion is empty it is set from the file name minus ".zip" and stays set. The regex
     * keeps the number run before a hyphen: "1.5-final" gives "1.5", while a value with no such
     * hyphen, such as "nightly", comes back unchanged.
     */
    public String getParsedModVersion() {
        if (TextUtils.isEmpty(modversion)) {
            modversion = getFilename();
            modversion = modversion.replace(".zip", "");
        }
        String parsedVersion = modversion.replaceAll("([0-9.]+?)-.+", "$1");
        if (parsedVersion == null || parsedVersion.length() == 0) {
            parsedVersion = "Unknown";
        }
        return parsedVersion;
    }

    public String getProduct() {
        return product;
    }

    public List<String> getScreenshotUrls() {
        return screenshotUrls;
    }

    public String getUrl() {
        if (url == null) {
            Random rand = new Random();
            int dservers = rand.nextInt(urls.size());
            if (dservers == urls.size()) {
                dservers -= 1;
            }
            url = urls.get(dservers);
        }
        return url;
    }

    /**
     * A null or empty list means every device; otherwise the model matches ignoring case, and an
     * entry of exactly "all" matches any model.
     */
    public boolean isDeviceSupported(String deviceName) {
        if (supportedDevices == null || supportedDevices.isEmpty()) {
            return true;
        }

        for (String device : supportedDevices) {
            if (device.equalsIgnoreCase(deviceName) || device.equals("all")) {
                return true;
            }
        }

        return false;
    }

    public void setAddons(List<RomAddon> romAddons) {
        addons = romAddons;
    }

    public void setChoices(List<RomChoice> romChoices) {
        choices = romChoices;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setModversion(String modversion) {
        this.modversion = modversion;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setScreenshotUrls(List<String> screenshotUrls) {
        this.screenshotUrls = screenshotUrls;
    }
}
