package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

/**
 * Orders entries by last-modified time. "desc" puts the newest first; any other direction puts
 * the oldest first.
 */
public class FileDateComparator implements Comparator<FileInfo> {

    private String mDirection;

    FileDateComparator(String direction) {
        mDirection = direction;
    }

    public int compare(FileInfo a, FileInfo b) {
        boolean aParent = a.getFilename().equals("..");
        boolean bParent = b.getFilename().equals("..");
        if (aParent || bParent)
            return aParent == bParent ? 0 : (aParent ? -1 : 1);
        int c = Long.valueOf(a.getLastModified()).compareTo(b.getLastModified());
        return mDirection.equals("desc") ? -c : c;
    }

}
