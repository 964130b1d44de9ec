/*
 * Decides where downloaded files go. Each file is sorted into a category folder by its extension,
 * or by its MIME type when the name has none, under a root folder in the public Downloads
 * directory. Below Android 11, getSaveRootDir falls back to the app's own external or internal
 * files area, and getSaveLocationName gives the matching user-facing label. Extension lists are
 * checked in the order template, archive, image, video, and anything else is filed as other.
 */
package fun.braronix.mls.download_core;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DownloadPathResolver {
    public static final String ROOT_DIR_NAME = "梦灵山";
    public static final String LEGACY_DIR_NAME = "muban";

    public static final String CATEGORY_TEMPLATE = "模板";
    public static final String CATEGORY_ARCHIVE = "压缩包";
    public static final String CATEGORY_IMAGE = "图片";
    public static final String CATEGORY_VIDEO = "视频";
    public static final String CATEGORY_OTHER = "其他";

    /**
     * Lists hold lower-case extensions without the dot, matching what getExtension and
     * getExtensionFromMimeType return.
     */
    private static final List<String> TEMPLATE_EXTENSIONS = Arrays.asList(
        "psd", "mdp", "psb", "ai", "cdr", "aep", "prproj", "sketch", "fig", "xd"
    );
    private static final List<String> ARCHIVE_EXTENSIONS = Arrays.asList(
        "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz", "cab"
    );
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList(
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "tif", "tiff", "svg", "ico", "avif"
    );
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList(
        "mp4", "mov", "avi", "mkv", "flv", "wmv", "webm", "m4v", "3gp", "mpg", "mpeg", "ts", "rmvb", "rm"
    );

    public static File getRootDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ROOT_DIR_NAME);
    }

    public static boolean canWritePublicDir() {
        // Write access is judged by SDK level alone (API 30 and up), with no permission check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Below API 30 the app-specific Downloads directory is used, or getFilesDir() when
     * getExternalFilesDir returns null. A null context still falls back to the public root on old
     * versions.
     */
    public static File getSaveRootDir(Context context) {
        if (canWritePublicDir()) {
            return getRootDir();
        }
        if (context == null) {
            return getRootDir();
        }
        File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File baseDir = externalDir != null ? externalDir : context.getFilesDir();
        return new File(baseDir, ROOT_DIR_NAME);
    }

    public static File getCategoryDir(String fileName, String mimeType) {
        // Always uses the public root from getRootDir, whatever the SDK level; callers that need
        // the app-specific fallback pass getSaveRootDir's result to the three-argument form.
        return getCategoryDir(getRootDir(), fileName, mimeType);
    }

    public static File getCategoryDir(File rootDir, String fileName, String mimeType) {
        File dir = new File(rootDir, getCategoryName(fileName, mimeType));
        // The result of mkdirs is not checked, so the returned File is handed back whether or not
        // creation succeeded.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getSaveLocationName(String fileName, String mimeType) {
        String categoryName = getCategoryName(fileName, mimeType);
        if (canWritePublicDir()) {
            return ROOT_DIR_NAME + "/" + categoryName;
        }
        // Label for the app-private case below API 30, which does not include the root folder
        // name.
        return "应用内导出文件/" + categoryName;
    }

    public static String getCategoryName(String fileName, String mimeType) {
        // For example, "Cover.PSD" gives "psd" and the template category. "clip" with video/mp4
        // has no extension, so the MIME type supplies mp4 and the file is filed as video.
        String extension = getExtension(fileName);
        if (TextUtils.isEmpty(extension)) {
            extension = getExtensionFromMimeType(mimeType);
        }
        if (TextUtils.isEmpty(extension)) {
            return CATEGORY_OTHER;
        }
        if (TEMPLATE_EXTENSIONS.contains(extension)) {
            return CATEGORY_TEMPLATE;
        }
        if (ARCHIVE_EXTENSIONS.contains(extension)) {
            return CATEGORY_ARCHIVE;
        }
        if (IMAGE_EXTENSIONS.contains(extension)) {
            return CATEGORY_IMAGE;
        }
        if (VIDEO_EXTENSIONS.contains(extension)) {
            return CATEGORY_VIDEO;
        }
        return CATEGORY_OTHER;
    }

    static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int lastDot = fileName.lastIndexOf('.');
        // lastDot <= 0 means a name with no dot, or only a leading dot as in ".zip", has no
        // extension, and a trailing dot as in "a." gives none either. For "a.tar.gz" only "gz" is
        // returned, which still counts as an archive.
        if (lastDot <= 0 || lastDot >= fileName.length() - 1) {
            return "";
        }
        return fileName.substring(lastDot + 1).toLowerCase(Locale.ROOT);
    }

    private static String getExtensionFromMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "";
        }
        // MimeTypeMap returns null for unknown types; that becomes an empty string, so
        // getCategoryName files the item as other.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return extension == null ? "" : extension.toLowerCase(Locale.ROOT);
    }
}
