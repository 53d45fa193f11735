/*
 * Orders FileInfo entries by case-insensitive name, ascending unless the direction is exactly
 * "desc", and can first place directories ahead of files before any names are compared.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

public class FileNameComparator implements Comparator<FileInfo> {

    private String mDirection;
    private boolean mListFoldersFirst;

    FileNameComparator(String direction, boolean listFoldersFirst) {
        mDirection = direction;
        mListFoldersFirst = listFoldersFirst;
    }

    public int compare(FileInfo a, FileInfo b) {
        // Any pair that includes a ".." entry is reported as equal, so this comparator never
        // orders the parent-folder row against another entry.
        if (a.getFilename().equals("..") || b.getFilename().equals(".."))
            return 0;
        if (mListFoldersFirst) {
            if (b.isDirectory() && !a.isDirectory())
                return 1;
            if (a.isDirectory() && !b.isDirectory())
                return -1;
        }
        // Because both names are lowercased first, "Beta" sorts after "alpha" in ascending order.
        String lowerA = a.getFilename().toLowerCase();
        String lowerB = b.getFilename().toLowerCase();
        if (lowerA.equals("..") || lowerB.equals(".."))
            return 0;
        return mDirection.equals("desc") ? lowerB.compareTo(lowerA) : lowerA.compareTo(lowerB);
    }

}
