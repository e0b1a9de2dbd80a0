/*
 * Checks cache sizes and clearing end to end through the portal's methods of those names, with a
 * local test server behind the portal. It writes files of known sizes into each location and
 * compares the formatted totals. It then shows that clearing empties the temp folder and the
 * internal cache, while the downloaded-files folder keeps its file.
 */
package app.telvono.com.yunjieapp;

import static app.telvono.com.yunjieapp.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the folder if needed and writes the given number of zero bytes.
     */
    private static File write(File dir, String name, int bytes) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    @Test
    public void sizesAndClearing() throws Exception {
        HttpServer server = TestSupport.startServer(tmp.newFolder());
        try {
            PortalActivity portal = TestSupport.portal(server);
            File app = new File(Environment.getExternalStorageDirectory(), "TelvoNoApp");
            // Nothing has been written yet, so the size is zero.
            assertEquals("0B", call(portal, "getDataCacheSize"));
            File kept = write(new File(app, "file"), "a.doc", 1536);
            write(new File(app, "temp/sub"), "b.doc", 512);
            // The nested 512-byte file plus this 100-byte one give "612B", which shows that
            // subfolders are counted.
            write(new File(app, "temp"), "c.doc", 100);
            write(new File(portal.getCacheDir(), "web"), "page.js", 3 * 1024 * 1024);

            assertEquals("1.50KB", call(portal, "getDataCacheSize"));
            assertEquals("612B", call(portal, "getTempCacheSize"));
            assertEquals("3.00MB", call(portal, "getSourceCacheSize"));

            assertTrue((Boolean) call(portal, "clearTempCache"));
            // Lets work posted to the main thread run before the folders are measured again.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("0B", call(portal, "getTempCacheSize"));
            assertTrue(kept.exists());

            assertTrue((Boolean) call(portal, "clearSourceCache"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, portal.getCacheDir().listFiles().length);
        } finally {
            server.stop(0);
        }
    }
}
