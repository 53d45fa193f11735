/*
 * Orders FileInfo entries by byte size, smaller first for "asc" and larger first for "desc", and
 * treats equal sizes or any ".." entry as a tie.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

public class FileSizeComparator implements Comparator<FileInfo> {

    private String mDirection;

    FileSizeComparator(String direction) {
        mDirection = direction;
    }

    public int compare(FileInfo a, FileInfo b) {
        if (a.getFilename().equals("..") || b.getFilename().equals(".."))
            return 0;
        long filesizeA = a.getFileSize();
        long filesizeB = b.getFileSize();
        if (filesizeA == filesizeB)
            return 0;
        // Example: sizes 10 and 20 return -1 here under "desc" only when the first is larger;
        // under "desc" they fall through to 1, which puts the 20-byte entry first.
        if (mDirection.equals("desc") && filesizeA > filesizeB)
            return -1;
        if (mDirection.equals("asc") && filesizeA < filesizeB)
            return -1;
        return 1;
    }

}
