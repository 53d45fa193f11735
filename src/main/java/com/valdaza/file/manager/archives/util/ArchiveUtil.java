/*
 * Static helpers that copy archive entries to disk: unzip writes a whole zip keeping its folders,
 * while unzipSingleFile and extract write one entry flattened to its file name. Zips go through
 * java.util.zip, rar files through junrar, and tar entries through busybox tar run as root. unzip
 * reports failure as false and extract as null, while unzipSingleFile throws to its caller.
 */
package com.valdaza.file.manager.archives.util;

import com.github.junrar.rarfile.FileHeader;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Unpacking of archives: a whole zip, or one entry of a zip, rar or tar.
 */
public class ArchiveUtil {

	/**
	 * Writes the zip's entry into outDir under the entry's own name ("res/a.png" becomes
	 * outDir/a.png).
	 */
	public static void unzipSingleFile(String zip, String outDir, String entryName) throws ZipException, IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			// getEntry needs the full stored name, such as "res/a.png", not just "a.png".
			ZipEntry entry = zipFile.getEntry(entryName);
			if (entry == null)
				throw new ZipException(entryName + " not found in " + zip);
			write(zipFile.getInputStream(entry), new File(outDir, new File(entryName).getName()));
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Writes every entry of the zip under outDir, keeping its folders.
	 */
	public static boolean unzip(File zip, File outDir) {
		try {
			ZipFile zipFile = new ZipFile(zip);
			try {
				// Canonical paths resolve ".." parts and links; the trailing separator keeps
				// /out/dir from matching a sibling such as /out/dir2.
				String root = outDir.getCanonicalPath() + File.separator;
				for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					File out = new File(outDir, entry.getName());
					// An entry like "../x" resolves outside outDir and aborts the whole unzip,
					// which then returns false; entries written before it stay on disk.
					if (!(out.getCanonicalPath() + File.separator).startsWith(root))
						throw new ZipException(entry.getName() + " lies outside " + outDir);
					// Directory entries only make folders; write() also makes missing parents,
					// since a file entry may come without its folder entry.
					if (entry.isDirectory())
						out.mkdirs();
					else
						write(zipFile.getInputStream(entry), out);
				}
			} finally {
				zipFile.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Unpacks one entry of a zip (also apk, jar), rar or tar into outDir, under its own name. Null
	 * if that fails.
	 */
	public static File extract(String archive, String entryName, String outDir) {
		// The target path is fixed before extracting, so success is judged afterwards only by
		// whether this file exists.
		File out = new File(outDir, new File(entryName).getName());
		new File(outDir).mkdirs();
		try {
			// The kind is taken from the archive's extension alone; anything not RAR or TAR, such
			// as zip, apk or jar, is read as a zip.
			switch (FileType.getFileType(FileUtils.getExtension(archive))) {
				case RAR:
					com.github.junrar.Archive rar = new com.github.junrar.Archive(new File(archive));
					try {
						for (FileHeader header : rar.getFileHeaders()) {
							String name = header.isUnicode() ? header.getFileNameW() : header.getFileNameString();
							// Names are normalized to forward slashes so they compare with the
							// "/"-separated entryName.
							if (name.replace('\\', '/').equals(entryName)) {
								OutputStream os = new FileOutputStream(out);
								try {
									rar.extractFile(header, os);
								} finally {
									os.close();
								}
							}
						}
					} finally {
						rar.close();
					}
					break;
				case TAR:
					// tar recreates the entry's folders inside outDir, then mv moves the file up
					// into outDir itself, so "a/b.txt" ends at outDir/b.txt, the path held in out.
					String cd = "cd " + quote(outDir) + " && ";
					Root.executeAsRoot(cd + RootUtils.getBusyboxUtil() + " tar -xf " + quote(archive) + " " + quote(entryName)
							+ " && mv " + quote(entryName) + " .");
					break;
				default:
					unzipSingleFile(archive, outDir, entryName);
			}
		} catch (Exception e) {
			// Any exception, such as a missing zip entry or an unreadable archive, gives null.
			return null;
		}
		return out.exists() ? out : null;
	}

	/**
	 * Both streams are closed, the input one even when the output file can't be opened.
	 */
	private static void write(InputStream in, File out) throws IOException {
		out.getParentFile().mkdirs();
		try {
			OutputStream os = new FileOutputStream(out);
			try {
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) > 0)
					os.write(buffer, 0, length);
			} finally {
				os.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Single-quotes s for sh, turning each ' into '\'' so that it's becomes 'it'\''s'.
	 */
	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
