/*
 * Covers picture and video handling in PortalActivity: images from the page bridge opened in
 * ImagePagerActivity, the file input popup with its camera permission path, and full-screen video
 * with the back key. The server serves files from the temporary folder root, so a picture written
 * there can be fetched by the pager. choose drives one file input from the page through the popup,
 * then answers the activity it started. The file chooser callbacks append what they receive to
 * got, so one test can check a whole run of choices in order. ShadowFileChooserParams supplies
 * parseResult so the newer callback receives a Uri array.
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
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.telvono.com.yunjieapp.img.ImagePagerActivity;

import com.sun.net.httpserver.HttpServer;
import com.yanzhenjie.permission.PermissionActivity;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private PortalActivity portal;
    /**
     * Collects every value the file chooser callbacks deliver, each followed by a space; a
     * cancelled choice shows as "null".
     */
    private final StringBuilder got = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(tmp.getRoot());
        portal = TestSupport.portal(server);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void browserImageOpensPager() throws Exception {
        // A 3×2 PNG in the server folder gives the pager a real image to fetch and decode.
        try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "x.png"))) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String path = "/DocServer/repository/file/view/1/last/x.png";
        // The bridge gets a comma-separated list and the index 1. The relative path is prefixed
        // with the server address, while "a.jpg" is passed on as it is.
        call(portal, "browserImage", "a.jpg," + path, 1);

        Intent intent = shadowOf(portal).getNextStartedActivity();
        assertEquals(Arrays.asList("a.jpg", TestSupport.address(server) + path),
                intent.getStringArrayListExtra("image_urls"));
        Activity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        // Index 1 of two pictures shows as "2/2", since the indicator counts from one.
        assertEquals("2/2", ((TextView) pager.findViewById(R.id.indicator)).getText().toString());
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
        assertEquals(1, viewPager.getCurrentItem());
        ImageView current = (ImageView) viewPager.getChildAt(0); // a ViewPager adds the current page first
        TestSupport.await(() -> current.getDrawable() != null);
    }

    /** The WebView provider's part, missing in Robolectric. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Any result other than RESULT_OK, or one without data, gives null, which the
            // callbacks record as "null".
            return resultCode != Activity.RESULT_OK || data == null ? null : new Uri[]{data.getData()};
        }
    }

    /** Page file input (old or new API), popup button (0: dismiss), result data of the intent started. */
    private Intent choose(boolean old, int button, String data) throws Exception {
        WebChromeClient client = shadowOf(webView(portal)).getWebChromeClient();
        // WebChromeClient has no public openFileChooser, so the old API is found by reflection on
        // the portal's own client class.
        if (old) {
            ValueCallback<Uri> callback = uri -> got.append(uri).append(' ');
            client.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                    .invoke(client, callback, "image/*", "");
        } else {
            client.onShowFileChooser(webView(portal), uris -> got.append(Arrays.toString(uris)).append(' '),
                    new WebChromeClient.FileChooserParams() {
                        public int getMode() { return MODE_OPEN; }
                        public String[] getAcceptTypes() { return new String[0]; }
                        public boolean isCaptureEnabled() { return false; }
                        public CharSequence getTitle() { return null; }
                        public String getFilenameHint() { return null; }
                        public Intent createIntent() { return null; }
                    });
        }
        // Both APIs open the same popup window, which is looked up through the application.
        PopupWindow win = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(win.isShowing());
        if (button == 0) {
            win.dismiss();
        } else {
            win.getContentView().findViewById(button).performClick();
        }
        assertFalse(win.isShowing());
        // Cancel and dismiss start nothing, so started is null and nothing is answered.
        IntentForResult started = shadowOf(portal).getNextStartedActivityForResult();
        if (started != null) {
            // Answers RESULT_OK with an intent holding the given Uri, or with no intent when data
            // is null, as a camera returns.
            shadowOf(portal).receiveResult(started.intent, Activity.RESULT_OK,
                    data == null ? null : new Intent().setData(Uri.parse(data)));
        }
        return started == null ? null : started.intent;
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileInputPopup() throws Exception {
        // camera before its permissions are answered: granted starts it, refused cancels
        String[] rights = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        // The first round grants both rights and the second refuses them, so got gains one image
        // Uri and then null.
        for (int answer : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            Intent ask = choose(false, R.id.item_popupwindows_camera, null);
            // The first PermissionActivity only starts another one for a result; that second one
            // receives the permission answer.
            Robolectric.buildActivity(PermissionActivity.class, ask).setup(); // looks for a rationale, then asks
            ask = shadowOf(portal).getNextStartedActivityForResult().intent;
            Robolectric.buildActivity(PermissionActivity.class, ask).setup().get()
                    .onRequestPermissionsResult(0, rights, new int[] {answer, answer});
            // Drains every intent started for a result and answers only the camera one, so the
            // next round starts with an empty queue.
            for (IntentForResult next; (next = shadowOf(portal).getNextStartedActivityForResult()) != null; ) {
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) {
                    shadowOf(portal).receiveResult(next.intent, Activity.RESULT_OK, null);
                }
            }
        }
        assertTrue(got.toString(), got.toString().matches(
                "\\[content://app\\.telvono\\.com\\.yunjieapp\\.fileprovider/TelvoNoApp/image/\\d+\\.jpg\\] null "));
        // Clears got for the checks made with the rights already granted.
        got.setLength(0);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent photo = choose(false, R.id.item_popupwindows_Photo, "content://media/1");
        // Photo starts a chooser whose wrapped intent accepts any type.
        assertEquals("*/*", ((Intent) photo.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent camera = choose(false, R.id.item_popupwindows_camera, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString(), output.toString().matches(
                "content://app\\.telvono\\.com\\.yunjieapp\\.fileprovider/TelvoNoApp/image/\\d+\\.jpg"));
        // The folder for the camera's picture exists before the picture is taken.
        assertTrue(new File(portal.imageTemp).getParentFile().isDirectory());
        assertNull(choose(false, R.id.item_popupwindows_cancel, null));
        assertNull(choose(false, 0, null));

        choose(true, R.id.item_popupwindows_Photo, "content://media/2");
        choose(true, R.id.item_popupwindows_cancel, null);
        // The expected text follows the calls in order: photo, camera, cancel, dismiss, then the
        // old API's photo (a bare Uri with no brackets) and cancel.
        assertEquals("[content://media/1] [" + output + "] null null content://media/2 null ", got.toString());
    }

    @Test
    public void playVideoFullScreenThenBack() throws Exception {
        // Playing first shows an AlertDialog, and its positive button starts the player in full
        // screen.
        call(portal, "playVideo", "http://127.0.0.1:1/v.mp4");
        AlertDialog notWifi = (AlertDialog) ShadowDialog.getLatestDialog(); // play anyway
        notWifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View content = portal.findViewById(android.R.id.content);
        assertEquals(JCVideoPlayer.SCREEN_WINDOW_FULLSCREEN,
                ((JCVideoPlayerStandard) content.findViewById(JCVideoPlayer.FULLSCREEN_ID)).currentScreen);

        // One second of looper time lets the switch to full screen finish before back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(350); // the player ignores back for 300 ms of wall-clock time after going full screen
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back is consumed by leaving full screen, and it opens no new dialog.
        assertTrue(portal.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(content.findViewById(JCVideoPlayer.FULLSCREEN_ID));
        assertEquals(notWifi, ShadowDialog.getLatestDialog());

        // With no full-screen player left, back falls through to the portal's own handling and
        // shows a new dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        portal.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
