/*
 * Exercises PortalActivity against a local server: page load progress, SSL and HTTP errors, the
 * options menu and back key, JavaScript alert and confirm, and methods the page calls through the
 * bridge. Each test opens a portal and its WebView on a new server. Tests that need a clean
 * activity call portal(server) again, because earlier steps finished the previous one. answer
 * presses a button on the latest AlertDialog and runs the main looper, so any work the click posts
 * is done before the checks.
 */
package app.telvono.com.yunjieapp;

import static app.telvono.com.yunjieapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private PortalActivity portal;
    private WebView web;

    @Before
    public void start() throws Exception {
        server = startServer(tmp.newFolder());
        portal = portal(server);
        web = webView(portal);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Returns the dialog so callers can still read its message after it closes.
     */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    /**
     * Throws a NullPointerException, failing the test, if no activity was started.
     */
    private String startedActivity() {
        return shadowOf(portal).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void pageLoadDialogAndErrors() throws Exception {
        String page = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Starting a page shows the loading dialog; progress sets its text to the percent, and 100
        // closes it.
        client.onPageStarted(web, page, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        chrome.onProgressChanged(web, 42);
        assertEquals("42%", ((TextView) dialog.findViewById(R.id.tvLoad)).getText().toString());
        chrome.onProgressChanged(web, 100);
        assertFalse(dialog.isShowing());

        final boolean[] cancelled = {false};
        // The client cancels on an SSL error, which the flag records.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // without a session the server sends the page to /login.html
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the Location header of the redirect can be read.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        // Loading the sign-in page is taken over by the client and opens LoginActivity instead.
        assertTrue(client.shouldOverrideUrlLoading(web, address(server) + location));
        assertEquals(LoginActivity.class.getName(), startedActivity());

        // a 404 of a part of the page is let be, a 404 of the page tips and goes back to sign-in
        final String missing = address(server) + "/JBIZ/mobileUI/portal/missing.html";
        // The same 404 response is passed once for a part of the page and once for the main frame.
        connection = (HttpURLConnection) new URL(missing).openConnection();
        WebResourceResponse response = new WebResourceResponse("text/plain", "UTF-8", connection.getResponseCode(),
                connection.getResponseMessage(), null, connection.getErrorStream());
        for (final boolean mainFrame : new boolean[] {false, true}) {
            portal = portal(server);
            web = webView(portal);
            // The proxy answers getUrl with the missing page, and every other method,
            // isForMainFrame among them, with mainFrame.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class},
                    (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(missing) : (Object) mainFrame);
            shadowOf(web).getWebViewClient().onReceivedHttpError(web, request, response);
            // Only the main-frame error finishes the portal.
            assertEquals(mainFrame, portal.isFinishing());
        }
        assertEquals("页面无法连接，请检查登录信息是否正确", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), startedActivity());
    }

    @Test
    public void menuAndBackKey() throws Exception {
        Menu menu = shadowOf(portal).getOptionsMenu();
        assertEquals(portal.getString(R.string.portal_setting), menu.getItem(0).getTitle());
        // Item 1 reloads the WebView.
        portal.onOptionsItemSelected(menu.getItem(1));
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // back: in the page history, else confirm exit; exit empties TelvoNoApp/temp
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(address(server) + "/JBIZ/mobileUI/portal/other.html");
        assertTrue(portal.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        portal.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("确认要退出系统吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Declining keeps the portal open.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(portal.isFinishing());
        File temp = new File(Environment.getExternalStorageDirectory(), "TelvoNoApp/temp/a.doc");
        temp.getParentFile().mkdirs();
        assertTrue(temp.createNewFile());
        // Item 2 asks the same exit question; confirming deletes the files in TelvoNoApp/temp and
        // finishes the portal.
        portal.onOptionsItemSelected(menu.getItem(2));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(temp.exists());
        assertTrue(portal.isFinishing());

        portal = portal(server);
        web = webView(portal);
        // Item 0 asks first; confirming loads the logout url with a time parameter, opens
        // LoginActivity and finishes.
        shadowOf(portal).clickMenuItem(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(address(server) + "/JBIZ/logout?time="));
        assertEquals(LoginActivity.class.getName(), startedActivity());
        assertTrue(portal.isFinishing());
    }

    @Test
    public void jsAlertAndConfirm() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The empty listener ignores the result, while the shadow still records a cancel and the
        // result value.
        JsResult result = new JsResult(r -> { });
        assertTrue(chrome.onJsAlert(web, "", "已保存", result));
        assertEquals("已保存", shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
        // Closing an alert with its button reports a cancel to the page, not a confirm.
        assertTrue(shadowOf(result).wasCancelled());
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            result = new JsResult(r -> { });
            assertTrue(chrome.onJsConfirm(web, "", "删除吗?", result));
            assertEquals("删除吗?", shadowOf(answer(button)).getMessage());
            // Positive confirms with true; negative cancels.
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, result.getResult());
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, shadowOf(result).wasCancelled());
        }
    }

    @Test
    public void bridgeBasics() throws Exception {
        // The bridge returns the platform's release string.
        assertEquals(Build.VERSION.RELEASE, call(portal, "getAndroidVersion"));
        call(portal, "showToast", "你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        // contentAnalysis returns true for a tel: link and starts a VIEW intent for it.
        assertEquals(true, call(portal, "contentAnalysis", "tel:10086"));
        Intent phone = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, phone.getAction());
        assertEquals("tel:10086", phone.getDataString());
        call(portal, "reloadUser");
        // reloadUser asks first; confirming opens LoginActivity.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), startedActivity());

        portal = portal(server);
        // reloadLoginPage shows its message as a toast, opens LoginActivity and finishes.
        call(portal, "reloadLoginPage", "会话已过期");
        assertEquals("会话已过期", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), startedActivity());
        assertTrue(portal.isFinishing());

        portal = portal(server);
        // closeApp finishes without asking.
        call(portal, "closeApp");
        assertTrue(portal.isFinishing());
    }
}
