/*
 * Measures and clears the cache locations and reports sizes in readable form. Each size walks its
 * folder recursively and formats the byte total, and each clear empties a folder's contents. Only
 * the temp folder and the internal cache can be cleared here; the downloaded-files folder is only
 * measured.
 */
package app.telvono.com.yunjieapp.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * 缓存: the downloaded files (TelvoNoApp/file/), the temp files (TelvoNoApp/temp/) and the app's
 * internal cache, where the WebView keeps page resources.
 */
public class FileCacheUtil {

    public static String getDataCacheSize(Context context) {
        return formatSize(getFolderSize(new File(Environment.getExternalStorageDirectory(), "TelvoNoApp/file/")));
    }

    public static String getTempCacheSize(Context context) {
        return formatSize(getFolderSize(new File(Environment.getExternalStorageDirectory(), "TelvoNoApp/temp/")));
    }

    public static String getSourceCacheSize(Context context) {
        return formatSize(getFolderSize(context.getCacheDir()));
    }

    public static void clearTempCache(Context context) {
        deleteFiles(new File(Environment.getExternalStorageDirectory(), "TelvoNoApp/temp/"));
    }

    public static void cleanInternalCache(Context context) {
        deleteFiles(context.getCacheDir());
    }

    private static long getFolderSize(File file) {
        long size = 0;
        File[] files = file.listFiles();
        // listFiles returns null for a missing folder or a plain file, so a folder that was never
        // created reports 0 bytes, shown as "0B".
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getFolderSize(f) : f.length();
            }
        }
        return size;
    }

    /**
     * 删除目录下的所有内容, the folder itself stays.
     */
    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Children are deleted first because File.delete fails on a non-empty
                    // directory.
                    deleteFiles(f);
                }
                f.delete();
            }
        }
    }

    /**
     * Bytes under 1024 as "512B", then KB, MB, GB with two decimals: 1536 gives "1.50KB".
     */
    private static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        // The unit index stops at GB, so larger totals show as thousands of GB. For example, 3 *
        // 1024 * 1024 bytes is 3072.0 KB, and one more division gives "3.00MB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device language.
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
