/*
 * Describes one downloadable addon for a ROM: a name, a list of mirror URLs from which getUrl
 * picks one and keeps it, and an optional file name that getDownloadPath appends to the directory
 * path built from a base path.
 */
package com.valdaza.apps.rom.installer.manifests.types;

import android.text.TextUtils;

import com.valdaza.apps.rom.installer.util.RomUtils;

import java.util.List;
import java.util.Random;

/**
 * A ROM addon object used by {@link RomInfo} objects. These can be installed as
 * an option when you initiate "Install ROM".
 */
public class RomAddon {
    public String name;
    private String url, filename;
    public List<String> urls;

    public RomAddon(String name, List<String> urls) {
        this.name = name;
        this.urls = urls;
    }

    public RomAddon(String name, List<String> urls, String filename) {
        this.name = name;
        this.urls = urls;
        this.filename = filename;
    }

    public String getDownloadPath(String basePath) {
        String dlPath = RomUtils.getDlPath(basePath);
        if (!TextUtils.isEmpty(filename)) {
            dlPath = dlPath + "/" + filename;
        }
        return dlPath;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * The first call picks a random index from 0 to size-1 and caches that URL, so later calls
     * return the same mirror; an empty list makes nextInt throw IllegalArgumentException.
     */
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

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
