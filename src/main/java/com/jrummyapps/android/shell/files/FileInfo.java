package com.jrummyapps.android.shell.files;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.io.permissions.FilePermission;
import com.jrummyapps.android.io.storage.Storage;
import com.jrummyapps.android.os.StructStat;

import java.io.File;

/**
 * Container to hold file information
 */
public class FileInfo implements Parcelable {

    /**
     * The inode
     */
    public final long inode;

    /**
     * The file type
     * <ul>
     * <li>c: character special</li>
     * <li>b: block special</li>
     * <li>d: directory</li>
     * <li>p: fifo</li>
     * <li>l: symbolic link</li>
     * <li>s: socket link</li>
     * <li>-: regular file</li>
     * </ul>
     */
    public final char type;

    /**
     * The absolute filepath of the symlink
     */
    public final String symlink;

    /**
     * Whether the file point to a symlink
     */
    public final boolean isSymlink;

    /**
     * Whether the file point to a directory
     */
    public final boolean isDirectory;

    /**
     * The file name
     */
    public final String filename;

    /**
     * The absolute path of the file
     */
    public final String path;

    /**
     * The symbolic file permissions
     * <pre>
     * -   set-UID  R   W   X   R   W   X   R   W   X
     *     \ set-GID \ sticky \ \   \ \   \ \   \ \   \
     * file type |  \   \   \ user  \ \ group \ \ other \
     *            \  \   \   \ perm  \ \ perm  \ \ perm  \
     * drwxrwxrwx.     1. owner  2. group 3. other rights
     * </pre>
     */
    public final String permissions;

    /**
     * The user id
     */
    public final String uid;

    /**
     * The group id
     */
    public final String gid;

    /**
     * The file size
     */
    public final long size;

    /**
     * The time the file was last modified
     */
    public final long lastModified;

    public FileInfo(long inode, char type, String symlink, boolean isSymlink, boolean isDirectory, String filename,
            String path, String permissions, String uid, String gid, long size, long lastModified) {
        this.inode = inode;
        this.type = type;
        this.symlink = symlink;
        this.isSymlink = isSymlink;
        this.isDirectory = isDirectory;
        this.filename = filename;
        this.path = path;
        this.permissions = permissions;
        this.uid = uid;
        this.gid = gid;
        this.size = size;
        this.lastModified = lastModified;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * corrupts every later field.
     */
    protected FileInfo(Parcel in) {
        inode = in.readLong();
        // type travels as a one-character string, since Parcel has no char writer.
        type = in.readString().charAt(0);
        symlink = in.readString();
        isSymlink = in.readByte() != 0;
        isDirectory = in.readByte() != 0;
        filename = in.readString();
        path = in.readString();
        permissions = in.readString();
        uid = in.readString();
        gid = in.readString();
        size = in.readLong();
        lastModified = in.readLong();
    }

    /**
     * uid and gid are stored as decimal strings; getUid and getGid also accept a name in these
     * fields.
     */
    public FileInfo(String filePath, FilePermission filePermission) {
        File file = new File(filePath);
        inode = filePermission.inode;
        type = filePermission.fileType;
        symlink = Storage.readlink(file).getAbsolutePath();
        isSymlink = !symlink.equals(filePath);
        isDirectory = file.isDirectory();
        filename = file.getName();
        path = filePath;
        permissions = filePermission.permissions;
        uid = Integer.toString(filePermission.uid);
        gid = Integer.toString(filePermission.gid);
        size = file.length();
        lastModified = file.lastModified();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public FilePermission getFilePermissions() {
        StructStat stat = StructStat.lstat(path);
        String number = FilePermission.convertSymbolicToNumericNotation(permissions);
        // Drops the leading file-type character, so "drwxr-xr-x" gives "rwxr-xr-x".
        String mode = permissions.substring(1);
        // Integer.parseInt reads the notation in base 10, so a string such as "755" becomes 755,
        // not its octal value.
        int intMode = Integer.parseInt(number);
        return new FilePermission(path, stat, type, permissions, intMode, number, mode, inode, getUid(), getGid());
    }

    /**
     * A numeric gid is used directly; otherwise it is taken as a group name and resolved by the
     * platform.
     */
    public int getGid() {
        try {
            return Integer.parseInt(gid);
        }
        catch (NumberFormatException e) {
            return android.os.Process.getGidForName(gid);
        }
    }

    /**
     * Same rule as getGid, for users.
     */
    public int getUid() {
        try {
            return Integer.parseInt(uid);
        }
        catch (NumberFormatException e) {
            return android.os.Process.getUidForName(uid);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(inode);
        dest.writeString(type + "");
        dest.writeString(symlink);
        dest.writeByte((byte) (isSymlink ? 1 : 0));
        dest.writeByte((byte) (isDirectory ? 1 : 0));
        dest.writeString(filename);
        dest.writeString(path);
        dest.writeString(permissions);
        dest.writeString(uid);
        dest.writeString(gid);
        dest.writeLong(size);
        dest.writeLong(lastModified);
    }

    /**
     * Required by Parcelable; unparcels through the protected Parcel constructor.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
