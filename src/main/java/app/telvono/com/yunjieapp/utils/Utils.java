/*
 * Small static helpers: input normalisation, screen width, URL classification and temporary image
 * paths.
 */
package app.telvono.com.yunjieapp.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class Utils {

    /**
     * 全角转半角: U+FF01 to U+FF5E less 0xFEE0, U+3000 to a space, so that an address typed with a
     * Chinese input method works. Every other character stays.
     */
    public static String toBj(String str) {
        char[] c = str.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
                // The full-width colon U+FF1A minus 0xFEE0 is U+003A ':', and the full-width 'ａ'
                // U+FF41 becomes 'a'.
                c[i] = (char) (c[i] - 0xFEE0);
            }
        }
        return new String(c);
    }

    public static int getScreenWidth(Context context) {
        // In pixels, for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The schemes that another app opens, as the portal's WebViewClient hands them on.
     */
    public static boolean isExternalApplicationUrl(String url) {
        // The prefix tests are case-sensitive, so "TEL:123" is not matched.
        return url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:") || url.startsWith("baidumap:");
    }

    /**
     * scheme://host[:port] of a page's URL.
     */
    public static String getHomeByUrl(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    /**
     * A new .jpg path under TelvoNoApp/image/ on external storage, inside the FileProvider's paths.
     */
    public static String getTempImageFilePath(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), "TelvoNoApp/image/");
        dir.mkdirs();
        // Named by the current millisecond, so two calls in the same millisecond return the same
        // path.
        return new File(dir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }
}
