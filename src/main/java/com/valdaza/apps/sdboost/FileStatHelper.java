/*
 * Lists the entries of a directory with their sizes, largest first. A directory under the external
 * storage path that the app can read is measured in Java by walking the tree. Any other directory
 * is measured by running busybox du through a root shell and parsing its output. Both paths fill
 * FileStat objects with a byte count, a formatted size and the File.
 */
package com.valdaza.apps.sdboost;

import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;

import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileStatHelper {

    public static class FileStat {
        public long bytes;
        public File file;
        public String fileSize;
    }

    /**
     * Sums file lengths recursively. A directory that cannot be listed counts as 0, a plain file
     * returns its own length, and directory entries themselves add nothing.
     */
    public static long getFileSize(File file) {
        long size = 0;
        if (file.isDirectory()) {
            File[] dir = file.listFiles();
            if (dir != null) {
                for (File f : dir) {
                    if (f.isDirectory()) {
                        size += getFileSize(f);
                    } else {
                        size += f.length();
                    }
                }
            }
        } else {
            size += file.length();
        }
        return size;
    }

    public static List<FileStat> getFileStats(Context context, File dir) {
        List<FileStat> list = new ArrayList<FileStat>();
        // Both conditions must hold for the Java walk; otherwise the root path is used, even for a
        // readable directory.
        if (dir.canRead() && dir.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    FileStat fs = new FileStat();
                    fs.bytes = getFileSize(file);
                    fs.fileSize = android.text.format.Formatter.formatFileSize(context, fs.bytes);
                    fs.file = file;
                    list.add(fs);
                }
            }
        } else {
            // Prefers a busybox binary in the app's files directory and otherwise relies on one
            // found on the shell's PATH.
            File bb = new File(context.getFilesDir(), "busybox");
            String cmd = bb.exists() ? bb.getPath() : "busybox";
            // single-quote the path so the shell does not expand it
            String quotedDir = "'" + dir.getPath().replace("'", "'\\''") + "/'";
            Shell.CommandResult cr = Root.executeAsRoot(new String[] { cmd + " du -k -d 1 -a 1 " + quotedDir });
            if (cr.stdout != null) {
                // Splits on any run of line breaks, so blank lines are dropped.
                String[] stdout = cr.stdout.split("[\\r\\n]+");
                for (String s : stdout) {
                    // Only the first column is parsed as a size; lines with fewer than two fields
                    // are skipped, and sizes that fail to parse are logged and skipped.
                    String[] parts = s.split("\\s+");
                    if (parts.length >= 2) {
                        try {
                            FileStat fs = new FileStat();
                            // du -k reports kilobytes
                            fs.bytes = Long.parseLong(parts[0]) * 1024;
                            fs.fileSize = android.text.format.Formatter.formatFileSize(context, fs.bytes);
                            // The path is cut from the first place dir's path appears in the line,
                            // which keeps names containing spaces whole, unlike parts[1].
                            fs.file = new File(s.substring(s.indexOf(dir.getPath())));
                            list.add(fs);
                        } catch (NumberFormatException e) {
                            Log.e("FileStatHelper", "Failed parsing " + s);
                        }
                    }
                }
                // the last line of du is the directory itself
                if (!list.isEmpty()) {
                    list.remove(list.size() - 1);
                }
            }
        }
        // Sorts by bytes, largest first; Collections.sort is stable, so equal sizes keep their
        // listing order.
        Collections.sort(list, new Comparator<FileStat>() {
            @Override
            public int compare(FileStat fs1, FileStat fs2) {
                if (fs1.bytes > fs2.bytes) {
                    return -1;
                } else if (fs1.bytes < fs2.bytes) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return list;
    }

}
