/*
 * Describes one entry of the master manifest: a ROM project's identity, links, supported devices,
 * category, rating and the URL of its device manifest. It is Parcelable so it can be passed
 * between Android components, with writeToParcel and CREATOR handling the fields in one fixed
 * order. lastModified() can fetch the device manifest's modification time over HTTP and keeps it,
 * and RomManifestComparator orders entries by name or by that time.
 */
package com.valdaza.apps.rom.installer.manifests.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A manifest object for each device manifest found in the Master JSON. This
 * contains all of the basic information needed about a ROM.
 */
public class RomManifestInfo implements Parcelable {
    public String id, iconUrl, manifestUrl, name, summary, category, homepageUrl, facebookUrl, twitterUrl, googlePlusUrl, githubUrl, donateUrl, addonUrl;
    public List<String> supportedDevices;
    public List<String> screenshotUrls;
    public long lastModified;
    public RomRating rating;
    public boolean isPremium;

    public RomManifestInfo() {
    }

    public RomManifestInfo(String romId, String nam, String summar) {
        id = romId;
        name = nam;
        summary = summar;
    }

    public RomManifestInfo(String romId, String iconur, String manifestur, String nam, String summar, List<String> supportedDevicess, List<String> screenshotUrlss, boolean isPremiumm, String categoryy, String homepageUrll, String facebookUrll, String twitterUrll, String googlePlusUrll, String githubUrll, String donateUrll, long lastModifiedd, RomRating ratingg, String addonur) {
        id = romId;
        iconUrl = iconur;
        manifestUrl = manifestur;
        name = nam;
        summary = summar;
        supportedDevices = supportedDevicess;
        screenshotUrls = screenshotUrlss;
        isPremium = isPremiumm;
        category = categoryy;
        homepageUrl = homepageUrll;
        facebookUrl = facebookUrll;
        twitterUrl = twitterUrll;
        googlePlusUrl = googlePlusUrll;
        githubUrl = githubUrll;
        donateUrl = donateUrll;
        lastModified = lastModifiedd;
        rating = ratingg;
        addonUrl = addonur;
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The ids "aokp" and "paranoidandroid" map to fixed names and any other id yields name; a null
     * id throws NullPointerException.
     */
    public String getEntityKey() {
        if (id.equals("aokp")) {
            return "Android Open Kang Project";
        }
        if (id.equals("paranoidandroid")) {
            return "PARANOID ANDROID";
        }
        return name;
    }

    /**
     * For other ids, name "Foo" with summary "Bar" gives "Foo - Bar".
     */
    public String getEntityName() {
        return getEntityKey() + " - " + summary;
    }

    /**
     * Same rule as in RomInfo: a null or empty list means every device, the model matches ignoring
     * case, and an exact "all" entry matches any model.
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

    /**
     * Zero marks the time as unknown, so only then is a connection opened and its Last-Modified
     * header read; HttpURLConnection reports 0 when the header is missing, so such a manifest is
     * requested again on every call. A malformed manifestUrl throws MalformedURLException.
     */
    public long lastModified() throws MalformedURLException, IOException {
        if (lastModified == 0L) {
            URL url = new URL(manifestUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                lastModified = conn.getLastModified();
            } finally {
                conn.disconnect();
            }
        }
        return lastModified;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(id);
        p.writeString(iconUrl);
        p.writeString(manifestUrl);
        p.writeString(name);
        p.writeString(summary);
        p.writeStringList(supportedDevices);
        p.writeStringList(screenshotUrls);
        // The boolean goes out as 1 or 0 and is read back as true only for 1.
        p.writeInt(isPremium ? 1 : 0);
        p.writeString(category);
        p.writeString(homepageUrl);
        p.writeString(facebookUrl);
        p.writeString(twitterUrl);
        p.writeString(googlePlusUrl);
        p.writeString(githubUrl);
        p.writeString(donateUrl);
        p.writeLong(lastModified);
        p.writeParcelable(rating, 0);
        p.writeString(addonUrl);
    }

    public static final Creator<RomManifestInfo> CREATOR = new Creator<RomManifestInfo>() {
        @Override
        public RomManifestInfo createFromParcel(Parcel in) {
            RomManifestInfo manifest = new RomManifestInfo();
            manifest.id = in.readString();
            manifest.iconUrl = in.readString();
            manifest.manifestUrl = in.readString();
            manifest.name = in.readString();
            manifest.summary = in.readString();
            // readStringList fills an existing list, so both lists are created before reading.
            manifest.supportedDevices = new ArrayList<String>();
            manifest.screenshotUrls = new ArrayList<String>();
            in.readStringList(manifest.supportedDevices);
            in.readStringList(manifest.screenshotUrls);
            manifest.isPremium = (in.readInt() == 1);
            manifest.category = in.readString();
            manifest.homepageUrl = in.readString();
            manifest.facebookUrl = in.readString();
            manifest.twitterUrl = in.readString();
            manifest.googlePlusUrl = in.readString();
            manifest.githubUrl = in.readString();
            manifest.donateUrl = in.readString();
            manifest.lastModified = in.readLong();
            // Reads with RomRating's class loader so the nested Parcelable class can be found.
            manifest.rating = in.readParcelable(RomRating.class.getClassLoader());
            manifest.addonUrl = in.readString();
            return manifest;
        }

        @Override
        public RomManifestInfo[] newArray(int size) {
            return new RomManifestInfo[size];
        }
    };

    /**
     * Comparator class for {@link RomManifestInfo} objects.
     */
    public static class RomManifestComparator implements Comparator<RomManifestInfo> {

        /**
         * Sort types passed to the constructor; the no-argument constructor uses NAME_ASCENDING.
         */
        public static final int NAME_ASCENDING = 1;
        public static final int NAME_DESCENDING = 2;
        public static final int DATE_ASCENDING = 3;
        public static final int DATE_DESCENDING = 4;

        private int sortType;

        public RomManifestComparator() {
            this(NAME_ASCENDING);
        }

        public RomManifestComparator(int sort) {
            sortType = sort;
        }

        @Override
        public int compare(RomManifestInfo manifest1, RomManifestInfo manifest2) {
            // Date cases compare the longs with relational operators, giving -1, 0 or 1 without a
            // subtraction that could overflow; name cases ignore case, and the descending ones
            // swap the operands.
            switch (sortType) {
                case DATE_ASCENDING:
                    return manifest1.lastModified > manifest2.lastModified ?
                            1 : manifest1.lastModified < manifest2.lastModified ? -1 : 0;
                case DATE_DESCENDING:
                    return manifest1.lastModified > manifest2.lastModified ?
                            -1 : manifest1.lastModified < manifest2.lastModified ? 1 : 0;
                case NAME_ASCENDING:
                    return manifest1.name.compareToIgnoreCase(manifest2.name);
                case NAME_DESCENDING:
                    return manifest2.name.compareToIgnoreCase(manifest1.name);
            }
            // Any other sort value falls back to name ascending; a null name throws
            // NullPointerException.
            return manifest1.name.compareToIgnoreCase(manifest2.name);
        }

    }
}
