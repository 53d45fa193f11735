/*
 * Computes the MD5 digest of a file's bytes and renders it as lowercase hex; getMD5Checksum calls
 * createChecksum, which streams the file through a MessageDigest in 1024-byte chunks.
 */
package com.valdaza.apps.util.file;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Utility to create an MD5 checksum
 */
public class MD5Checksum {

    public static byte[] createChecksum(String filename) throws Exception {
        InputStream fis = new FileInputStream(filename);
        try {

        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;

        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);

        return complete.digest();
        } finally {
            fis.close();
        }
    }

    public static String getMD5Checksum(String filename) throws Exception {
        byte[] b = createChecksum(filename);
        String result = "";

        for (int i = 0; i < b.length; i++) {
            // Masking gives 0 to 255, adding 0x100 forces three hex digits, and substring(1) drops
            // the leading 1, so 0x0a becomes "0a".
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

}
