/*
 * Carries a ROM's rating total, rating count, download count and a timestamp, and makes them
 * Parcelable so they can travel inside a RomManifestInfo parcel.
 */
package com.valdaza.apps.rom.installer.manifests.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A rating object for each ROM in the {@link RomManifestInfo} objects.
 */
public class RomRating implements Parcelable {
    public int totalRating, ratingCount, downloadCount;
    public long date;

    /**
     * Used by CREATOR, which fills the fields straight from the parcel.
     */
    public RomRating() {

    }

    public RomRating(int totalRatingg, int ratingCountt, int downloadCountt, long datee) {
        totalRating = totalRatingg;
        ratingCount = ratingCountt;
        downloadCount = downloadCountt;
        date = datee;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Fields are written as three ints then a long, and createFromParcel must read them in
        // that same order.
        p.writeInt(totalRating);
        p.writeInt(ratingCount);
        p.writeInt(downloadCount);
        p.writeLong(date);
    }

    /**
     * CREATOR is the static field Android looks up to rebuild instances, as RomManifestInfo does
     * through readParcelable.
     */
    public static final Creator<RomRating> CREATOR =
            new Creator<RomRating>() {
                @Override
                public RomRating createFromParcel(Parcel in) {
                    RomRating rating = new RomRating();
                    rating.totalRating = in.readInt();
                    rating.ratingCount = in.readInt();
                    rating.downloadCount = in.readInt();
                    rating.date = in.readLong();
                    return rating;
                }

                @Override
                public RomRating[] newArray(int size) {
                    return new RomRating[size];
                }
            };

}
