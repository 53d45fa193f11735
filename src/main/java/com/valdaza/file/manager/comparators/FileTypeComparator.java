/*
 * Orders FileInfo entries by file extension, always placing directories before files and treating
 * any ".." entry as a tie. Any direction other than "desc" sorts ascending.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileUtils;

import java.util.Comparator;

public class FileTypeComparator implements Comparator<FileInfo> {

    private String mDirection;

    public FileTypeComparator(String direction) {
        mDirection = direction;
    }

    public int compare(FileInfo a, FileInfo b) {
        if (a.getFilename().equals("..") || b.getFilename().equals(".."))
            return 0;
        if (b.isDirectory() && !a.isDirectory())
            return 1;
        if (a.isDirectory() && !b.isDirectory())
            return -1;
        String lowerA = a.getFilename().toLowerCase();
        String lowerB = b.getFilename().toLowerCase();
        if (lowerA.equals("..") || lowerB.equals(".."))
            return 0;
        // When no extension is stored on the FileInfo, it is derived from the file name through
        // FileUtils, so two directories are also compared by the extensions in their names.
        String extA = a.getExtension() == null ? FileUtils.getExtension(a.getFilename()) : a.getExtension();
        String extB = b.getExtension() == null ? FileUtils.getExtension(b.getFilename()) : b.getExtension();
        return mDirection.equals("desc") ? extB.compareTo(extA) : extA.compareTo(extB);
    }

}
