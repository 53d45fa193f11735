/*
 * Holds a device manifest: its links, screenshots, ROMs, apps, image addons, and the addons and
 * choices shared by its ROMs. setRomAddons and setRomChoices also hand the shared lists to each
 * ROM that has none of its own, so roms has to be set before they are called.
 */
package com.valdaza.apps.rom.installer.manifests.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The device-specific manifest that accompanies
 * {@link RomManifestInfo} objects. This contains every ROM available for a
 * specific device or multiple devices along with any extras, addons, etc.
 */
public class RomManifest {
    private List<ImageAddon> images;
    private List<RomAddon> romAddons;
    private List<RomChoice> romChoices;
    public String version, homepageUrl, facebookUrl, twitterUrl, googlePlusUrl, githubUrl, donateUrl;
    public List<String> screenshotUrls;
    public List<RomInfo> roms;
    public List<ApplicationAddon> apps;
    public String addonsUrl;

    /**
     * Leaves every field null until assigned.
     */
    public RomManifest() {
    }

    public RomManifest(String version, String homepageUrl, String facebookUrl, String twitterUrl, String googlePlusUrl, String githubUrl, String donateUrl, List<String> screenshotUrls, List<RomInfo> roms, List<ApplicationAddon> apps, String addonsUrl) {
        this.version = version;
        this.homepageUrl = homepageUrl;
        this.facebookUrl = facebookUrl;
        this.twitterUrl = twitterUrl;
        this.googlePlusUrl = googlePlusUrl;
        this.githubUrl = githubUrl;
        this.donateUrl = donateUrl;
        this.screenshotUrls = screenshotUrls;
        this.roms = roms;
        this.apps = apps;
        this.addonsUrl = addonsUrl;
    }

    public List<ImageAddon> getImages() {
        return images;
    }

    public List<RomAddon> getRomAddons() {
        return romAddons;
    }

    public List<RomChoice> getRomChoices() {
        return romChoices;
    }

    /**
     * Keeps the order of roms and filters with RomInfo.isDeviceSupported; a null roms list throws
     * NullPointerException.
     */
    public List<RomInfo> getSupportedRoms(String deviceName) {
        List<RomInfo> romInfos = new ArrayList<RomInfo>();
        for (RomInfo romInfo : roms) {
            if (romInfo.isDeviceSupported(deviceName)) {
                romInfos.add(romInfo);
            }
        }
        return romInfos;
    }

    public void setImages(List<ImageAddon> images) {
        this.images = images;
    }

    /**
     * Each ROM whose addon list is null or empty gets this same list reference, while ROMs with
     * their own addons keep them; ROMs added to roms afterwards are not updated.
     */
    public void setRomAddons(List<RomAddon> addons) {
        romAddons = addons;
        if (roms != null) {
            for (RomInfo rom : roms) {
                if (rom.getAddons() == null || rom.getAddons().isEmpty()) {
                    rom.setAddons(romAddons);
                }
            }
        }
    }

    /**
     * Works like setRomAddons, for choices.
     */
    public void setRomChoices(List<RomChoice> choices) {
        romChoices = choices;
        if (roms != null) {
            for (RomInfo rom : roms) {
                if (rom.getChoices() == null || rom.getChoices().isEmpty()) {
                    rom.setChoices(romChoices);
                }
            }
        }
    }
}
