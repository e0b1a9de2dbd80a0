/*
 * Tests the voice-message flow. gotoRecordCall opens a popup, and holding its record button
 * captures audio from a fake microphone into an MP3 under external storage; releasing the button
 * uploads the file and reports its link to the page. The Before hook grants RECORD_AUDIO and
 * installs a source that always returns a steady tone, so every recording has data. record returns
 * the MP3 once it is non-empty. The tests then wait for the file to disappear before they check
 * the evaluated script, the toasts and the stored upload.
 */
package app.telvono.com.yunjieapp;

import static app.telvono.com.yunjieapp.TestSupport.address;
import static app.telvono.com.yunjieapp.TestSupport.await;
import static app.telvono.com.yunjieapp.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.PopupWindow;

import app.telvono.com.yunjieapp.utils.ActionUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * This is static so that record can hand the latest popup to the tests; each record call
     * replaces it.
     */
    private static PopupWindow popup;

    @Before
    public void microphone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter lasts across reads, so the sine continues without a jump from one
            // buffer to the next.
            long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    // A 440 Hz tone at 16000 samples per second with amplitude 8000: sample 10 is
                    // (short)(8000·sin(2π·440·10/16000)) = (short)(8000·0.9877) = 7901.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000));
                }
                // Every read is filled in full, so the recorder never sees a short read or an
                // error code.
                return size;
            }
        });
    }

    /** gotoRecordCall(cb), holds the popup's record button until MP3 is written, ends the touch. */
    private static File record(PortalActivity portal, String cb, int end) throws Exception {
        call(portal, "gotoRecordCall", cb);
        // Runs the work posted to the main thread so the popup is showing before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Button button = (Button) popup.getContentView().findViewById(R.id.item_popupwindows_record);
        // ACTION_DOWN starts recording, and the changed button label confirms that the press was
        // handled.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("松开 发送", button.getText().toString());
        File dir = new File(Environment.getExternalStorageDirectory(), "TelvoNoApp/temp");
        // Waits until exactly one non-empty file is in TelvoNoApp/temp, so audio has been written
        // before the touch ends; listFiles is null until the folder exists.
        await(() -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);
        File mp3 = dir.listFiles()[0];
        // end is ACTION_UP to send the recording or ACTION_CANCEL to discard it.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, end, 0, 0, 0));
        return mp3;
    }

    private static String js(PortalActivity portal) {
        return shadowOf(TestSupport.webView(portal)).getLastEvaluatedJavascript();
    }

    @Test
    public void recordsAndSends() throws Exception {
        File stored = tmp.newFolder();
        HttpServer server = TestSupport.startServer(stored);
        try {
            PortalActivity portal = TestSupport.portal(server);
            File mp3 = record(portal, "cb", MotionEvent.ACTION_UP);
            await(() -> !mp3.exists());
            assertFalse(popup.isShowing());
            // The link must be the server address followed by the DocServer path that the upload
            // returned, inside cb('audio[...]').
            assertTrue(js(portal), js(portal).startsWith("cb('audio[" + address(server) + "/DocServer/"));
            assertTrue(js(portal), js(portal).endsWith("/" + mp3.getName() + "]');"));
            // The server stores the upload under the client's file name, so the same bytes can be
            // read back from its folder.
            byte[] data = Files.readAllBytes(new File(stored, mp3.getName()).toPath());
            // MPEG-2 layer III, 32 kbps at 16 kHz: a frame header every 144 bytes
            for (int at = 0; at < data.length; at += 144) {
                // At 32 kbps and 16 kHz, an MPEG-2 layer III frame is 72 × 32000 / 16000 = 144
                // bytes. Each frame start must therefore carry the 11 sync bits: 0xFF, then the
                // top three bits of the next byte.
                assertEquals(0xFF, data[at] & 0xFF);
                assertEquals(0xE0, data[at + 1] & 0xE0);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fallbackRefusedUnreachableAndCancel() throws Exception {
        HttpServer server = TestSupport.startServer(tmp.newFolder());
        try {
            PortalActivity portal = TestSupport.portal(server);
            // An empty callback name makes the portal report through
            // layui.mobile.layim.sendMessages instead.
            File mp3 = record(portal, "", MotionEvent.ACTION_UP);
            await(() -> !mp3.exists());
            String sent = js(portal);
            assertTrue(sent, sent.startsWith("layui.mobile.layim.sendMessages('audio[" + address(server)));

            // OaServer answers an unknown session with code 1, so the page must get no new script
            // and no toast may appear.
            ActionUtils.sessionid = "JSESSIONID=bogus";
            File refused = record(portal, "cb", MotionEvent.ACTION_UP);
            await(() -> !refused.exists());
            assertEquals(sent, js(portal));
            assertEquals(0, ShadowToast.shownToastCount());

            int port;
            // Binding port 0 and then closing the socket gives a port that is most likely unused,
            // so the next upload fails to connect.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Only the stored URL changes; the failed connection must raise the send-failed toast
            // and must leave the page's last script unchanged.
            portal.getSharedPreferences("justep_ynoa", 0).edit()
                    .putString("url", "http://127.0.0.1:" + port).commit();
            File failed = record(portal, "cb", MotionEvent.ACTION_UP);
            await(() -> !failed.exists());
            assertEquals("发送失败!", ShadowToast.getTextOfLatestToast());
            assertEquals(sent, js(portal));

            File cancelled = record(portal, "cb", MotionEvent.ACTION_CANCEL);
            // ACTION_CANCEL discards the recording at once, with no waiting, and the popup stays
            // showing.
            assertFalse(cancelled.exists());
            assertTrue(popup.isShowing());
        } finally {
            server.stop(0);
        }
    }
}
