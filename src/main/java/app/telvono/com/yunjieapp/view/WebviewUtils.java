/*
 * Applies one fixed set of WebView settings to the given view. The activity only supplies its
 * files folder as the geolocation database path.
 */
package app.telvono.com.yunjieapp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebviewUtils {

    /**
     * The settings that the portal's pages rely on: JavaScript for the bridge, DOM storage, file
     * access for uploads, geolocation, windows opened by script, zoom and a wide viewport.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void setPermissions(WebView webView, Activity activity) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(activity.getFilesDir().getPath());
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        // Together with the wide viewport, pages without a viewport tag open zoomed out to the
        // screen width.
        settings.setLoadWithOverviewMode(true);
    }
}
