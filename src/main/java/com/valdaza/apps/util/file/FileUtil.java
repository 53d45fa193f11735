/*
 * Static helpers for files on the device: copying and deleting trees, naming non-clashing copies,
 * splitting names into base and extension, formatting sizes, checking free space and archive
 * validity, and reading and writing whole text files. Most methods report failure by returning
 * false, null or an empty string instead of throwing; copyDirectory and isSymbolikLink are the
 * ones that declare IOException. isTarArchive first tries a gzip header in-process and only then
 * runs a tar listing through a shell, picking a root shell when the app cannot read the file. No
 * state is shared between calls apart from the constants.
 */
package com.valdaza.apps.util.file;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.OpenShell;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.root.shell.SimpleCommand;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

@SuppressWarnings("all")
public class FileUtil {

    /**
     * The log tag is the fully qualified class name.
     */
    private static final String TAG = FileUtil.class.getName();

    /**
     * Default label that getCopyFile inserts into copy names, as in "notes - Copy.txt".
     */
    public static final String COPY_TAG = "Copy";

    /**
     * SimpleDateFormat-style patterns: four or more M letters print the full month name, MMM the
     * short name, and E the day of the week.
     */
    public static final String[] DATE_FORMATS = {
        "MM-dd-yyyy",
        "dd-MM-yyyy",
        "yyyy-dd-MM",
        "yyyy-MM-dd",
        "dd MMMMMMM, yyyy",
        "dd MMM, yyyy",
        "MMMMMMM dd, yyyy",
        "MMM dd, yyyy",
        "E dd MMM, yyyy",
        "E MMM dd, yyyy"
    };

    /**
     * KK is the hour from 0 to 11, paired with the a marker for AM or PM.
     */
    public static final String DEFAULT_DATE_FORMAT = "MMMMMMM dd, yyyy KK:mm:ss a";

    /**
     * The first pattern is 12-hour with AM/PM; the second is 24-hour with HH.
     */
    public static final String[] TIME_FORMATS = {
        "KK:mm:ss a",
        "HH:mm:ss"
    };

    /**
     * Index 0 is January, so a zero-based month number indexes it directly.
     */
    public static final String SHORT_MONTHS[] = {
        "Jan", "Feb", "Mar", "Apr",
        "May", "Jun", "Jul", "Aug",
        "Sep", "Oct", "Nov", "Dec"
    };

    /**
     * Dispatches on the source: a directory goes through copyDirectory, whose IOException becomes
     * false, and anything else goes to copyFile, which already returns a boolean.
     */
    public static boolean copy(File src, File dest) {
        if (src.isDirectory()) {
            try {
                copyDirectory(src, dest);
                return true;
            } catch (IOException e) {
                return false;
            }
        } else {
            return copyFile(src, dest);
        }
    }

    /**
     * Recursive copy: for a directory it creates dest if missing and recurses into each child
     * name; for anything else it streams the bytes. Errors propagate as IOException, so a failure
     * part way leaves whatever was copied before it.
     */
    public static void copyDirectory(File src, File dest) throws IOException {
        if (src.isDirectory()) {

            // if directory not exists, create it
            if (!dest.exists()) {
                // mkdir creates only the last path level, so the parent of dest must already
                // exist.
                dest.mkdir();
            }

            // list all the directory contents
            String files[] = src.list();
            // list returns null when src cannot be listed, so this becomes an IOException rather
            // than a NullPointerException in the loop.
            if (files == null) {
                throw new IOException("Cannot list " + src);
            }

            for (String file : files) {
                // construct the src and dest file structure
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                // recursive copy
                copyDirectory(srcFile, destFile);
            }

        } else {
            // if file, then copy it
            InputStream in = new FileInputStream(src);
            OutputStream out = null;
            try {
                out = new FileOutputStream(dest);

                // 1024-byte buffer; read returns the count it filled, or -1 at end of stream,
                // which ends the loop.
                byte[] buffer = new byte[1024];

                int length;
                // copy the file content in bytes
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                // The nested finally closes out even if closing in throws.
                try {
                    in.close();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
        }
    }

    /**
     * Same byte loop as the file branch of copyDirectory, for a single file. dest is created or
     * overwritten, and any failure to open, read, write or close returns false.
     */
    public static boolean copyFile(File src, File dest) {
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = null;
            try {
                out = new FileOutputStream(dest);

                byte[] buffer = new byte[1024];

                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                try {
                    in.close();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Depth-first delete: children go first because File.delete only removes empty directories.
     * Results of the child deletes are ignored; the return value is whether f itself was finally
     * deleted, so it is false if anything under it stayed. A plain file skips the listing and is
     * simply deleted, and null returns false.
     */
    public static boolean deleteDirectory(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            // listFiles gives null when the directory cannot be listed; deleting it is still
            // tried, which succeeds only if it is empty.
            if (files == null) {
                return f.delete();
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return f.delete();
    }

    /**
     * Deletes a directory only if it is empty or unlistable when visited; otherwise it descends
     * into each subdirectory and applies the same test there. Paths that are not directories are
     * left alone.
     */
    public static void deleteEmptyDirectories(String rootPath) {
        File f = new File(rootPath);
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files == null || files.length <= 0) {
                f.delete();
                return;
            }
            for (File subFile : files) {
                if (subFile.isDirectory()) {
                    deleteEmptyDirectories(subFile.getAbsolutePath());
                }
            }
        }
    }

    public static String formatFileSize(long bytes) {
        return formatFileSize(bytes, true);
    }

    /**
     * Picks the unit power with a logarithm. Example with oneThousand true: 1536 gives exp =
     * floor(log 1536 / log 1000) = 1, prefix k, and 1536 / 1000 = 1.536, printed as "1.5 kB"; with
     * false, unit 1024 gives "1.5 KiB". Values below the unit, including negatives, print as plain
     * bytes, such as "999 B".
     */
    public static String formatFileSize(long bytes, boolean oneThousand) {
        int unit = oneThousand ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // The prefix strings are indexed by exp - 1 because exp 0 was handled above; binary units
        // add "i", as in KiB. String.format uses the default locale, so the decimal separator may
        // be a comma.
        String pre = (oneThousand ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (oneThousand ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre); //$NON-NLS-1$
    }

    /**
     * The canonical form resolves symbolic links and . or .. segments; when the I/O this needs
     * fails, the absolute path is used instead, so the method never throws.
     */
    public static String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    public static String getCanonicalPath(String path) {
        return getCanonicalPath(new File(path));
    }

    public static File getCopyFile(File f) {
        return getCopyFile(f, COPY_TAG);
    }

    /**
     * Checks if the file path exists already by creating an unused file name
     * to prevent unnecessary overwriting of files
     * @param f the file
     * @param suffix (optional) what you wish the file suffix to be
     * @return a file object with a path name that is not already there
     */
    public static File getCopyFile(File f, String suffix) {
        // A path that does not exist is returned unchanged; only an existing one gets a new name.
        // Example with "report.txt" existing: the candidates are "report - Copy.txt", then "report
        // - Copy (2).txt", then "(3)" and so on until one is free.
        if (f.exists()) {
            String fileNameNoExt = getNameWithNoExtension(f.getName());
            String fileExtension = getExtension(f.getName());
            String path = f.getParent();
            File tempFile;

            // Restores the dot that getExtension strips; a file without an extension gets no
            // trailing dot.
            if (!fileExtension.equals("")) {
                fileExtension = "." + fileExtension; //$NON-NLS-1$
            }

            // getParent is null for a bare relative name; the separator then places the candidates
            // in the root directory.
            if (path == null) {
                path = File.separator;
            }

            if (suffix == null) {
                suffix = COPY_TAG;
            }

            // number further copies so the loop always reaches an unused name
            int copyNumber = 1;
            while ((tempFile = new File(path, fileNameNoExt + " - " + suffix //$NON-NLS-1$
                    + (copyNumber > 1 ? " (" + copyNumber + ")" : "") + fileExtension)).exists()) {
                copyNumber++;
            }

            // Existence is only checked at this moment; nothing is created or reserved.
            return tempFile;
        }
        return f;
    }

    public static File getCopyFile(String path) {
        return getCopyFile(new File(path), COPY_TAG);
    }

    public static File getCopyFile(String path, String suffix) {
        return getCopyFile(new File(path), suffix);
    }

    /**
     * Text after the last dot: "archive.tar.gz" gives "gz", "name." gives "", and ".bashrc" gives
     * "bashrc"; a name with no dot gives "".
     */
    public static String getExtension(String s) {
        if (!s.contains(".")) return "";
        try {
            return s.substring(s.lastIndexOf(".") + 1);
        } catch (IndexOutOfBoundsException e) {
            return "";
        } catch (NullPointerException npe) {
            return "";
        }
    }

    /**
     * With no separator, lastIndexOf is -1, so substring(0) returns the whole path; a path ending
     * in a separator gives "".
     */
    public static String getFilename(String path) {
        String name = null;
        try {
            name = path.substring(path.lastIndexOf(File.separator) + 1);
        } catch (Exception e) {
            name = new File(path).getName();
        }
        return name;
    }

    /**
     * Everything before the last dot: "archive.tar.gz" gives "archive.tar" and ".bashrc" gives "";
     * a name without a dot comes back unchanged.
     */
    public static String getNameWithNoExtension(String s) {
        if (!s.contains(".")) return s;
        try {
            return s.substring(0, s.lastIndexOf("."));
        } catch (IndexOutOfBoundsException e) {
            return s;
        } catch (NullPointerException npe) {
            return s;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean hasEnoughSpaceOnPartition(String path, long size) {
        boolean answer = true;
        try {
            String partition = new File(path).getParent().toString();
            StatFs stats = new StatFs(partition);
            long blocksize = stats.getBlockSize();
            long blockavailable = stats.getAvailableBlocks();
            long freesize = blocksize * blockavailable;
            if (size >= freesize) {
                answer = false;
                Log.e(TAG, "Not enough space on partition");
            }
        } catch (Exception e) {
            Log.e(TAG, "Problem while getting available space on partition",
                    e);
        }
        return answer;
    }

    /**
     * Canonicalises first so that links and relative segments resolve, then does a plain string
     * prefix test against the internal storage path.
     */
    public static boolean isPathOnInternalStorage(String path) {
        if (getCanonicalPath(path).startsWith(Paths.INTERNAL_STORAGE.getAbsolutePath())) {
            return true;
        }
        return false;
    }

    /**
     * True only in the mounted read-write state; read-only or removed media report other states.
     */
    public static boolean isSdAvailable() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Side effect: missing parent directories are created with mkdirs, and failure to create them
     * gives false. The path also counts as unwritable when it lies under internal storage while
     * external storage is not mounted. Nothing is written to test access.
     */
    public static boolean isStorageWritable(String path) {
        boolean answer = true;
        File parent = new File(path).getParentFile();

        if (parent != null) {
            if (!parent.isDirectory()) {
                if (!parent.mkdirs()) {
                    answer = false;
                }
            }
        }

        if (isPathOnInternalStorage(path) && !isSdAvailable()) {
            answer = false;
        }
        return answer;
    }

    /**
     * Check if a file is a symbolic link, specially for retrieving a
     * definitive path if it exists.
     * 
     * @param file the file to be checked
     * @throws IOException if an IOError occurs
     * @return True if the file is or contains a link, false otherwise.
     */
    public static boolean isSymbolikLink(File file) throws IOException {
        // Canonical form also removes . and .. segments, so a path containing them returns true
        // even without a link.
        return !file.getAbsolutePath().equals(file.getCanonicalPath());
    }

    /**
     * Decides whether file looks like a tar archive in two stages; the second stage opens a shell
     * and blocks until the command finishes or times out.
     */
    public static boolean isTarArchive(File file) {
        boolean success = false;
        // a readable gzip header counts as a tarball
        FileInputStream fIn = null;
        GZIPInputStream zipIn = null;

        try {
            fIn = new FileInputStream(file);
            zipIn = new GZIPInputStream(new BufferedInputStream(fIn));
            zipIn.close();
            zipIn = null;
            fIn.close();
            fIn = null;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fIn.close();
                zipIn.close();
            } catch (Exception e) {
            }
        }

        // otherwise try listing the archive with tar
        if (!success) {
            // Wraps the path in single quotes and turns each embedded quote into '\'' so the shell
            // sees one literal word; for example, it's.tar becomes 'it'\''s.tar'.
            String quotedPath = "'" + file.toString().replace("'", "'\\''") + "'";
            String cmdText = RootUtils.getBusyboxUtil() + " tar tf " + quotedPath;
            SimpleCommand command = new SimpleCommand(500, new String[]{cmdText});
            OpenShell cmd = null;
            try {
                // A root shell is opened only when the app itself cannot read the file.
                cmd = !file.canRead() ? OpenShell.startRootShell() : OpenShell.startShell();
            } catch (IOException e) {
                Log.i(TAG, "Error while opening the shell", e);
                return false;
            }
            // wait for the command to finish
            Log.i(TAG, "Checking " + file + " readable?" + file.canRead());
            try {
                cmd.add(command).waitForFinish();
            } catch (TimeoutException e) {
                success = true;
            } catch (Exception e) {
                Log.i(TAG, "Error while running " + cmdText, e);
                return false;
            }
            if (!success) {
                // The output is judged as follows: a single line containing "tar:" is taken as an
                // error message, several lines containing "invalid tar magic" as a rejection, and
                // any other output as a listing of entries. With no stdout or an unsuccessful
                // result, success stays false.
                Shell.CommandResult result = new Shell.CommandResult(command);
                if (result.success()) {
                    if (result.stdout != null) {
                        String[] lines = result.stdout.split("[\r\n]+");
                        success = true;
                        if (lines.length == 1) {
                            if (result.stdout.contains("tar:")) {
                                success = false;
                            }
                        } else {
                            if (result.stdout.contains("invalid tar magic")) {
                                success = false;
                            }
                        }
                    }
                }
            }
        }
        return success;
    }

    public static boolean isValidApkFile(PackageManager pm, File file) {
        return isValidApkFile(pm, file.getAbsolutePath());
    }

    /**
     * Two checks: the file must open as a zip, and the package manager must parse package info
     * from it with no flags; either failure returns false.
     */
    public static boolean isValidApkFile(PackageManager pm, String apkFilePath) {
        if (!isValidZip(apkFilePath)) {
            return false;
        }

        PackageInfo pi = pm.getPackageArchiveInfo(apkFilePath, 0);

        if (pi == null) {
            return false;
        }
        return true;
    }

    /**
     * Opening a ZipFile reads the archive's central directory, so any exception, including one for
     * a missing file, counts as invalid.
     */
    public static boolean isValidZip(String path) {
        try {
            new ZipFile(path).close();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads the whole file as text lines joined by "\n", so line endings are normalised and a
     * trailing newline is dropped. Returns "" if the file is missing, unreadable or empty; on a
     * read error, the lines gathered so far are returned.
     */
    public static String readFile(File f) {
        String content = "";
        if (f.exists() && f.canRead()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(f), 256);
                content = reader.readLine();
                if (content == null) {
                    content = "";
                }
                String line = null;
                while ((line = reader.readLine()) != null) {
                    content += "\n" + line;
                }
            } catch (IOException e) {
                Log.e(TAG, "Error reading " + f);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return content;
    }

    /**
     * Reads lines while the reader's line counter is at most count and joins them with no
     * separator. Returns null if the file is missing or reading fails.
     */
    public static String readFile(File file, int count) {
        String content = "";
        try {
            FileReader fr = new FileReader(file);
            LineNumberReader lnr = new LineNumberReader(fr, 256);
            try {
                String line;
                while (lnr.getLineNumber() <= count && (line = lnr.readLine()) != null) {
                    content += line;
                }
            } finally {
                lnr.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, file + " not found", e);
            return null;
        } catch (IOException e) {
            return null;
        }

        return content;
    }

    public static String readFile(String path) {
        return readFile(new File(path));
    }

    /**
     * Deletes any existing file, then writes content through FileWriter in the platform default
     * charset. Closing the BufferedWriter flushes it and closes the underlying writer. Any
     * exception, including one from null content, returns false.
     */
    public static boolean writeNewFile(File file, String content) {
        if (file.exists()) {
            file.delete();
        }

        try {
            FileWriter fw = new FileWriter(file);
            BufferedWriter writer = new BufferedWriter(fw);
            try {
                writer.write(content);
            } finally {
                writer.close();
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean writeNewFile(String path, String content) {
        return writeNewFile(new File(path), content);
    }

}
