package com.jrummyapps.android.io.common;

import android.text.format.Formatter;

import com.jrummyapps.android.io.IOHelper;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.MD5Checksum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File helpers of the io classes, done by {@link FileUtil} and {@link MD5Checksum} where they can.
 */
public class FileUtils {

    public static String formatFileSize(long size) {
        return FileUtil.formatFileSize(size);
    }

    public static String formatShortFileSize(long size) {
        return Formatter.formatShortFileSize(IOHelper.getContext(), size);
    }

    /**
     * @throws IOException if the file cannot be read
     */
    public static String readFileToString(File file) throws IOException {
        if (!file.canRead()) {
            throw new IOException("Cannot read " + file);
        }
        String content = FileUtil.readFile(file);
        return content == null ? "" : content;
    }

    /** @return the MD5 checksum in hex, or null if the file cannot be read */
    public static String md5sum(File file) {
        try {
            return MD5Checksum.getMD5Checksum(file.getAbsolutePath());
        } catch (Exception e) {
            return null;
        }
    }

    /** @return the SHA-1 checksum in hex, or null if the file cannot be read */
    public static String sha1(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
