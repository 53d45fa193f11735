/*
 * Holds fixed counts of a directory's subdirectories and files, with how many of each are hidden,
 * and carries them through a Parcel.
 */
package com.jrummyapps.android.io.files;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The number of directories and files in a directory, and how many of each are hidden.
 */
public class FileCount implements Parcelable {

    public final int dirs;
    public final int files;
    public final int dirHidden;
    public final int fileHidden;

    public FileCount(int dirs, int files, int dirHidden, int fileHidden) {
        this.dirs = dirs;
        this.files = files;
        this.dirHidden = dirHidden;
        this.fileHidden = fileHidden;
    }

    /**
     * The totals include hidden entries, so excluding them subtracts: dirs 3, files 5, dirHidden
     * 1, fileHidden 2 give 8 with hidden and 5 without.
     */
    public int getCount(boolean includeHidden) {
        return includeHidden ? dirs + files : dirs + files - dirHidden - fileHidden;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in field order; createFromParcel reads back in the same order, so the two must
        // change together.
        dest.writeInt(dirs);
        dest.writeInt(files);
        dest.writeInt(dirHidden);
        dest.writeInt(fileHidden);
    }

    public static final Creator<FileCount> CREATOR = new Creator<FileCount>() {
        @Override
        public FileCount createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads fill dirs, files,
            // dirHidden and fileHidden in turn.
            return new FileCount(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public FileCount[] newArray(int size) {
            return new FileCount[size];
        }
    };
}
