package com.valdaza.apps.rom.installer.manifests.types;

import java.util.List;

/**
 * An Application object. These can be installed as an addon from the "Add
 * Apps" option.
 */
public class ApplicationAddon {
    public String name, iconUrl, summary, packagename, label;
    public List<String> urls;

    /**
     * Each argument is stored as given; the urls list is kept by reference, not copied, so later
     * changes to it show here.
     */
    public ApplicationAddon(String name, String iconUrl, String summary, String packagename, List<String> urls, String label) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.summary = summary;
        this.packagename = packagename;
        this.urls = urls;
        this.label = label;
    }
}
