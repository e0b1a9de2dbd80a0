/*
 * Drives the portal's scanCode bridge call through the scanner activity under Robolectric and
 * checks what the page receives. The scan helper builds the capture activity from the intent the
 * portal launched and feeds it synthetic camera frames. It then returns the capture's result to
 * the portal through receiveResult, so the portal's own result handling runs as it would after a
 * real launch. The test scans once with a blank frame before a real code, then cancels a second
 * scan and checks that no new script reaches the page and that SCANBARCODE_BACK is null
 * afterwards.
 */
package app.telvono.com.yunjieapp;

import static app.telvono.com.yunjieapp.TestSupport.call;
import static app.telvono.com.yunjieapp.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** scanCode(callback); CaptureActivity gets frames with QR codes of texts (null: none), or back if none. */
    private static void scan(PortalActivity portal, String callback, String... texts) throws Exception {
        call(portal, "scanCode", callback);
        // Robolectric does not start the capture activity itself, so the test takes the intent
        // that the portal asked to launch for a result.
        IntentForResult started = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getSerializableExtra("zxingConfig") instanceof ZxingConfig);
        // setup() runs create, start and resume, so onResume has already opened the shadow camera
        // and armed the one-shot callback before any frame is fed.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        // The camera field is private, so it is read by reflection to reach its ShadowCamera,
        // which pushes frames into the preview callback.
        ShadowCamera camera = Shadow.extract(ReflectionHelpers.getField(capture, "camera"));
        for (String text : texts) {
            // Every frame before a successful decode must leave the capture running; a null text
            // gives an all-white frame that decodes to nothing, so the callback is re-armed for
            // the next one.
            assertFalse(capture.isFinishing());
            BitMatrix qr = text == null ? new BitMatrix(640, 480)
                    : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
            // NV21 holds width×height luma bytes followed by half as many chroma bytes: 640×480 =
            // 307200, plus 153600, gives 460800.
            byte[] nv21 = new byte[640 * 480 * 3 / 2];
            for (int i = 0; i < 640 * 480; i++) {
                // Pixel i is at column i % 640 and row i / 640; a set module becomes black (0) and
                // any other becomes white (255). Only this luma plane is decoded, and the chroma
                // bytes stay 0.
                nv21[i] = (byte) (qr.get(i % 640, i / 640) ? 0 : 255);
            }
            camera.invokePreviewCallback(nv21);
        }
        // With no texts no frame decodes, so Back is the only way this scan ends, and it gives
        // RESULT_CANCELED.
        if (texts.length == 0) {
            capture.onBackPressed();
        }
        assertTrue(capture.isFinishing());
        int code = shadowOf(capture).getResultCode();
        assertEquals(texts.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, code);
        shadowOf(portal).receiveResult(started.intent, code, shadowOf(capture).getResultIntent());
    }

    @Test
    public void scannedTextReachesPageAndCancelForgets() throws Exception {
        HttpServer server = TestSupport.startServer(tmp.newFolder());
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
            PortalActivity portal = TestSupport.portal(server);
            // The quotes and the backslash check that the text is escaped before it is placed in
            // JavaScript; the expected call escapes it with JSONObject.quote.
            String text = "No. \"7\" \\ ok";
            scan(portal, "cb", null, text);
            String js = "cb(" + JSONObject.quote(text) + ");";
            assertEquals(js, shadowOf(webView(portal)).getLastEvaluatedJavascript());

            scan(portal, "cb2");
            // A cancel evaluates nothing, so the last script is still the first scan's callback
            // and cb2 is never called.
            assertEquals(js, shadowOf(webView(portal)).getLastEvaluatedJavascript());
            assertNull(portal.SCANBARCODE_BACK);
        } finally {
            server.stop(0);
        }
    }
}
