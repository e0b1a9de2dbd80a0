/*
 * Signs in through LoginActivity against a local HttpServer and follows the result into
 * PortalActivity, its WebView cookie and the saved form values. Each test gets a new server on a
 * temporary folder, and stop shuts it down, so tests never share server state. signIn fills the
 * three form fields and clicks the button. The tests then check either the finishing activity and
 * the next started intent, or the toast and dialog left behind when sign-in fails. A last test
 * calls ActionUtils.excutePost directly, resetting its static state first, to trace its own
 * sign-in and its logout after sixty calls.
 */
package app.telvono.com.yunjieapp;

import static app.telvono.com.yunjieapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import app.telvono.com.yunjieapp.utils.ActionUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;

import oaserver.OaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Replaced in userNameWithAmpersandSignsIn by a server made for another user; stop always
     * stops whichever one is current.
     */
    private HttpServer server;
    private String address;

    @Before
    public void start() throws Exception {
        server = startServer(tmp.newFolder());
        address = address(server);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Returns the activity right after the click, so results that come later must be waited for by
     * the caller.
     */
    private LoginActivity signIn(String url, String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUrl)).setText(url);
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void goodUserReachesLivePortal() throws Exception {
        final LoginActivity login = signIn(address, USER, PASSWORD);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While sign-in is under way, the dialog shows the sending_vpn_init text.
        assertEquals(login.getString(R.string.sending_vpn_init), ((TextView) dialog.findViewById(R.id.tvLoad)).getText().toString());
        // The activity finishes on success, so waiting for isFinishing marks the end of the
        // sign-in before the dialog and the intent are checked.
        await(() -> login.isFinishing());
        assertFalse(dialog.isShowing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PortalActivity.class.getName(), next.getComponent().getClassName());
        // The cookie value LoginActivity keeps is the same session id that ActionUtils holds.
        assertEquals(ActionUtils.sessionid, LoginActivity.cookieval);

        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, next).setup().get();
        String page = shadowOf(webView(portal)).getLastLoadedUrl();
        // The url ends in a time query parameter, so only the prefix is compared.
        assertTrue(page, page.startsWith(address + "/JBIZ/mobileUI/portal/index.html?time="));
        String cookie = CookieManager.getInstance().getCookie(page);
        assertTrue(cookie, cookie.contains(LoginActivity.cookieval));
        // Fetches the page outside the WebView with the same cookie, showing the server accepts
        // that session.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        assertTrue(ActionUtils.readData(connection.getInputStream(), "UTF-8").contains("Signed in as alice"));

        // the address and the user name come back on the next start
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(address, ((EditText) again.findViewById(R.id.etUrl)).getText().toString());
        assertEquals(USER, ((EditText) again.findViewById(R.id.etUsername)).getText().toString());
    }

    @Test
    public void fullWidthAddressSignsIn() throws Exception {
        StringBuilder wide = new StringBuilder();
        for (char c : address.toCharArray()) {
            // Adding 0xFEE0 moves each printable ASCII character to its full-width form, so ':'
            // (0x3A) becomes 0xFF1A; the check below shows the stored url is the plain ASCII
            // address again.
            wide.append((char) (c + 0xFEE0));
        }
        final LoginActivity login = signIn(wide.toString(), USER, PASSWORD);
        await(() -> login.isFinishing());
        // The address saved in the "justep_ynoa" preferences is what the next start reads back
        // into the form.
        assertEquals(address, login.getSharedPreferences("justep_ynoa", 0).getString("url", null));
    }

    @Test
    public void userNameWithAmpersandSignsIn() throws Exception {
        server.stop(0);
        // The user name contains an ampersand; reaching isFinishing shows the server matched the
        // full name.
        server = OaServer.start(0, "li&wang", PASSWORD, tmp.newFolder());
        final LoginActivity login = signIn(address(server), "li&wang", PASSWORD);
        await(() -> login.isFinishing());
    }

    @Test
    public void failuresStayOnTheForm() throws Exception {
        final LoginActivity wrong = signIn(address, USER, "wrong");
        // A failed sign-in ends in a toast, so the test waits for one before checking that the
        // form stays open.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(wrong.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(wrong.isFinishing());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // Each pair is {url, user}. A blank user name and an empty address both count as empty:
        // each raises the login_empty toast and never opens a dialog.
        for (String[] form : new String[][] {{address, " "}, {"", USER}}) {
            // Clears the recorded dialogs and toasts so the checks see only this attempt.
            ShadowDialog.reset();
            ShadowToast.reset();
            LoginActivity empty = signIn(form[0], form[1], PASSWORD);
            assertEquals(empty.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void excutePostSignsInByItselfAndLogsOutAfter60Calls() {
        // sessionid and count are static, so both are cleared to make the call count start from
        // zero whatever earlier tests did.
        ActionUtils.sessionid = null;
        ReflectionHelpers.setStaticField(ActionUtils.class, "count", 0);
        String portal = address + "/JBIZ/mobileUI/portal/index.html";
        // a failed sign-in is tried again on the next call
        assertEquals("", ActionUtils.excutePost(address, USER, "wrong", portal));
        // With no session, the call signs in first and then returns the portal page.
        String page = ActionUtils.excutePost(address, USER, PASSWORD, portal);
        assertTrue(page, page.contains("Signed in as alice"));
        // the 61st call logs the session out on the server
        String session = ActionUtils.sessionid;
        // The wrong and right calls above plus these 59 (i from 2 to 60) make 61 calls, after
        // which the session id is dropped.
        for (int i = 2; i < 61; i++) {
            ActionUtils.excutePost(address, USER, PASSWORD, portal);
        }
        assertNull(ActionUtils.sessionid);
        // Restoring the old id shows the server no longer accepts it: the call returns an empty
        // string instead of signing in again.
        ActionUtils.sessionid = session;
        assertEquals("", ActionUtils.excutePost(address, USER, PASSWORD, portal));
    }
}
