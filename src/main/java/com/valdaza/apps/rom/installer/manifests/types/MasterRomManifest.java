package com.valdaza.apps.rom.installer.manifests.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The entire master JSON for the installer. This contains all
 * {@link RomManifestInfo} objects referencing devices along with all sponsored
 * websites. The main informations like name, summary, etc and the path to
 * device-specific manifests.
 */
public class MasterRomManifest {
    /**
     * Lazily built sorted copy of romManifests, filled once by getRomManifests.
     */
    private List<RomManifestInfo> allManifests;
    public int minversion;
    public List<RomManifestInfo> romManifests;
    public List<SponsoredWebsite> websites;

    public MasterRomManifest(int minversionn, List<RomManifestInfo> romManifestss, List<SponsoredWebsite> sponsoredWebsitess) {
        minversion = minversionn;
        romManifests = romManifestss;
        websites = sponsoredWebsitess;
    }

    /**
     * @return Returns all available ROM manifests sorted by name ascending.
     */
    public List<RomManifestInfo> getRomManifests() {
        // The copy is built only on the first call, so changes to romManifests after that are not
        // seen. The cached list itself is returned, so a caller that edits it changes what later
        // calls see.
        if (allManifests == null) {
            allManifests = new ArrayList<RomManifestInfo>();
            allManifests.addAll(romManifests);
            // The default comparator sorts by name, ascending and ignoring case.
            Collections.sort(allManifests, new RomManifestInfo.RomManifestComparator());
        }
        return allManifests;
    }

    /**
     * @param category
     *            The category to filter by.
     * @return Returns all the ROM manifests from the specified category. The
     *         list is sorted by name by default.
     */
    public List<RomManifestInfo> getRomsByCategory(String category) {
        List<RomManifestInfo> romsByCategory = new ArrayList<RomManifestInfo>();
        for (RomManifestInfo info : getRomManifests()) {
            // Matching ignores case. A manifest with a null category throws NullPointerException
            // here. Walking the sorted list keeps the result in name order.
            if (info.category.equalsIgnoreCase(category)) {
                romsByCategory.add(info);
            }
        }
        return romsByCategory;
    }

    /**
     * @param model
     *            The device model. (i.e. "SCH-I500")
     * @return Returns all of the supported ROM manifests for the specified
     *         model. All the ROM's in the list are sorted by name by default.
     */
    public List<RomManifestInfo> getSupportedRoms(String model) {
        List<RomManifestInfo> roms = new ArrayList<RomManifestInfo>();
        for (RomManifestInfo info : getRomManifests())
            if (info.isDeviceSupported(model))
                roms.add(info);
        return roms;
    }

    /**
     * @param model
     *            The device model. (i.e. "SCH-I500")
     * @param categories
     *            A list of category names.
     * @return Returns all the supported ROM manifests for the specified model
     *         that are in one of the specified categories. All the ROM's are
     *         grouped by category and sorted by name.
     */
    public List<RomManifestInfo> getSupportedRomsByCategories(String model, String... categories) {
        List<RomManifestInfo> roms = new ArrayList<RomManifestInfo>();
        // Results are grouped in the order the categories are given, each group in name order. A
        // category given twice adds its ROMs twice, and no categories gives an empty list.
        for (String category : categories)
            for (RomManifestInfo info : getRomsByCategory(category))
                if (info.isDeviceSupported(model))
                    roms.add(info);
        return roms;
    }

    /**
     * @param category
     *            The category to filter by.
     * @param model
     *            The device model. (i.e. "SCH-I500")
     * @return Returns all of the ROM manifests within a specified category that
     *         support the specified device model. The list is sorted by name by
     *         default.
     */
    public List<RomManifestInfo> getSupportedRomsByCategory(String model, String category) {
        List<RomManifestInfo> roms = new ArrayList<RomManifestInfo>();
        for (RomManifestInfo info : getRomsByCategory(category))
            if (info.isDeviceSupported(model))
                roms.add(info);
        return roms;
    }
}
