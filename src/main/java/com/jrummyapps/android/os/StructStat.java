package com.jrummyapps.android.os;

import android.os.Parcel;
import android.os.Parcelable;
import android.system.ErrnoException;
import android.system.Os;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The fields of {@link android.system.StructStat} that the file classes read, as a Parcelable.
 */
public class StructStat implements Parcelable {

    public final long st_ino;
    public final int st_mode;
    public final int st_uid;
    public final int st_gid;

    private StructStat(long st_ino, int st_mode, int st_uid, int st_gid) {
        this.st_ino = st_ino;
        this.st_mode = st_mode;
        this.st_uid = st_uid;
        this.st_gid = st_gid;
    }

    /**
     * Stats the path itself, not the target of a symbolic link: through java.nio's "unix" view
     * where the runtime has one (a JVM host), else {@link Os#lstat(String)}.
     *
     * @return the status, or null if lstat fails
     */
    public static StructStat lstat(String path) {
        try {
            Map<String, Object> stat = Files.readAttributes(Paths.get(path), "unix:ino,mode,uid,gid", LinkOption.NOFOLLOW_LINKS);
            return new StructStat((Long) stat.get("ino"), (Integer) stat.get("mode"), (Integer) stat.get("uid"), (Integer) stat.get("gid"));
        } catch (IOException e) {
            return null;
        } catch (UnsupportedOperationException | LinkageError e) {
            // no "unix" view, or no java.nio.file before Android 8
        }
        try {
            android.system.StructStat stat = Os.lstat(path);
            return new StructStat(stat.st_ino, stat.st_mode, stat.st_uid, stat.st_gid);
        } catch (ErrnoException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(st_ino);
        dest.writeInt(st_mode);
        dest.writeInt(st_uid);
        dest.writeInt(st_gid);
    }

    public static final Creator<StructStat> CREATOR = new Creator<StructStat>() {
        @Override
        public StructStat createFromParcel(Parcel in) {
            return new StructStat(in.readLong(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public StructStat[] newArray(int size) {
            return new StructStat[size];
        }
    };
}
