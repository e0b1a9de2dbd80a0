/*
 * Shared helpers for the Robolectric tests. startServer runs OaServer on a free loopback port, and
 * portal signs in against it and builds a PortalActivity. call invokes the page bridge by
 * reflection, and await pumps the main looper while background work finishes. portal needs the
 * server that startServer returned, because it stores that server's address and logs in before the
 * activity is created.
 */
package app.telvono.com.yunjieapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import app.telvono.com.yunjieapp.utils.ActionUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import oaserver.OaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the stand-in server, a signed-in portal, its bridge, and waiting. */
public final class TestSupport {
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";

    /** Starts the stand-in OA server on a free port; its files are in folder. */
    public static HttpServer startServer(File folder) throws Exception {
        // Port 0 lets the system pick a free port, and address reads the chosen port back from the
        // server.
        return OaServer.start(0, USER, PASSWORD, folder);
    }

    public static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Signs in against the server as LoginActivity does, then opens the portal. */
    public static PortalActivity portal(HttpServer server) {
        // External storage reports itself as mounted to everything that runs afterwards, including
        // the recordings that VoiceTest writes under the external directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots in a static map, across tests and their storage folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // setup() runs onCreate at once, so the URL in justep_ynoa and the cookie in
        // LoginActivity.cookieval must be stored before buildActivity is called.
        RuntimeEnvironment.getApplication().getSharedPreferences("justep_ynoa", 0).edit()
                .putString("url", address(server)).commit();
        LoginActivity.cookieval = ActionUtils.login(address(server), USER, PASSWORD);
        return Robolectric.buildActivity(PortalActivity.class).setup().get();
    }

    public static WebView webView(PortalActivity portal) {
        return (WebView) portal.findViewById(R.id.webViewMain);
    }

    /** Calls a method of the object that the portal lends to its pages as "justepYnApp". */
    public static Object call(PortalActivity portal, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView(portal)).getJavascriptInterface("justepYnApp");
        for (Method method : bridge.getClass().getMethods()) {
            // The first public method whose name and argument count match is the one invoked;
            // argument types are not compared, so overloads with the same count are not told
            // apart.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // getMethods lists only public methods, but the bridge class may itself be
                // non-public, so access is opened before the call.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // This is a wall-clock deadline 10000 ms ahead; the condition is checked before any wait,
        // so one that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idle() runs tasks posted to the main looper, such as results handed back by worker
            // threads; the 20 ms sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
