/*
 * Reads per-process data from Linux /proc files (stat, statm, status, oom_adj) for a given pid and
 * turns it into Parcelable value objects that can cross process or component boundaries. Each
 * nested reader class fetches its file through readFile or its own reader, parses a few fields,
 * and returns null or defaults when the file is missing or malformed. getTaskInfo calls all four
 * readers in turn and bundles the results into one TaskInfo. The class also holds fixed lists of
 * process names and helpers that map oom_adj values and activity-manager importance codes to
 * localized labels.
 */
package com.valdaza.apps.task.manager.util;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.valdaza.apps.task.manager.util.ProcessInfo.OomPriority.OomInfo;
import com.valdaza.apps.task.manager.util.ProcessInfo.ProcessStatus.Status;
import com.valdaza.apps.task.manager.util.ProcessInfo.StatInfo.Stat;
import com.valdaza.apps.task.manager.util.ProcessInfo.StatmInfo.Statm;
import com.jrummyapps.appmanager.utils.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessInfo {

    private final static String TAG = "ProcessInfo";

    public final static class StatInfo {

        public static final class Stat implements Parcelable {

            public long utime;
            public long stime;
            public long starttime;
            public long rss;

            public static final Creator<Stat> CREATOR = new Creator<Stat>() {
                @Override
                public Stat createFromParcel(Parcel p) {
                    Stat s = new Stat();
                    s.utime = p.readLong();
                    s.stime = p.readLong();
                    s.starttime = p.readLong();
                    s.rss = p.readLong();
                    return s;
                }

                @Override
                public Stat[] newArray(int s) {
                    return new Stat[s];
                }
            };

            /**
             * Sums user and system time in clock ticks and divides by 100, so it treats the tick
             * rate as 100 per second; 250 + 150 ticks gives 4 seconds, and integer division drops
             * the remainder.
             */
            public long getCpuTime() {
                return (stime + utime) / 100;
            }

            /**
             * Same tick sum scaled to milliseconds at 10 ms per tick: 400 ticks gives 4000 ms.
             */
            public long getCpuTimeMs() {
                return (stime + utime) * 10;
            }

            /**
             * Boot time in wall-clock milliseconds is the current time minus elapsedRealtime;
             * starttime, in ticks since boot, is then added at 10 ms per tick, so starttime 500
             * means 5000 ms after boot.
             */
            public long getStartTime() {
                return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) + (starttime * 10);
            }

            /**
             * rss is a page count, converted to bytes assuming 4 KiB pages: 1000 pages gives
             * 4,096,000 bytes.
             */
            public long getRss() {
                return (rss * 4 * 1024);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Field order here must match the read order in CREATOR exactly, since Parcel
                // values carry no names.
                dest.writeLong(utime);
                dest.writeLong(stime);
                dest.writeLong(starttime);
                dest.writeLong(rss);
            }
        }

        /**
         * Returns null when the stat file cannot be read, has no closing parenthesis, or has fewer
         * than 38 fields after it; a field that is not a number becomes -1 through parseLong
         * instead of failing.
         */
        public static Stat getStat(int pid) {
            Stat mStat = null;

            String statStr = readFile(String.format("/proc/%d/stat", pid));
            if (statStr != null) {
                // Skip past the command, which could contain spaces
                int pos = statStr.lastIndexOf(")");
                if (pos == -1) {
                    return null;
                }
                // After this step and the split, tokens[0] is the process state (field 3 of the
                // proc stat format), so indexes 11, 12, 19 and 21 are fields 14 (utime), 15
                // (stime), 22 (starttime) and 24 (rss).
                pos++; // Skip past the ending ")"
                statStr = statStr.substring(pos).trim();

                try {
                    String[] tokens = statStr.split("\\s+");
                    if (tokens.length < 38) {
                        return null;
                    }
                    String utimeStr = tokens[11];
                    String stimeStr = tokens[12];
                    String starttimeStr = tokens[19];
                    String rssStr = tokens[21];

                    mStat = new Stat();
                    mStat.utime = parseLong(utimeStr);
                    mStat.stime = parseLong(stimeStr);
                    mStat.starttime = parseLong(starttimeStr);
                    mStat.rss = parseLong(rssStr);
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, "Failed parsing stat for " + pid, e);
                } catch (Exception e) {
                    Log.e(TAG, "Failed parsing stat for " + pid, e);
                }
            }

            // Stays null if either catch block ran, so callers must null-check.
            return mStat;
        }

    }

    public final static class StatmInfo {

        public static final class Statm implements Parcelable {

            public long size;
            public long resident;
            public long share;

            public static final Creator<Statm> CREATOR = new Creator<Statm>() {
                @Override
                public Statm createFromParcel(Parcel p) {
                    Statm s = new Statm();
                    s.size = p.readLong();
                    s.resident = p.readLong();
                    s.share = p.readLong();
                    return s;
                }

                @Override
                public Statm[] newArray(int s) {
                    return new Statm[s];
                }
            };

            /**
             * resident and share are page counts; each is converted at 4 KiB per page, so resident
             * 1000 and share 300 give (4000 - 1200) * 1024 = 2,867,200 bytes.
             */
            public long getResidentNonSharedMemory() {
                return ((resident * 4) - (share * 4)) * 1024;
            }

            public long getResidentMemory() {
                return (resident * 4) * 1024;
            }

            public long getSharedMemory() {
                return (share * 4) * 1024;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeLong(size);
                dest.writeLong(resident);
                dest.writeLong(share);
            }
        }

        /**
         * statm holds page counts for total size, resident and shared memory as its first three
         * fields; fewer than three tokens or an unreadable file yields null.
         */
        public static Statm getStatm(int pid) {
            Statm mStatm = null;

            String statmStr = readFile(String.format("/proc/%d/statm", pid));
            if (statmStr != null) {
                String[] tokens = statmStr.split("\\s+");
                if (tokens.length >= 3) {
                    String sizeStr = tokens[0];
                    String residentStr = tokens[1];
                    String shareStr = tokens[2];

                    mStatm = new Statm();
                    mStatm.size = parseLong(sizeStr);
                    mStatm.resident = parseLong(residentStr);
                    mStatm.share = parseLong(shareStr);
                }
            }

            return mStatm;
        }
    }

    public static class ProcessStatus {

        public static class Status implements Parcelable {

            /**
             * All four values stay as text exactly as parsed from the status file, and each is an
             * empty string if its line was absent.
             */
            public String state;
            public String uid;
            public String gid;
            public String threads;

            public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
                @Override
                public Status createFromParcel(Parcel s) {
                    String state = s.readString();
                    String uid = s.readString();
                    String gid = s.readString();
                    String threads = s.readString();

                    return new Status(state, uid, gid, threads);
                }

                @Override
                public Status[] newArray(int s) {
                    return new Status[s];
                }
            };

            public Status(String state, String uid, String gid, String threads) {
                this.state = state;
                this.uid = uid;
                this.gid = gid;
                this.threads = threads;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(state);
                dest.writeString(uid);
                dest.writeString(gid);
                dest.writeString(threads);
            }

        }

        /**
         * Scans the whole status file line by line, keeping only State, Uid, Gid and Threads; any
         * exception, including the file not existing, is logged and null returned.
         */
        public static Status getStatusInfo(int pid) {
            Status mStatus = null;

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(String.format(
                        "/proc/%d/status", pid))), 1024);

                String line;
                String state = "";
                String uid = "";
                String gid = "";
                String threads = "";
                while ((line = reader.readLine()) != null) {

                    if (line.startsWith("State:")) {
                        if (line.length() > 6) {
                            // Keeps only the text inside the last parentheses and drops the final
                            // character as the closing one: "S (sleeping)" becomes "sleeping".
                            // Without parentheses the whole trimmed value is kept.
                            state = line.substring(6).trim();
                            int pos = state.lastIndexOf("(");
                            if (pos != -1) {
                                state = state.substring(pos + 1, state.length() - 1);
                            }
                        }
                    } else if (line.startsWith("Uid:")) {
                        if (line.length() > 4) {
                            // The Uid line lists several ids separated by tabs or spaces; only the
                            // first (the real uid) is kept, so "10045\t10045\t10045\t10045" gives
                            // "10045".
                            uid = line.substring(4).trim();
                            int pos = uid.indexOf('\t');
                            if (pos != -1) {
                                uid = uid.substring(0, pos);
                            } else {
                                pos = uid.indexOf(' ');
                                if (pos != -1) {
                                    uid = uid.substring(0, pos);
                                }
                            }
                        }
                    } else if (line.startsWith("Gid:")) {
                        if (line.length() > 4) {
                            // Same first-value rule as the Uid line, applied to group ids.
                            gid = line.substring(4).trim();
                            int pos = gid.indexOf('\t');
                            if (pos != -1) {
                                gid = gid.substring(0, pos);
                            } else {
                                pos = gid.indexOf(' ');
                                if (pos != -1) {
                                    gid = gid.substring(0, pos);
                                }
                            }
                        }
                    } else if (line.startsWith("Threads:")) {
                        if (line.length() > 8) {
                            threads = line.substring(8).trim();
                        }
                    }
                }

                mStatus = new Status(state, uid, gid, threads);

            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            } finally {
                // Closes the reader whether parsing succeeded or not; a close failure is only
                // logged and does not change the result.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
            }

            return mStatus;
        }

        public static Status getStatusInfo(RunningAppProcessInfo appProcInfo) {
            return getStatusInfo(appProcInfo.pid);
        }
    }

    public static class OomPriority {

        /**
         * Each group is keyed by its label string resource id, which also serves as its identity
         * when an OomInfo is written to a Parcel.
         */
        public static enum OomGroup {
            FOREGROUND_APPLICATION(R.string.oom_foreground),
            VISIBLE_APPLICATION(R.string.oom_visible),
            SECONDARY_SERVER(R.string.oom_secondary),
            HIDDEN_APPLICATION(R.string.oom_hidden),
            CONTENT_PROVIDER(R.string.oom_content_provider),
            EMPTY_APPLICATION(R.string.oom_empty_app),
            EXCLUDED_APPLICATION(R.string.oom_excluded);

            private int stringId;

            private OomGroup(int stringId) {
                this.stringId = stringId;
            }
            
            /**
             * Matches on the stored resource id to pick a longer description; EXCLUDED_APPLICATION
             * has no branch and returns null.
             */
            public String getDetails(Context c) {
                if (stringId == R.string.oom_foreground) {
                    return c.getString(R.string.details_foreground_app);
                } else if (stringId == R.string.oom_visible) {
                    return c.getString(R.string.details_visible_app);
                } else if (stringId == R.string.oom_secondary) {
                    return c.getString(R.string.details_secondary_server);
                } else if (stringId == R.string.oom_hidden) {
                    return c.getString(R.string.details_hidden_app);
                } else if (stringId == R.string.oom_content_provider) {
                    return c.getString(R.string.details_content_provider);
                } else if (stringId == R.string.oom_empty_app) {
                    return c.getString(R.string.details_empty_app);
                }
                return null;
            }

            public String getName(Context c) {
                return c.getString(stringId);
            }

            public int getStringId() {
                return stringId;
            }
        }

        /**
         * priority is the raw oom_adj value; oomGroup is the group derived from it.
         */
        public static class OomInfo implements Parcelable {

            public int priority;
            public OomGroup oomGroup;

            public static final Parcelable.Creator<OomInfo> CREATOR = new Parcelable.Creator<OomInfo>() {
                @Override
                public OomInfo createFromParcel(Parcel s) {
                    OomInfo oomInfo = new OomInfo();
                    oomInfo.priority = s.readInt();
                    int sId = s.readInt();
                    // Finds the group whose resource id was written; if none matches, oomGroup is
                    // left null.
                    for (OomGroup oomGroup : OomGroup.values()) {
                        if (oomGroup.getStringId() == sId) {
                            oomInfo.oomGroup = oomGroup;
                            break;
                        }

                    }
                    return oomInfo;
                }

                @Override
                public OomInfo[] newArray(int s) {
                    return new OomInfo[s];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(priority);
                // Throws if oomGroup is null; objects from getOomInfo always have a group because
                // getOomGroup never returns null.
                dest.writeInt(oomGroup.getStringId());
            }
        }

        /**
         * Never returns null: a missing or unreadable oom_adj file yields priority -16 and the
         * foreground group.
         */
        public static OomInfo getOomInfo(int pid) {
            int oomPriority = getOomPriority(pid);
            OomGroup oomGroup = getOomGroup(oomPriority);

            OomInfo oomInfo = new OomInfo();
            oomInfo.priority = oomPriority;
            oomInfo.oomGroup = oomGroup;

            return oomInfo;
        }

        public static OomInfo getOomInfo(RunningAppProcessInfo appProcInfo) {
            return getOomInfo(appProcInfo.pid);
        }

        /**
         * Reads the single-line oom_adj file and parses it as an int; a missing file or
         * non-numeric content falls back to -16.
         */
        public static int getOomPriority(int pid) {
            try {
                String oom = readFile(String.format("/proc/%d/oom_adj", pid));
                return Integer.parseInt(oom);
            } catch (NumberFormatException e) {
                return -16;
            } catch (NullPointerException e) {
                return -16;
            }
        }

        public static int getOomPriority(RunningAppProcessInfo appProcInfo) {
            return getOomPriority(appProcInfo.pid);
        }

        /**
         * Buckets raw values: -16..0 foreground, 1 visible, 2 secondary server, 3..7 hidden, 8..14
         * content provider, 15 empty, -17 excluded. Any other value, such as 16 or -20, falls
         * through to FOREGROUND_APPLICATION.
         */
        public static OomGroup getOomGroup(int oomPriority) {

            if (oomPriority >= -16 && oomPriority <= 0) {
                return OomGroup.FOREGROUND_APPLICATION;
            } else if (oomPriority == 1) {
                return OomGroup.VISIBLE_APPLICATION;
            } else if (oomPriority == 2) {
                return OomGroup.SECONDARY_SERVER;
            } else if (oomPriority >= 3 && oomPriority <= 7) {
                return OomGroup.HIDDEN_APPLICATION;
            } else if (oomPriority >= 8 && oomPriority <= 14) {
                return OomGroup.CONTENT_PROVIDER;
            } else if (oomPriority == 15) {
                return OomGroup.EMPTY_APPLICATION;
            } else if (oomPriority == -17) {
                return OomGroup.EXCLUDED_APPLICATION;
            }
            return OomGroup.FOREGROUND_APPLICATION;
        }
    }

    /**
     * Groups the four per-process snapshots; stat, statm and status may each be null when their
     * file could not be read.
     */
    public static final class TaskInfo implements Parcelable {

        public StatInfo.Stat stat;
        public StatmInfo.Statm statm;
        public ProcessStatus.Status status;
        public OomPriority.OomInfo oomInfo;

        public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {
            @Override
            public TaskInfo createFromParcel(Parcel p) {
                // The class loader lets readParcelable find these nested Parcelable classes and
                // their CREATOR fields.
                ClassLoader cl = TaskInfo.class.getClassLoader();
                return new TaskInfo(
                        (Stat) p.readParcelable(cl),
                        (Statm) p.readParcelable(cl),
                        (Status) p.readParcelable(cl),
                        (OomInfo) p.readParcelable(cl));
            }

            @Override
            public TaskInfo[] newArray(int size) {
                return new TaskInfo[size];
            }
        };

        public TaskInfo(Stat stat, Statm statm, Status status, OomInfo oomInfo) {
            this.stat = stat;
            this.statm = statm;
            this.status = status;
            this.oomInfo = oomInfo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeParcelable records a null marker for null fields and readParcelable gives null
            // back, so partial snapshots survive the round trip; the order must match
            // createFromParcel.
            dest.writeParcelable(stat, 0);
            dest.writeParcelable(statm, 0);
            dest.writeParcelable(status, 0);
            dest.writeParcelable(oomInfo, 0);
        }
    }

    /**
     * Maps any non-numeric text to -1, so parsed fields use -1 to mean unparsable rather than
     * throwing.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Each file is read separately, so if the process exits partway through, later reads may come
     * back null while earlier ones hold data.
     */
    public static final TaskInfo getTaskInfo(int pid) {
        Stat stat = StatInfo.getStat(pid);
        Statm statm = StatmInfo.getStatm(pid);
        Status status = ProcessStatus.getStatusInfo(pid);
        OomInfo oomInfo = OomPriority.getOomInfo(pid);
        return new TaskInfo(stat, statm, status, oomInfo);
    }

    public static final TaskInfo getTaskInfo(RunningAppProcessInfo appProcInfo) {
        return getTaskInfo(appProcInfo.pid);
    }

    /**
     * Returns the file text with lines joined by "\n" and no trailing newline; a file with one
     * line "5\n" gives "5". Returns null if the file is missing, unreadable or a read fails, and
     * an empty string for an empty file.
     */
    public static String readFile(String filePath) {
        File file = new File(filePath);
        String fileContents = null;
        String line;
        // Checking existence and readability first avoids an exception for pids that have already
        // exited or files the app may not open.
        if (file.exists() && file.canRead()) {
            BufferedReader reader = null;
            try {
                String contents = "";
                reader = new BufferedReader(new FileReader(file), 256);
                line = reader.readLine();
                while (line != null) {
                    // The newline is added only when another line follows, which keeps
                    // single-value files such as oom_adj free of trailing characters before
                    // parsing.
                    contents += line;
                    line = reader.readLine();
                    if (line != null) {
                        contents += "\n";
                    }
                }
                fileContents = contents;
            } catch (Exception e) {
                Log.e(TAG, "Error reading file: " + filePath, e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
            }
        }
        return fileContents;
    }

    /**
     * Process and package names kept as a fixed list; no method in this class reads it.
     */
    public static final String[] SYSTEM_PROCESSES = new String[] {
            "android",
            "com.google.process",
            "com.nuance.android",
            "system",
            "com.htc.launcher",
            "com.sec.android.app.twlauncher",
            "com.android.systemui",
            "com.android.phone",
            "com.android.launcher",
            "com.htc.launcher",
            "com.sec.android.app.twlauncher",
            "com.motorola.blur.home",
            "com.motorola.blur.service.blur",
            "com.motorola.blur.providers.contacts",
            "com.motorola.batterymanager",
            "android.tts",
            "com.motorola.usb",
            "com.google.process.gapps",
            "android.process.acore" };

    /**
     * A second fixed list of process names, also not read by any method in this class.
     */
    public static final String[] DEFAULT_EXCLUDED_PROCESSES = new String[] {
            "android",
            "com.android.systemui",
            "com.android.phone",
            "com.android.launcher",
            "com.htc.launcher",
            "com.sec.android.app.twlauncher",
            "com.motorola.blur.home",
            "com.motorola.blur.service.blur",
            "com.motorola.blur.providers.contacts",
            "com.motorola.batterymanager",
            "android.tts",
            "com.motorola.usb",
            "com.google.process.gapps",
            "android.process.acore" };

    /**
     * Activity-manager importance codes ordered from most important (foreground) to least
     * important (empty).
     */
    public static final int[] IMPORTANCE_LEVELS = new int[] {
            RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
            RunningAppProcessInfo.IMPORTANCE_VISIBLE,
            RunningAppProcessInfo.IMPORTANCE_SERVICE,
            RunningAppProcessInfo.IMPORTANCE_BACKGROUND,
            RunningAppProcessInfo.IMPORTANCE_EMPTY
    };

    /**
     * Maps each code in IMPORTANCE_LEVELS to its localized label; any other importance value
     * returns null, so callers must handle a missing name.
     */
    public static String getImportanceLevelName(Context c, int importance) {
        switch (importance) {
            case RunningAppProcessInfo.IMPORTANCE_FOREGROUND: {
                return c.getString(R.string.importance_foreground);
            }
            case RunningAppProcessInfo.IMPORTANCE_VISIBLE: {
                return c.getString(R.string.importance_visible);
            }
            case RunningAppProcessInfo.IMPORTANCE_SERVICE: {
                return c.getString(R.string.importance_service);
            }
            case RunningAppProcessInfo.IMPORTANCE_BACKGROUND: {
                return c.getString(R.string.importance_background);
            }
            case RunningAppProcessInfo.IMPORTANCE_EMPTY: {
                return c.getString(R.string.importance_empty);
            }
        }
        return null;
    }

}
