/*
 * Maps a file or file name to a MIME type string by looking at its extension alone. The File
 * overload reduces its argument to a bare name and hands it to the String overload, where all the
 * work happens. That overload first asks Android's shared MimeTypeMap, passing the extension
 * exactly as it was extracted. Only when that yields nothing does it consult a built-in table of
 * lowercase extensions, and it returns null when the table has no match either. The class keeps no
 * state of its own, so calls need no setup and may come in any order.
 */
package com.valdaza.file.manager.util;

import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Holds only static lookup methods and has no fields, so callers use the class name directly.
 * Results depend on the platform's MimeTypeMap at call time plus the fixed table in
 * getMimeType(String), with the platform answer winning whenever it has one.
 */
public class MimeType {

    /**
     * Returns a MIME type from a {@link File}.
     * 
     * @param file
     *            Target file
     * @return A string with MIME type
     */
    public static String getMimeType(File file) {
        // Only the last path element from getName() is used, so folder names in the path never
        // affect the result; "/sdcard/a.b/readme" is looked up as "readme", not through the dot in
        // "a.b". The file does not have to exist, since no disk access happens here, and a null
        // file fails with a NullPointerException when getName() is called.
        return getMimeType(file.getName());
    }

    /**
     * Returns a MIME type from a file name.
     * 
     * @param fileName
     *            Name of target file
     * @return A string with MIME type, or null if none is known
     */
    public static String getMimeType(String fileName) {
        // The extension from FileUtils.getExtension feeds both lookup stages, so whatever it
        // returns decides what can match. Its result is read with length() and toLowerCase()
        // below, which requires a non-null string. An entry such as "tar.lzma" in the table can
        // only match if this call returns the text after an earlier dot as well.
        String extension = FileUtils.getExtension(fileName);
        // An empty extension skips the system map and falls through to the table, where it
        // matches no key, so the method returns null.
        if (extension.length() > 0) {
            // The extension comes without its dot, such as "pdf", and is passed here without
            // lowercasing; only the fallback table below lowercases its key.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // MimeTypeMap returns null for an extension it does not know, and that null is the
            // only signal used to move on to the table. A case mismatch can also produce it: for
            // "REPORT.PDF" the platform may get "PDF" and return null, and the table then
            // lowercases it to "pdf" and returns "application/pdf".
            if (mimeType != null) {
                // Returning here means the table is never checked once the platform answers, so a
                // platform type overrides any table entry for the same extension. Editing a table
                // value therefore only changes results for extensions the device's MimeTypeMap
                // does not cover, and results can vary between devices.
                return mimeType;
            }
        }
        // Fall back to a built-in table when the system map has no entry
        final String str = extension.toLowerCase();
        // Each branch compares the lowercased extension with one or more lowercase keys and
        // returns as soon as one matches, so matching ignores case only because every key is
        // written in lowercase; a new key with capitals would never match. Extensions that share a
        // type are grouped with ||, as in "jpg" falling into the jfif/jpe/jpeg group and returning
        // "image/jpeg". Anything matching no branch, including the empty extension, reaches the
        // final else and returns null, which callers must handle.
        if (str.equals("3g2"))
            return "video/3gpp2";
        else if (str.equals("3gp"))
            return "video/3gpp";
        else if (str.equals("7z"))
            return "application/x-lzma";
        else if (str.equals("a"))
            return "application/octet-stream";
        else if (str.equals("abc"))
            return "text/vnd.abc";
        else if (str.equals("acgi"))
            return "text/html";
        else if (str.equals("acv"))
            return "application/x-acv";
        else if (str.equals("afl"))
            return "video/animaflex";
        else if (str.equals("ai"))
            return "application/postscript";
        else if (str.equals("aif"))
            return "audio/aiff";
        else if (str.equals("aifc"))
            return "audio/aifc";
        else if (str.equals("aiff"))
            return "audio/aiff";
        else if (str.equals("amr"))
            return "audio/amr";
        else if (str.equals("apk"))
            return "application/apk";
        else if (str.equals("aps"))
            return "application/mime";
        else if (str.equals("arc") || str.equals("arj"))
            return "application/octet-stream";
        else if (str.equals("asf"))
            return "video/x-ms-asf";
        else if (str.equals("asm"))
            return "text/x-asm";
        else if (str.equals("asp"))
            return "text/asp";
        else if (str.equals("asx"))
            return "application/x-mplayer2";
        else if (str.equals("au"))
            return "audio/basic";
        else if (str.equals("avi"))
            return "video/avi";
        else if (str.equals("avs"))
            return "video/avs-video";
        else if (str.equals("bin"))
            return "application/octet-stream";
        else if (str.equals("bm") || str.equals("bmp"))
            return "image/bmp";
        else if (str.equals("boo") || str.equals("book"))
            return "application/book";
        else if (str.equals("boz"))
            return "application/x-bzip2";
        else if (str.equals("bsh"))
            return "application/x-bsh";
        else if (str.equals("bz"))
            return "application/x-bzip";
        else if (str.equals("bz2"))
            return "application/x-bzip2";
        else if (str.equals("c") || str.equals("c++"))
            return "text/plain";
        else if (str.equals("cbr"))
            return "application/x-cbr";
        else if (str.equals("cbz"))
            return "application/x-cbz";
        else if (str.equals("cc"))
            return "text/plain";
        else if (str.equals("cdf"))
            return "application/cdf";
        else if (str.equals("cer"))
            return "application/pkix-cert";
        else if (str.equals("cha") || str.equals("chat"))
            return "application/x-chat";
        else if (str.equals("class"))
            return "application/java";
        else if (str.equals("com"))
            return "application/octet-stream";
        else if (str.equals("conf"))
            return "text/plain";
        else if (str.equals("cpp"))
            return "text/x-c";
        else if (str.equals("crl"))
            return "application/pkcs-crl";
        else if (str.equals("crt"))
            return "application/pkcs-cert";
        else if (str.equals("csh"))
            return "application/x-csh";
        else if (str.equals("css"))
            return "text/css";
        else if (str.equals("csv"))
            return "text/csv";
        else if (str.equals("cxx") || str.equals("def"))
            return "text/plain";
        else if (str.equals("der"))
            return "application/x-x509-ca-cert";
        else if (str.equals("dif"))
            return "video/x-dv";
        else if (str.equals("dl"))
            return "video/dl";
        else if (str.equals("doc"))
            return "application/msword";
        else if (str.equals("docx"))
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        else if (str.equals("dotx"))
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
        else if (str.equals("dump"))
            return "application/octet-stream";
        else if (str.equals("dv"))
            return "video/x-dv";
        else if (str.equals("dvi"))
            return "application/x-dvi";
        else if (str.equals("el"))
            return "text/x-script.elisp";
        else if (str.equals("env"))
            return "application/x-envoy";
        else if (str.equals("eps"))
            return "application/postscript";
        else if (str.equals("exe"))
            return "application/octet-stream";
        else if (str.equals("f"))
            return "text/plain";
        else if (str.equals("fif"))
            return "image/fif";
        else if (str.equals("fli"))
            return "video/fli";
        else if (str.equals("g"))
            return "text/plain";
        else if (str.equals("g3"))
            return "image/g3fax";
        else if (str.equals("gif"))
            return "image/gif";
        else if (str.equals("gl"))
            return "video/gl";
        else if (str.equals("gsd") || str.equals("gsm"))
            return "audio/x-gsm";
        else if (str.equals("gtar"))
            return "application/x-gtar";
        else if (str.equals("gz") || str.equals("gzip"))
            return "application/x-gzip";
        else if (str.equals("h") || str.equals("hh"))
            return "text/plain";
        else if (str.equals("hlb"))
            return "text/x-script";
        else if (str.equals("hlp"))
            return "application/hlp";
        else if (str.equals("hqx"))
            return "application/binhex";
        else if (str.equals("htm") || str.equals("html") || str.equals("htmls"))
            return "text/html";
        else if (str.equals("htt"))
            return "text/webviewhtml";
        else if (str.equals("htx"))
            return "text/html";
        else if (str.equals("ico"))
            return "image/x-icon";
        else if (str.equals("idc"))
            return "text/plain";
        else if (str.equals("imap"))
            return "application/x-httpd-imap";
        else if (str.equals("inf"))
            return "application/inf";
        else if (str.equals("isu"))
            return "video/x-isuvideo";
        else if (str.equals("it"))
            return "audio/it";
        else if (str.equals("jam"))
            return "audio/x-jam";
        else if (str.equals("jar"))
            return "application/x-compressed";
        else if (str.equals("jav") || str.equals("java"))
            return "text/plain";
        else if (str.equals("jcm"))
            return "application/x-java-commerce";
        else if (str.equals("jfif") || str.equals("jfif-tbnl") || str.equals("jpe") || str.equals("jpeg") || str.equals("jpg"))
            return "image/jpeg";
        else if (str.equals("jps"))
            return "image/x-jps";
        else if (str.equals("js"))
            return "application/x-javascript";
        else if (str.equals("kar"))
            return "audio/midi";
        else if (str.equals("kml"))
            return "application/vnd.google-earth.kml+xml";
        else if (str.equals("kmz"))
            return "application/vnd.google-earth.kmz";
        else if (str.equals("ksh"))
            return "application/x-ksh";
        else if (str.equals("la"))
            return "audio/nspaudio";
        else if (str.equals("lam"))
            return "audio/x-liveaudio";
        else if (str.equals("lha") || str.equals("lhx"))
            return "application/octet-stream";
        else if (str.equals("list") || str.equals("log"))
            return "text/plain";
        else if (str.equals("lsp"))
            return "application/x-lisp";
        else if (str.equals("lst"))
            return "text/plain";
        else if (str.equals("ltx"))
            return "application/x-latex";
        else if (str.equals("lzh"))
            return "application/octet-stream";
        else if (str.equals("lzma"))
            return "application/x-lzma";
        else if (str.equals("lzx"))
            return "application/octet-stream";
        else if (str.equals("m"))
            return "text/plain";
        else if (str.equals("m1v"))
            return "video/mpeg";
        else if (str.equals("m2a"))
            return "audio/mpeg";
        else if (str.equals("m2v"))
            return "video/mpeg";
        else if (str.equals("m3u"))
            return "audio/x-mpegurl";
        else if (str.equals("m4a"))
            return "audio/mp4";
        else if (str.equals("m4v"))
            return "video/mp4";
        else if (str.equals("man"))
            return "application/x-troff-man";
        else if (str.equals("map"))
            return "application/x-navimap";
        else if (str.equals("mar"))
            return "text/plain";
        else if (str.equals("mht") || str.equals("mhtml"))
            return "message/rfc822";
        else if (str.equals("mid") || str.equals("midi"))
            return "audio/midi";
        else if (str.equals("mime"))
            return "message/rfc822";
        else if (str.equals("mjpg"))
            return "video/x-motion-jpeg";
        else if (str.equals("mm"))
            return "application/base64";
        else if (str.equals("mod"))
            return "audio/mod";
        else if (str.equals("moov") || str.equals("mov"))
            return "video/quicktime";
        else if (str.equals("movie"))
            return "video/x-sgi-movie";
        else if (str.equals("mp2"))
            return "audio/mpeg";
        else if (str.equals("mp3"))
            return "audio/mpeg3";
        else if (str.equals("mp4"))
            return "video/mp4";
        else if (str.equals("mpa"))
            return "audio/mpeg";
        else if (str.equals("mpe") || str.equals("mpeg") || str.equals("mpg"))
            return "video/mpeg";
        else if (str.equals("mpga"))
            return "audio/mpeg";
        else if (str.equals("mv"))
            return "video/x-sgi-movie";
        else if (str.equals("my"))
            return "audio/make";
        else if (str.equals("o"))
            return "application/octet-stream";
        else if (str.equals("odb"))
            return "application/vnd.oasis.opendocument.database";
        else if (str.equals("odc"))
            return "application/vnd.oasis.opendocument.chart";
        else if (str.equals("odf"))
            return "application/vnd.oasis.opendocument.formula";
        else if (str.equals("odg"))
            return "application/vnd.oasis.opendocument.graphics";
        else if (str.equals("odi"))
            return "application/vnd.oasis.opendocument.image";
        else if (str.equals("odm"))
            return "application/vnd.oasis.opendocument.text-master";
        else if (str.equals("odp"))
            return "application/vnd.oasis.opendocument.presentation";
        else if (str.equals("ods"))
            return "application/vnd.oasis.opendocument.spreadsheet";
        else if (str.equals("odt"))
            return "application/vnd.oasis.opendocument.text";
        else if (str.equals("ogg"))
            return "audio/ogg";
        else if (str.equals("otg"))
            return "application/vnd.oasis.opendocument.graphics-template";
        else if (str.equals("oth"))
            return "application/vnd.oasis.opendocument.text-web";
        else if (str.equals("otp"))
            return "application/vnd.oasis.opendocument.presentation-template";
        else if (str.equals("ots"))
            return "application/vnd.oasis.opendocument.spreadsheet-template";
        else if (str.equals("ott"))
            return "application/vnd.oasis.opendocument.text-template";
        else if (str.equals("oxt"))
            return "application/vnd.openofficeorg.extension";
        else if (str.equals("p"))
            return "text/x-pascal";
        else if (str.equals("pas"))
            return "text/pascal";
        else if (str.equals("pbm"))
            return "image/x-portable-bitmap";
        else if (str.equals("pcl"))
            return "application/x-pcl";
        else if (str.equals("pct"))
            return "image/x-pict";
        else if (str.equals("pcx"))
            return "image/x-pcx";
        else if (str.equals("pdf"))
            return "application/pdf";
        else if (str.equals("pfunk"))
            return "audio/make";
        else if (str.equals("pgm"))
            return "image/x-portable-graymap";
        else if (str.equals("pic") || str.equals("pict"))
            return "image/pict";
        else if (str.equals("pl"))
            return "text/plain";
        else if (str.equals("plx"))
            return "application/x-pixclscript";
        else if (str.equals("pm"))
            return "image/x-pixmap";
        else if (str.equals("png"))
            return "image/png";
        else if (str.equals("pnm"))
            return "image/x-portable-anymap";
        else if (str.equals("pov"))
            return "model/x-pov";
        else if (str.equals("ppm"))
            return "image/x-portable-pixmap";
        else if (str.equals("pps") || str.equals("ppt"))
            return "application/vnd.ms-powerpoint";
        else if (str.equals("ppsx"))
            return "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
        else if (str.equals("pptx"))
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        else if (str.equals("ps"))
            return "application/postscript";
        else if (str.equals("psd"))
            return "application/octet-stream";
        else if (str.equals("pwz"))
            return "application/vnd.ms-powerpoint";
        else if (str.equals("py"))
            return "text/x-script.python";
        else if (str.equals("pyc"))
            return "application/x-bytecode.python";
        else if (str.equals("qif"))
            return "image/x-quicktime";
        else if (str.equals("qt"))
            return "video/quicktime";
        else if (str.equals("qtc"))
            return "video/x-qtc";
        else if (str.equals("qti") || str.equals("qtif"))
            return "image/x-quicktime";
        else if (str.equals("ra"))
            return "audio/x-realaudio";
        else if (str.equals("ram"))
            return "audio/x-pn-realaudio";
        else if (str.equals("rar"))
            return "application/x-rar-compressed";
        else if (str.equals("ras") || str.equals("rast"))
            return "image/cmu-raster";
        else if (str.equals("rexx"))
            return "text/x-script.rexx";
        else if (str.equals("rf"))
            return "image/vnd.rn-realflash";
        else if (str.equals("rgb"))
            return "image/x-rgb";
        else if (str.equals("rm"))
            return "application/vnd.rn-realmedia";
        else if (str.equals("rmi"))
            return "audio/midi";
        else if (str.equals("rmm") || str.equals("rmp"))
            return "audio/x-pn-realaudio";
        else if (str.equals("rng"))
            return "application/ringing-tones";
        else if (str.equals("roff"))
            return "application/x-troff";
        else if (str.equals("rt") || str.equals("rtf") || str.equals("rtx"))
            return "text/richtext";
        else if (str.equals("rv"))
            return "video/vnd.rn-realvideo";
        else if (str.equals("s"))
            return "text/x-asm";
        else if (str.equals("s3m"))
            return "audio/s3m";
        else if (str.equals("saveme"))
            return "application/octet-stream";
        else if (str.equals("sbk"))
            return "application/x-tbook";
        else if (str.equals("scm"))
            return "video/x-scm";
        else if (str.equals("sdml"))
            return "text/plain";
        else if (str.equals("sdp"))
            return "application/sdp";
        else if (str.equals("sdr"))
            return "application/sounder";
        else if (str.equals("sea"))
            return "application/sea";
        else if (str.equals("set"))
            return "application/set";
        else if (str.equals("sgm") || str.equals("sgml"))
            return "text/sgml";
        else if (str.equals("sh"))
            return "application/x-sh";
        else if (str.equals("shar"))
            return "application/x-shar";
        else if (str.equals("shtml"))
            return "text/html";
        else if (str.equals("sid"))
            return "audio/x-psid";
        else if (str.equals("sit"))
            return "application/x-sit";
        else if (str.equals("smi") || str.equals("smil"))
            return "application/smil";
        else if (str.equals("snd"))
            return "audio/basic";
        else if (str.equals("sol"))
            return "application/solids";
        else if (str.equals("spc"))
            return "text/x-speech";
        else if (str.equals("spr") || str.equals("sprite"))
            return "application/x-sprite";
        else if (str.equals("src"))
            return "application/x-wais-source";
        else if (str.equals("ssm"))
            return "application/streamingmedia";
        else if (str.equals("svf"))
            return "image/x-dwg";
        else if (str.equals("svg"))
            return "image/svg+xml";
        else if (str.equals("svr"))
            return "application/x-world";
        else if (str.equals("swf"))
            return "application/x-shockwave-flash";
        else if (str.equals("t"))
            return "application/x-troff";
        else if (str.equals("talk"))
            return "text/x-speech";
        else if (str.equals("tar"))
            return "application/x-tar";
        else if (str.equals("tar.lzma"))
            return "application/x-tar-lzma";
        else if (str.equals("tbk"))
            return "application/toolbook";
        else if (str.equals("tcl"))
            return "text/x-script.tcl";
        else if (str.equals("tcsh"))
            return "text/x-script.tcsh";
        else if (str.equals("tex"))
            return "application/x-tex";
        else if (str.equals("texi") || str.equals("texinfo"))
            return "application/x-texinfo";
        else if (str.equals("text"))
            return "text/plain";
        else if (str.equals("tgz"))
            return "application/x-tar-gz";
        else if (str.equals("tif") || str.equals("tiff"))
            return "image/tiff";
        else if (str.equals("tr"))
            return "application/x-troff";
        else if (str.equals("tsi"))
            return "audio/tsp-audio";
        else if (str.equals("tsp"))
            return "audio/tsplayer";
        else if (str.equals("tsv"))
            return "text/tab-separated-values";
        else if (str.equals("txt"))
            return "text/plain";
        else if (str.equals("prop"))
            return "text/plain";
        else if (str.equals("tzp"))
            return "application/x-encrypted";
        else if (str.equals("uri"))
            return "text/uri-list";
        else if (str.equals("uu"))
            return "text/x-uuencode";
        else if (str.equals("vcd"))
            return "application/x-cdlink";
        else if (str.equals("vcs"))
            return "text/x-vcalendar";
        else if (str.equals("vdo"))
            return "video/vdo";
        else if (str.equals("voc"))
            return "audio/voc";
        else if (str.equals("vox"))
            return "audio/voxware";
        else if (str.equals("vrml"))
            return "application/x-vrml";
        else if (str.equals("vsd") || str.equals("vst"))
            return "application/x-visio";
        else if (str.equals("war"))
            return "application/x-compressed";
        else if (str.equals("wav"))
            return "audio/wav";
        else if (str.equals("wma"))
            return "audio/x-ms-wma";
        else if (str.equals("wmf"))
            return "windows/metafile";
        else if (str.equals("wml"))
            return "text/vnd.wap.wml";
        else if (str.equals("wmv"))
            return "video/wmv";
        else if (str.equals("wri"))
            return "application/mswrite";
        else if (str.equals("x-png"))
            return "image/png";
        else if (str.equals("xbm"))
            return "image/xbm";
        else if (str.equals("xif"))
            return "image/vnd.xiff";
        else if (str.equals("xl"))
            return "application/excel";
        else if (str.equals("xls"))
            return "application/vnd.ms-excel";
        else if (str.equals("xlsx"))
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        else if (str.equals("xlt"))
            return "application/vnd.ms-excel";
        else if (str.equals("xltx"))
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
        else if (str.equals("xm"))
            return "audio/xm";
        else if (str.equals("xml"))
            return "text/xml";
        else if (str.equals("xpix"))
            return "application/x-vnd.ls-xpix";
        else if (str.equals("xpm"))
            return "image/xpm";
        else if (str.equals("z") || str.equals("zip"))
            return "application/x-compressed";
        else if (str.equals("zoo"))
            return "application/octet-stream";
        else if (str.equals("zsh"))
            return "text/x-script.zsh";
        else return null;
    }
}
