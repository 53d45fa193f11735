/*
 * Sorts a FileInfo list in place under one of eight sort types, choosing a comparator for each
 * type. Every type other than name first sorts by ascending name and then sorts again by the
 * chosen key. Collections.sort is stable, so entries that tie on that key keep their name order.
 * The date sorts can then regroup folders ahead of files through relistFoldersFirst, which keeps
 * the relative order inside each group.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FileSorter {

    /**
     * Stays false when the single-argument constructor is used.
     */
    private boolean mListFoldersFirst;
    private SortTypes mSortType;
    /**
     * These direction strings are passed to the comparators, which test for "desc"; the size
     * comparator also tests for "asc".
     */
    public static final String ASC = "asc";
    public static final String DESC = "desc";

    public enum SortTypes {
        NAME_ASC, NAME_DESC, SIZE_ASC, SIZE_DESC, DATE_ASC, DATE_DESC, TYPE_ASC, TYPE_DESC;
    }

    public FileSorter(SortTypes sortType) {
        mSortType = sortType;
    }

    public FileSorter(SortTypes sortType, boolean foldersFirst) {
        mSortType = sortType;
        mListFoldersFirst = foldersFirst;
    }

    /**
     * Relists an already sorted list of files, with folders first. This may be
     * used when a sorted list has mixed order files and folders (sorted by
     * date/size/etc...) and folders need to be listed above files.
     * 
     * @param sortedFiles
     *            An already sorted list of files.
     */
    public static void relistFoldersFirst(List<FileInfo> sortedFiles) {
        // Taking a snapshot lets the caller's own list be cleared and refilled in place, so anyone
        // holding that list sees the new order. The list must support clear and add.
        LinkedList<FileInfo> origSort = new LinkedList<FileInfo>();
        origSort.addAll(sortedFiles);
        sortedFiles.clear();
        // folders
        for (FileInfo f : origSort) {
            if (f.isDirectory())
                sortedFiles.add(f);
        }
        // files
        for (FileInfo f : origSort) {
            if (f.isFile())
                sortedFiles.add(f);
        }
    }

    public void sort(List<FileInfo> files) {
        switch (mSortType) {
            case NAME_ASC:
                Collections.sort(files, new FileNameComparator(ASC, mListFoldersFirst));
                break;
            case NAME_DESC:
                Collections.sort(files, new FileNameComparator(DESC, mListFoldersFirst));
                break;
            case SIZE_ASC:
                // This ascending name pass acts as the tie-breaker: files of equal size keep
                // alphabetical order after the stable size sort.
                Collections.sort(files, new FileNameComparator(ASC, mListFoldersFirst)); // sort
                                                                                         // by
                                                                                         // name
                // first
                Collections.sort(files, new FileSizeComparator(ASC));
                break;
            case SIZE_DESC:
                Collections.sort(files, new FileNameComparator(ASC, mListFoldersFirst)); // sort
                                                                                         // by
                                                                                         // name
                // first
                Collections.sort(files, new FileSizeComparator(DESC));
                break;
            case DATE_ASC:
                Collections.sort(files, new FileNameComparator(ASC, mListFoldersFirst)); // sort
                                                                                         // by
                                                                                         // name
                // first
                Collections.sort(files, new FileDateComparator(ASC));
                // Regrouping after the date sort keeps date order within the folders and within
                // the files while placing the folders on top.
                if (mListFoldersFirst) {
                    relistFoldersFirst(files);
                }
                break;
            case DATE_DESC:
                Collections.sort(files, new FileNameComparator(ASC, mListFoldersFirst)); // sort
                                                                                         // by
                                                                                         // name
                // first
                Collections.sort(files, new FileDateComparator(DESC));
                if (mListFoldersFirst)
                    relistFoldersFirst(files);
                break;
            case TYPE_ASC:
                // FileTypeComparator always puts directories before files, whatever
                // mListFoldersFirst says, and entries that tie on extension keep this name order.
                Collections.sort(files, new FileNameComparator(ASC, mListFoldersFirst)); // sort
                                                                                         // by
                                                                                         // name
                // first
                Collections.sort(files, new FileTypeComparator(ASC));
                break;
            case TYPE_DESC:
                Collections.sort(files, new FileNameComparator(ASC, mListFoldersFirst));
                Collections.sort(files, new FileTypeComparator(DESC));
                break;
        }
    }

}
