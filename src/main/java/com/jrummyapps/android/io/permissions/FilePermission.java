package com.jrummyapps.android.io.permissions;

import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.io.IOHelper;
import com.jrummyapps.android.os.StructStat;

import java.io.IOException;
import java.util.Locale;

public class FilePermission implements Parcelable {

    public static final char TYPE_REGULAR = '-';
    public static final char TYPE_DIRECTORY = 'd';
    public static final char TYPE_SYMBOLIC_LINK = 'l';
    public static final char TYPE_UNKNOWN = '?';
    public static final char TYPE_BLOCK_SPECIAL = 'b';
    public static final char TYPE_CHARACTER_SPECIAL = 'c';
    public static final char TYPE_FIFO = 'p';
    public static final char TYPE_SOCKET = 's';
    public static final char TYPE_WHITEOUT = 'w';

    public static final char OWNER = 'u';
    public static final char GROUP = 'g';
    public static final char OTHER = 'a';

    public static final int S_IFMT = 0170000;   //bitmask for the file type bitfields
    public static final int S_IFSOCK = 0140000;   //socket
    public static final int S_IFBLK = 0060000;   //block device
    public static final int S_IFCHR = 0020000;   //character device
    public static final int S_IFIFO = 0010000;   //fifo
    public static final int S_IFWHT = 0160000;   //whiteout
    public static final int S_ISUID = 0004000;   //set user id on execution
    public static final int S_ISGID = 0002000;   //set group id on execution
    public static final int S_ISVTX = 0001000;   //sticky bit
    public static final int S_IRWXU = 00700;     //RWX mask for owner
    public static final int S_IRWXG = 00070;     //RWX mask for group
    public static final int S_IRWXO = 00007;     //RWX mask for other
    public static final int S_IRGRP = 00040;     //R for group
    public static final int S_IWGRP = 00020;     //W for group
    public static final int S_IXGRP = 00010;     //X for group
    public static final int S_IROTH = 00004;     //R for other
    public static final int S_IWOTH = 00002;     //W for other
    public static final int S_IXOTH = 00001;     //X for other
    public static final int S_IRUSR = 00400;     //r for owner
    public static final int S_IWUSR = 00200;     //w for owner
    public static final int S_IXUSR = 00100;     //x for owner


    public static final int S_IFDIR = 0040000;  //directory
    public static final int S_IFREG = 0100000;  //regular file
    public static final int S_IFLNK  = 0120000;   //symbolic link

    public static final int MODE_0755 = 0755;
    public static final int MODE_0644 = 0644;
    public static final int MODE_0777 = 0777;
    public static final int MODE_0660 = 0660;
    public static final int MODE_0666 = 0666;
    public static final int MODE_0600 = 0600;
    public static final int MODE_0700 = 0700;

    public static final Parcelable.Creator<FilePermission> CREATOR = new Parcelable.Creator<FilePermission>() {
        public FilePermission createFromParcel(Parcel source) {
            return new FilePermission(source);
        }

        public FilePermission[] newArray(int size) {
            return new FilePermission[size];
        }
    };

    public final String path;
    public final StructStat stat;
    public final char fileType;
    public final String permissions;
    public final int mode;
    public final String numericNotation;
    public final String symbolicNotation;
    public final long inode;
    public final int uid;
    public final int gid;

    public FilePermission(
            String path,
            StructStat stat,
            char fileType,
            String permissions,
            int mode,
            String numericNotation,
            String symbolicNotation,
            long inode,
            int uid,
            int gid) {
        this.path = path;
        this.stat = stat;
        this.fileType = fileType;
        this.permissions = permissions;
        this.mode = mode;
        this.numericNotation = numericNotation;
        this.symbolicNotation = symbolicNotation;
        this.inode = inode;
        this.uid = uid;
        this.gid = gid;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; changing one side
     * without the other shifts every later value.
     */
    protected FilePermission(Parcel in) {
        stat = in.readParcelable(StructStat.class.getClassLoader());
        permissions = in.readString();
        path = in.readString();
        symbolicNotation = in.readString();
        numericNotation = in.readString();
        // fileType travels as a one-character string, so charAt(0) gets back the original char.
        fileType = in.readString().charAt(0);
        uid = in.readInt();
        gid = in.readInt();
        inode = in.readLong();
        mode = in.readInt();
    }

    /**
     * Generate the FilePermission object for a file.
     *
     * @param path The path to the file.
     * @return The permissions of a file.
     * @throws IOException if lstat fails or st_mode can not be parsed.
     */
    public static FilePermission from(String path) throws IOException {
        // lstat reports on a symbolic link itself rather than on its target, so a link yields type
        // 'l' and its own inode, uid and gid.
        StructStat stat = StructStat.lstat(path);
        if (stat == null) {
            throw new IOException("lstat failed for '" + path + '\'');
        }

        // The result is the type character followed by nine flags, for example "-rwsr-xr-x" for
        // st_mode 0104755.
        String mode = toSymbolicNotation(stat.st_mode);
        if (mode == null || mode.length() != 10) {
            throw new IOException("Failed parsing st_mode. Expected 10 characters.");
        }
        String permissions = mode.substring(1);
        // The file type bits are left out here, so 0104755 gives "4755" and 0100644 gives "644",
        // with no leading zero.
        String numericMode = toNumericNotation(stat.st_mode);
        int octal = Integer.parseInt(numericMode);
        char fileType = mode.charAt(0);

        return new FilePermission(path,
                stat,
                fileType,
                mode,
                octal,
                numericMode,
                permissions,
                stat.st_ino,
                stat.st_uid,
                stat.st_gid);
    }

    /**
     * The owner, group or other flag. {@link #OWNER} If this process owns the file, {@link #GROUP}
     * if the current process belongs to the group (using the GID), {@link #OTHER} otherwise.
     *
     * @param fp The file permission.
     * @return The owner, group or other flag.
     */
    @SuppressWarnings("WrongConstant")
    public static char getOwnershipFlag(FilePermission fp) {
        int process = android.os.Process.myUid();
        // uid 0 is treated as the owner, since root is not limited by the owner/group/other bits.
        if (process == fp.uid || process == 0) {
            // process files belongs to this process
            // or this process is root
            return OWNER;
        } else if (process == fp.gid) {
            // process owns the group, so it must be in the group, if not the owner.
            return GROUP;
        }

        // not the owner, check if member of the group
        // we will check for group matches from the list of groups the app belongs to
        PackageManager pm = IOHelper.getContext().getPackageManager();
        try {
            // Besides its own uid, the app may belong to extra groups granted to its package;
            // these are checked before falling back to OTHER.
            int[] gids = pm.getPackageGids(IOHelper.getContext().getPackageName());
            boolean isInGroup = false;
            for (int gid : gids) {
                if (gid == fp.uid) {
                    // it's the owner's GID, so owner user.
                    return OWNER;
                }
                if (gid == fp.gid) {
                    // the group IDs match, but not the owner ID, so it's in the group.
                    isInGroup = true;
                }
            }
            return isInGroup ? GROUP : OTHER;
        } catch (PackageManager.NameNotFoundException e) {
            // The package name comes from the running context, so a lookup failure is treated as
            // unrecoverable rather than declared as a checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Convert the symbolic representation of the file permissions into a four digit octal {@code String}.
     *
     * @param notation The symbolic format of the permissions.
     * @return The input notation converted into a four digit octal {@code String}.
     */
    public static String convertSymbolicToNumericNotation(String notation) {
        // Only symbolic flag and file type letters are accepted; the length check below decides
        // whether a leading type character is present.
        if (!notation.matches("[rwxSTstdcb\\-lp?]+")) {
            throw new IllegalArgumentException("Invalid characters in string " + notation);
        }

        int len = notation.length();
        if (len == 10) {
            // A 10-character string is taken to start with the file type, which is dropped
            // whatever letter it is.
            notation = notation.substring(1); // drop file type
        } else if (len != 9) {
            throw new IllegalArgumentException("Invalid length. Expected 9 or 10, got " + len + " '" + notation + '\'');
        }

        int special = parseSpecialPermissions(notation);
        int user = parsePermissions(notation.substring(0, 3));
        int group = parsePermissions(notation.substring(3, 6));
        int others = parsePermissions(notation.substring(6, 9));

        // Each part is 0 to 7, so the result is always four digits. For example, "-rwsr-xr-x"
        // gives "4755" and "rw-r--r--" gives "0644".
        return String.format(Locale.ENGLISH, "%d%d%d%d", special, user, group, others);
    }

    /**
     * Convert the numeric representation of the file permissions into a symbolic {@code notation}.
     *
     * @param notation The numeric format of the permissions.
     * @return The input notation converted into a symbolic {@code String}.
     */
    public static String convertNumericToSymbolicNotation(String notation) {
        // The pattern also rejects the empty string, because '+' needs at least one digit.
        if (!notation.matches("[0-7]+")) {
            throw new IllegalArgumentException("Invalid characters in string: '" + notation + '\'');
        }

        char[] octals = notation.toCharArray();
        int len = octals.length;

        if (len != 3 && len != 4) {
            throw new IllegalArgumentException("Invalid length. Expected 3 or 4, got " + len + " '" + notation + '\'');
        } else {
            String special = null;
            // With four digits, the first holds the setuid, setgid and sticky bits and is turned
            // into a per-class marker. With three digits, no special bits are set.
            if (len == 4) {
                special = parseSpecialFromChar(octals[0]);
                octals = notation.substring(1).toCharArray();
            } else {
                special = "---";
            }

            String symbolic = "";
            // The output has nine characters and no file type. For example, "755" gives
            // "rwxr-xr-x" and "4755" gives "rwsr-xr-x".
            for (int i = 0; i < 3; i++) {
                char specialChar = special.charAt(i);
                switch (octals[i]) {
                    case '0':
                        // An upper-case letter means the special bit is set without execute, so
                        // "4644"'s owner part becomes "rwS".
                        symbolic += specialChar == '-' ? "---" : "--" + Character.toUpperCase(specialChar);
                        break;
                    case '1':
                        symbolic += specialChar == '-' ? "--x" : "--" + specialChar;
                        break;
                    case '2':
                        symbolic += specialChar == '-' ? "-w-" : "-w" + Character.toUpperCase(specialChar);
                        break;
                    case '3':
                        symbolic += specialChar == '-' ? "-wx" : "-w" + specialChar;
                        break;
                    case '4':
                        symbolic += specialChar == '-' ? "r--" : "r-" + Character.toUpperCase(specialChar);
                        break;
                    case '5':
                        symbolic += specialChar == '-' ? "r-x" : "r-" + specialChar;
                        break;
                    case '6':
                        symbolic += specialChar == '-' ? "rw-" : "rw" + Character.toUpperCase(specialChar);
                        break;
                    case '7':
                        symbolic += specialChar == '-' ? "rwx" : "rw" + specialChar;
                        break;
                }
            }

            return symbolic;
        }
    }

    /**
     * The assigned numbers allow each combination of read, write, and execute permissions to be
     * uniquely represented by an octal digit 0-7.
     * <p>
     * 1	(001)	execute only
     * 2	(010)	write only
     * 3	(011)	write and execute
     * 4	(100)	read only
     * 5	(101)	read and execute
     * 6	(110)	read and write
     * 7	(111)	read, write, and execute
     * <p>
     * An 's' or 't' in the execute position counts as execute.
     *
     * @param string The three symbolic characters to parse, for example "rwx".
     * @return The octal digit 0-7 for the read, write and execute flags.
     */
    private static int parsePermissions(String string) {
        if (!string.matches("[rwxSTst\\-]+")) {
            throw new IllegalArgumentException("Invalid characters in string " + string);
        }

        int len = string.length();
        if (len != 3) {
            throw new IllegalArgumentException("Invalid length. Expected 3, got " + len + " '" + string + '\'');
        }

        // After lower-casing, 'S' and 'T' fall under the same checks as 's' and 't'.
        string = string.toLowerCase(Locale.ENGLISH); // convert to lower case
        int permissions = 0;

        // user read
        if (string.charAt(0) == 'r') {
            permissions += 4;
        }

        // user write
        if (string.charAt(1) == 'w') {
            permissions += 2;
        }

        // user execute
        if (string.charAt(2) == 'x' || string.charAt(2) == 's' || string.charAt(2) == 't') {
            permissions += 1;
        }

        return permissions;
    }

    /**
     * @param string The symbolic permissions to parse.
     * @return The setuid, setgid, and sticky bits meaning of the String.
     */
    private static int parseSpecialPermissions(String string) {
        if (!string.matches("[rwxSTstdcb\\-lp?]+")) {
            throw new IllegalArgumentException("Invalid characters in string " + string);
        }

        int len = string.length();
        if (len == 10) {
            string = string.substring(1); // drop file type
        }

        if (len != 9) {
            throw new IllegalArgumentException("Invalid length. Expected 9 or 10, got " + len + " '" + string + '\'');
        }

        // Lower-casing makes 'S' and 'T', which mean the special bit is set without execute, count
        // as set too.
        string = string.toLowerCase(Locale.ENGLISH); // convert to lower case
        int special = 0;

        // setuid
        if (string.charAt(2) == 's') {
            special += 4;
        }

        // setgid
        if (string.charAt(5) == 's') {
            special += 2;
        }

        // sticky
        if (string.charAt(8) == 't') {
            special += 1;
        }

        return special;
    }

    /**
     * Each octal digit maps to the marker for the owner, group and other execute slots: 4 is
     * setuid, 2 is setgid and 1 is sticky. Any other character gives no special bits.
     */
    private static String parseSpecialFromChar(char c) {
        switch (c) {
            case '0':
                return "---";
            case '1':
                return "--t";
            case '2':
                return "-s-";
            case '3':
                return "-st";
            case '4':
                return "s--";
            case '5':
                return "s-t";
            case '6':
                return "ss-";
            case '7':
                return "sst";
            default:
                return "---";
        }
    }

    /**
     * Attempts to get an octal representing the file permissions.
     *
     * @param st_mode The Unix permissions.
     * @return The file permissions in an octal format.
     */
    public static String toNumericNotation(int st_mode) {
        // Only permission and special bits are added here, so the file type bits in st_mode never
        // reach the result. For example, 0104755 sums to 04755.
        int owner = 0;

        // owner read
        owner += ((st_mode & S_IRUSR) != 0) ? S_IRUSR : 0;

        // owner write
        owner += ((st_mode & S_IWUSR) != 0) ? S_IWUSR : 0;

        // owner execute / setuid
        switch (st_mode & (S_IXUSR | S_ISUID)) {
            case S_IXUSR | S_ISUID:
                owner += S_IXUSR | S_ISUID;
                break;
            case S_IXUSR:
                owner += S_IXUSR;
                break;
            case S_ISUID:
                owner += S_ISUID;
                break;
        }

        // group read
        owner += ((st_mode & S_IRGRP) != 0) ? S_IRGRP : 0;

        // group write
        owner += ((st_mode & S_IWGRP) != 0) ? S_IWGRP : 0;

        // group execute / setgid
        switch (st_mode & (S_IXGRP | S_ISGID)) {
            case S_IXGRP | S_ISGID:
                owner += S_IXGRP | S_ISGID;
                break;
            case S_IXGRP:
                owner += S_IXGRP;
                break;
            case S_ISGID:
                owner += S_ISGID;
                break;
        }

        // others read
        owner += ((st_mode & S_IROTH) != 0) ? S_IROTH : 0;

        // others write
        owner += ((st_mode & S_IWOTH) != 0) ? S_IWOTH : 0;

        // others execute / sticky
        switch (st_mode & (S_IXOTH | S_ISVTX)) {
            case S_IXOTH | S_ISVTX:
                owner += S_IXOTH | S_ISVTX;
                break;
            case S_IXOTH:
                owner += S_IXOTH;
                break;
            case S_ISVTX:
                owner += S_ISVTX;
                break;
        }

        // The octal string has no leading zero and is three digits when no special bit is set, for
        // example "644", or four digits otherwise, for example "4755".
        return Integer.toOctalString(owner);
    }

    /**
     * Attempts to get the file permissions in symbolic notation.
     *
     * @param st_mode The Unix file permissions.
     * @return The permissions of a file in symbolic notation, starting with the file type.
     */
    public static String toSymbolicNotation(int st_mode) {
        /* Determine file type */
        String permissions = "" + switch (st_mode & S_IFMT) {
            case S_IFREG -> TYPE_REGULAR;
            case S_IFDIR -> TYPE_DIRECTORY;
            case S_IFLNK -> TYPE_SYMBOLIC_LINK;
            case S_IFBLK -> TYPE_BLOCK_SPECIAL;
            case S_IFCHR -> TYPE_CHARACTER_SPECIAL;
            case S_IFIFO -> TYPE_FIFO;
            case S_IFSOCK -> TYPE_SOCKET;
            case S_IFWHT -> TYPE_WHITEOUT;
            default -> TYPE_UNKNOWN;
        };

        /* Owner permissions */
        permissions += (st_mode & S_IRUSR) != 0 ? 'r' : '-';
        permissions += (st_mode & S_IWUSR) != 0 ? 'w' : '-';
        // Lower-case 's' means setuid plus execute, upper-case 'S' means setuid without execute,
        // and '-' means neither.
        permissions += switch (st_mode & (S_IXUSR | S_ISUID)) {
            case S_IXUSR | S_ISUID -> "s";
            case S_IXUSR -> "x";
            case S_ISUID -> "S";
            default -> "-";
        };

        /* Group permissions */
        permissions += (st_mode & S_IRGRP) != 0 ? 'r' : '-';
        permissions += (st_mode & S_IWGRP) != 0 ? 'w' : '-';
        permissions += switch (st_mode & (S_IXGRP | S_ISGID)) {
            case S_IXGRP | S_ISGID -> "s";
            case S_IXGRP -> "x";
            case S_ISGID -> "S";
            default -> "-";
        };

        /* World permissions */
        permissions += (st_mode & S_IROTH) != 0 ? 'r' : '-';
        permissions += (st_mode & S_IWOTH) != 0 ? 'w' : '-';
        // The sticky bit uses 't' or 'T' in the others' execute slot, following the same rule as
        // setuid.
        permissions += switch(st_mode & (S_IXOTH | S_ISVTX)) {
            case S_IXOTH | S_ISVTX -> "t";
            case S_IXOTH -> "x";
            case S_ISVTX -> "T";
            default -> "-";
        };

        // The result is always 10 characters: one for the type and three for each of owner, group
        // and other.
        return permissions;
    }

    @Override
    public int describeContents() {
        // Nothing in this object needs special marshalling, such as a file descriptor.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FilePermission that = (FilePermission) o;

        if (fileType != that.fileType) {
            return false;
        }
        if (mode != that.mode) {
            return false;
        }
        if (inode != that.inode) {
            return false;
        }
        if (uid != that.uid) {
            return false;
        }
        if (gid != that.gid) {
            return false;
        }
        // All fields take part, matching hashCode, so equal objects always hash alike.
        if (path != null ? !path.equals(that.path) : that.path != null) {
            return false;
        }
        if (stat != null ? !stat.equals(that.stat) : that.stat != null) {
            return false;
        }
        if (permissions != null ? !permissions.equals(that.permissions) : that.permissions != null) {
            return false;
        }
        if (numericNotation != null ? !numericNotation.equals(that.numericNotation)
                                    : that.numericNotation != null) {
            return false;
        }
        return symbolicNotation != null ? symbolicNotation.equals(that.symbolicNotation)
                                        : that.symbolicNotation == null;

    }

    @Override
    public int hashCode() {
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (stat != null ? stat.hashCode() : 0);
        result = 31 * result + (int) fileType;
        result = 31 * result + (permissions != null ? permissions.hashCode() : 0);
        result = 31 * result + mode;
        result = 31 * result + (numericNotation != null ? numericNotation.hashCode() : 0);
        result = 31 * result + (symbolicNotation != null ? symbolicNotation.hashCode() : 0);
        // The long inode is folded into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (inode ^ (inode >>> 32));
        result = 31 * result + uid;
        result = 31 * result + gid;
        return result;
    }

    @Override
    public String toString() {
        // The string form is only the octal permissions, for example "755", and not the path or
        // type.
        return numericNotation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract the Parcel constructor reads back; keep both in
        // step.
        dest.writeParcelable(stat, 0);
        dest.writeString(permissions);
        dest.writeString(path);
        dest.writeString(symbolicNotation);
        dest.writeString(numericNotation);
        dest.writeString(fileType + "");
        dest.writeInt(uid);
        dest.writeInt(gid);
        dest.writeLong(inode);
        dest.writeInt(mode);
    }
}
