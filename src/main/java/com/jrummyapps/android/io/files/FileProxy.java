package com.jrummyapps.android.io.files;

import android.os.Parcelable;

import com.valdaza.apps.util.file.FileType;

/**
 * A file whose name, type, contents count and checksums can be read.
 */
public interface FileProxy<T extends FileProxy<T>> extends Parcelable {

    String getExtension();

    FileCount getFileCount();

    FileType getFileType();

    /** The name without its extension. */
    String getFilename();

    String md5();

    String sha1();
}
