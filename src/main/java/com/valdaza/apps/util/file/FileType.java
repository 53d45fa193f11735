/*
 * Maps a file name to a kind by looking its lower-cased extension up in each constant's extension
 * list.
 */
package com.valdaza.apps.util.file;

import java.io.File;
import java.util.Locale;

/**
 * The kind of a file, told by its extension.
 */
public enum FileType {

    AndroidApp("apk"),
    Archive("7z", "gz", "tgz", "bz2", "xz", "lzma"),
    Audio("mp3", "ogg", "wav", "flac", "m4a", "aac", "amr", "mid", "wma"),
    Database("db", "sqlite", "sqlite3"),
    Font("ttf", "otf"),
    Image("png", "jpg", "jpeg", "gif", "bmp", "webp"),
    Jar("jar"),
    Pdf("pdf"),
    Rar("rar"),
    ShellScript("sh"),
    Script("py", "pl", "rb", "js", "bash"),
    Spreadsheet("xls", "xlsx", "ods", "csv"),
    System("so", "ko", "img", "prop", "rc", "odex", "dex"),
    Tar("tar"),
    Text("txt", "log", "ini", "conf", "cfg"),
    Video("mp4", "3gp", "avi", "mkv", "webm", "mov", "flv", "wmv", "m4v"),
    Web("html", "htm", "xml", "php", "css"),
    Word("doc", "docx", "odt", "rtf"),
    Zip("zip");

    private final String[] extensions;

    FileType(String... extensions) {
        this.extensions = extensions;
    }

    /**
     * @return the type of the file name's extension, or null if it is not known
     */
    public static FileType getType(String filename) {
        // Lower-cased with Locale.ENGLISH so the match does not depend on the device's language;
        // "PHOTO.JPG" gives "jpg" and so Image.
        String extension = FileUtil.getExtension(filename).toLowerCase(Locale.ENGLISH);
        // Constants are searched in declaration order and the first list holding the extension
        // wins; an extension in no list, such as "md", gives null.
        for (FileType type : values()) {
            for (String e : type.extensions) {
                if (e.equals(extension)) {
                    return type;
                }
            }
        }
        return null;
    }

    public static FileType get(File file) {
        // Only the name is used; the file need not exist.
        return getType(file.getName());
    }
}
