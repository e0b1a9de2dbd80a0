/*
 * Takes the WebViewClient and WebChromeClient that PortalActivity installs on its WebView and
 * calls their callbacks directly, as a page would trigger them. Each test gets a server on a
 * temporary folder, a portal opened on it and that portal's WebView, and the server is stopped
 * afterwards.
 */
package app.telvono.com.yunjieapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the portal's WebView clients do with the pages: links, prompts, geolocation, video. */
@RunWith(RobolectricTestRunner.class)
public class PageClientsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private PortalActivity portal;
    private WebView view;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(tmp.newFolder());
        portal = TestSupport.portal(server);
        view = TestSupport.webView(portal);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void phoneLinksInPagesOpenAnotherApp() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Returning true means the WebView does not load the tel: link itself; the activity starts
        // a VIEW intent with the same data instead.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        Intent call = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        // An ordinary page on the server gives false, so the WebView loads it.
        assertFalse(client.shouldOverrideUrlLoading(view, TestSupport.address(server) + "/JBIZ/mobileUI/portal/news.html"));
    }

    @Test
    public void promptGeolocationAndFullScreenVideo() {
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        final List<Object> answers = new ArrayList<>();
        // The result records whatever is passed on confirm, so an empty list shows the prompt was
        // never answered.
        JsPromptResult prompt = new JsPromptResult(result -> answers.add(result));
        // left to the WebView's own prompt dialog, unanswered until the user answers it
        assertFalse(chrome.onJsPrompt(view, view.getUrl(), "名称", "", prompt));
        assertTrue(answers.isEmpty());

        // The callback records allow && retain, so true means the origin was both allowed and
        // remembered.
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> answers.add(allow && retain));
        assertEquals(true, answers.get(0));

        ViewGroup decor = (ViewGroup) portal.getWindow().getDecorView();
        View video = new View(portal);
        // The custom view goes into the window's decor view and the activity turns to landscape.
        // Hiding it removes the view, calls the given callback and sets the orientation back to
        // unspecified.
        chrome.onShowCustomView(video, () -> answers.add("hidden"));
        assertSame(decor, video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, portal.getRequestedOrientation());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals("hidden", answers.get(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, portal.getRequestedOrientation());
    }
}
