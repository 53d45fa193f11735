/*
 * Picks the URL of a remote icon image for a file or folder; nothing is downloaded here. getUrl
 * checks whether the File is a directory and hands its absolute path to getDirectoryUrl or
 * getFileUrl. Folders get a themed base URL plus an image name chosen from the last path segment,
 * or else the system or secondary-storage icon. Files are classified by FileType first and then by
 * the MIME type of their extension. All members are static constants and stateless methods, so
 * calls need no particular order.
 */
package com.valdaza.apps.util.file;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileIcon {

    /**
     * Static nested class whose members are all static, so callers use it without an outer
     * FileIcon instance.
     */
    public static class RemoteIcon {

        /**
         * Chooses which folder image set getDirectoryUrl uses: Black and Yellow map to their own
         * base URLs, and Gray takes the default branch, which is the gray base. A null theme
         * throws NullPointerException at the switch.
         */
        public static enum FolderTheme {
            Black,
            Yellow,
            Gray
        }

        /** remote file icon urls */
        public static final String BASE_FILE_ICONS_URL = "http://icons.example/android/apps/images/file_icons/files/";
        /**
         * Each file icon constant is the file base URL plus an image name, so changing
         * BASE_FILE_ICONS_URL moves them all; getFileUrl returns these whole, with no theme
         * applied.
         */
        public static final String APK = BASE_FILE_ICONS_URL + "file_apk.png";
        public static final String ARCHIVE = BASE_FILE_ICONS_URL + "file_archive.png";
        public static final String DATABASE = BASE_FILE_ICONS_URL + "file_database.png";
        public static final String FONT = BASE_FILE_ICONS_URL + "file_font.png";
        public static final String IMAGE = BASE_FILE_ICONS_URL + "file_image.png";
        public static final String FILE = BASE_FILE_ICONS_URL + "file_normal.png";
        public static final String MUSIC = BASE_FILE_ICONS_URL + "file_music.png";
        public static final String PDF = BASE_FILE_ICONS_URL + "file_pdf.png";
        public static final String RAR = BASE_FILE_ICONS_URL + "file_rar.png";
        public static final String SCRIPT = BASE_FILE_ICONS_URL + "file_script.png";
        public static final String MSXLS = BASE_FILE_ICONS_URL + "file_msxls.png";
        public static final String MSWORD = BASE_FILE_ICONS_URL + "file_msword.png";
        public static final String SYMLINK = BASE_FILE_ICONS_URL + "file_symlink.png";
        public static final String SYSTEM = BASE_FILE_ICONS_URL + "file_system.png";
        public static final String TAR = BASE_FILE_ICONS_URL + "file_tar.png";
        public static final String TXT = BASE_FILE_ICONS_URL + "file_txt.png";
        public static final String VIDEO = BASE_FILE_ICONS_URL + "file_video.png";
        public static final String WEB = BASE_FILE_ICONS_URL + "file_web.png";
        public static final String WORDDOC = BASE_FILE_ICONS_URL + "file_doc.png";
        public static final String ZIP = BASE_FILE_ICONS_URL + "file_zip.png";
        /**
         * SDCARD sits under the file base rather than a folder base, so the secondary-storage icon
         * is the same in every theme.
         */
        public static final String SDCARD = BASE_FILE_ICONS_URL + "sdcard.png";

        public static final String BASE_FOLDER_ICONS_GRAY_URL = "http://icons.example/android/apps/images/file_icons/folder_gray/";
        public static final String BASE_FOLDER_ICONS_BLACK_URL = "http://icons.example/android/apps/images/file_icons/folder_black/";
        public static final String BASE_FOLDER_ICONS_YELLOW_URL = "http://icons.example/android/apps/images/file_icons/folder_yellow/";

        /**
         * Folder constants are bare image names, not URLs; getDirectoryUrl appends them to the
         * base URL of the chosen theme, so each name is requested from whichever theme base is
         * active.
         */
        public static final String FOLDER_NORMAL = "folder_normal.png";
        public static final String FOLDER_SYSTEM = "folder_system.png";
        public static final String FOLDER_PHOTOS = "folder_photos.png";
        public static final String FOLDER_MUSIC = "folder_music.png";
        public static final String FOLDER_MOVIES = "folder_movies.png";
        public static final String FOLDER_DOWNLOAD = "folder_download.png";
        public static final String FOLDER_DOCUMENTS = "folder_documents.png";
        public static final String FOLDER_LIBRARY = "folder_library.png";

        /**
         * Builds a folder icon URL from the theme base plus an image name chosen by the first
         * matching test, in this order: the last path segment against the photo, documents,
         * download, movies and music-like folder names, then the whole path against
         * Paths.ANDROID_ROOT, then against the secondary storage directory. Name matches are exact
         * and case-sensitive.
         */
        public static String getDirectoryUrl(String path, FolderTheme theme) {
            String url;
            switch (theme) {
            case Black:
                url = BASE_FOLDER_ICONS_BLACK_URL;
                break;
            case Yellow:
                url = BASE_FOLDER_ICONS_YELLOW_URL;
                break;
            default:
                url = BASE_FOLDER_ICONS_GRAY_URL;
                break;
            }
            // Takes the text after the last separator; with none, lastIndexOf gives -1 and the
            // whole path is used, and a trailing separator leaves an empty name that matches no
            // special folder.
            final String path_folder_name = path.substring(path.lastIndexOf(File.separator) + 1);
            if (path_folder_name.equals(Paths.DIRECTORY_DCIM)
                    || path_folder_name.equals(Paths.DIRECTORY_PICTURES)) {
                url = url + FOLDER_PHOTOS;
            } else if (path_folder_name.equals(Paths.DIRECTORY_DOCUMENTS)) {
                url = url + FOLDER_DOCUMENTS;
            } else if (path_folder_name.equals(Paths.DIRECTORY_DOWNLOADS)) {
                url = url + FOLDER_DOWNLOAD;
            } else if (path_folder_name.equals(Paths.DIRECTORY_MOVIES)) {
                url = url + FOLDER_MOVIES;
            } else if (path_folder_name.equals(Paths.DIRECTORY_MUSIC)
                    || path_folder_name.equals(Paths.DIRECTORY_RINGTONES)
                    || path_folder_name.equals(Paths.DIRECTORY_NOTIFICATIONS)
                    || path_folder_name.equals(Paths.DIRECTORY_ALARMS)) {
                url = url + FOLDER_MUSIC;
            } else if (path.equals(Paths.ANDROID_ROOT.getAbsolutePath())) {
                url = url + FOLDER_SYSTEM;
            } else {
                // The secondary storage directory may be null, in which case the folder falls
                // through to the normal image.
                File secondaryStorage = Paths.getSecondaryStorageDirectory();
                if (secondaryStorage != null && secondaryStorage.getAbsolutePath().equals(path)) {
                    // Replaces rather than appends, dropping the theme base, because SDCARD is
                    // already a full URL.
                    url = SDCARD;
                } else {
                    url = url + FOLDER_NORMAL;
                }
            }

            return url;
        }

        /**
         * Resolves a file icon in two stages: FileType.getType on the file name, then, if that
         * gives null or a type without its own case, the MIME type that MimeTypeMap reports for
         * the lowercased extension.
         */
        public static String getFileUrl(String path, FolderTheme theme) {
            final String file_name = path.substring(path.lastIndexOf(File.separator) + 1);
            // Lowercased so that "Photo.JPG" looks up "jpg"; a name without a dot gives an empty
            // extension.
            final String extension = FileUtil.getExtension(file_name).toLowerCase();
            FileType type = FileType.getType(file_name);

            if (type == null) {
                final String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        extension);
                // TextUtils.isEmpty covers both a null result for an unknown extension and an
                // empty string. Only the image, video and audio MIME families get their own icon;
                // anything else falls to FILE. For example, "clip.mkv" with no FileType match
                // returns VIDEO when the map reports a video/ type for "mkv".
                if (!TextUtils.isEmpty(mimetype)) {
                    if (mimetype.startsWith("image/"))
                        return IMAGE;
                    else if (mimetype.startsWith("video/"))
                        return VIDEO;
                    else if (mimetype.startsWith("audio/"))
                        return MUSIC;
                }
                return FILE;
            }

            // Several types share an icon: Jar uses ARCHIVE, and ShellScript and Script both use
            // SCRIPT.
            switch (type) {
            case AndroidApp:
                return APK;
            case Archive:
                return ARCHIVE;
            case Audio:
                return MUSIC;
            case Database:
                return DATABASE;
            case Font:
                return FONT;
            case Image:
                return IMAGE;
            case Jar:
                return ARCHIVE;
            case Pdf:
                return PDF;
            case Rar:
                return RAR;
            case ShellScript:
                return SCRIPT;
            case Script:
                return SCRIPT;
            case Spreadsheet:
                return MSXLS;
            case System:
                return SYSTEM;
            case Tar:
                return TAR;
            case Text:
                return TXT;
            case Video:
                return VIDEO;
            case Web:
                return WEB;
            case Word:
                return MSWORD;
            case Zip:
                return ZIP;
            // Types without a case leave the switch and get the same MIME fallback as unrecognised
            // names.
            default:
                break;
            }

            final String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (!TextUtils.isEmpty(mimetype)) {
                if (mimetype.startsWith("image/"))
                    return IMAGE;
                else if (mimetype.startsWith("video/"))
                    return VIDEO;
                else if (mimetype.startsWith("audio/"))
                    return MUSIC;
            }

            return FILE;
        }

        /**
         * Gray is the default theme.
         */
        public static String getUrl(File file) {
            return getUrl(file, FolderTheme.Gray);
        }

        public static String getUrl(File file, FolderTheme theme) {
            // isDirectory is false for a path that does not exist, so a missing path is treated as
            // a file and gets a file icon.
            if (file.isDirectory())
                return getDirectoryUrl(file.getAbsolutePath(), theme);
            else
                return getFileUrl(file.getAbsolutePath(), theme);
        }

    }

}
