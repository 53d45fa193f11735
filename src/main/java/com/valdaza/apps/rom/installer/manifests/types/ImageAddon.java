package com.valdaza.apps.rom.installer.manifests.types;

import android.text.TextUtils;

import java.util.List;
import java.util.Random;

/**
 * An Image object. These can be installed as an addon from the "Flash
 * Recovery/Kernel" option or from an option in the "Add Extras" menu.
 */
public class ImageAddon {
    public String name, partition, label;
    private String url;
    public List<String> urls;
    public String customCommand;

    public ImageAddon(String name, List<String> urls, String partition, String customCommand, String label) {
        this.name = name;
        this.urls = urls;
        this.partition = partition;
        this.customCommand = customCommand;
        this.label = label;
    }

    /**
     * Picks one entry of urls at random on the first call and caches it, so every later call
     * returns that same server. An empty urls list makes nextInt throw IllegalArgumentException.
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

    /**
     * Returns true if the custom command is neither null nor empty.
     */
    public boolean hasCustomCommand() {
        return !TextUtils.isEmpty(customCommand);
    }
}
