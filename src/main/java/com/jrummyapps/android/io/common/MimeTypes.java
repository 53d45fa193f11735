/*
 * Maps a file extension to its MIME type, or to the caller's default if none is known.
 */
package com.jrummyapps.android.io.common;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME types of file extensions.
 */
public class MimeTypes {

    public static String getMimeType(String extension, String defaultType) {
        // The extension is lowercased first, so "JPG" and "jpg" give the same type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
        return type == null ? defaultType : type;
    }
}
