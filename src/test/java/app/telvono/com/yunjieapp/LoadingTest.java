/*
 * Drives the three loading helpers and the repeating toast inside a Robolectric activity, reading
 * their text back through the dialogs that ShadowDialog records. Each loading helper is started,
 * given text, stopped, then started again. That last step checks that a restart builds a new
 * Dialog rather than reshowing the closed one. The toast test advances the main looper by hand so
 * the timed repeats and the cancel can be counted.
 */
package app.telvono.com.yunjieapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.telvono.com.yunjieapp.utils.CustomToast;
import app.telvono.com.yunjieapp.utils.DialogFactory;
import app.telvono.com.yunjieapp.utils.LoadingUtils;
import app.telvono.com.yunjieapp.utils.LoadingViewUtils;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The dialogs and the toast that other callers use. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    /**
     * Built and set up per test instance, so each test gets its own activity to host dialogs and
     * toasts.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Looks the id up inside the dialog's own layout; a ClassCastException or NullPointerException
     * here means the id is missing or is not a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void loadingDialogShowsSpeedAndPercentThenCloses() {
        LoadingUtils loading = new LoadingUtils(activity);
        loading.startProgressDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        loading.setLoadSpeed("120KB/s");
        loading.setLoadPercent("40%");
        assertEquals("120KB/s", text(dialog, R.id.tvLoadSpeed));
        assertEquals("40%", text(dialog, R.id.tvLoadPercent));
        loading.stopProgressDialog();
        // Stopping hides the buffer row as well as dismissing, so both are checked on the dialog
        // kept from before the stop.
        assertEquals(View.GONE, dialog.findViewById(R.id.llBuffer).getVisibility());
        assertFalse(dialog.isShowing());
        loading.startProgressDialog();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void loadingViewShowsItsTextThenCloses() {
        LoadingViewUtils loading = new LoadingViewUtils(activity);
        loading.startProgressDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        loading.setLoadingText("加载中");
        assertEquals("加载中", text(dialog, R.id.tvLoadingText));
        loading.stopProgressDialog();
        assertFalse(dialog.isShowing());
        loading.startProgressDialog();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void textDialogAndRepeatedToast() throws Exception {
        Dialog dialog = DialogFactory.creatTextDialog(activity, null);
        // A null message falls back to the sending_vpn_init string.
        assertEquals(activity.getString(R.string.sending_vpn_init), text(dialog, R.id.tvLoad));
        assertEquals("上传中", text(DialogFactory.creatTextDialog(activity, "上传中"), R.id.tvLoad));

        new CustomToast(activity, "已保存").showToast(200);
        // Runs the posted show, so the first toast becomes the latest one.
        ShadowLooper.idleMainLooper();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // After 3300 ms of looper time the count is two: the first show plus one repeat.
        ShadowLooper.idleMainLooper(3300, TimeUnit.MILLISECONDS);
        assertEquals(2, ShadowToast.shownToastCount());
        // Waits until the latest toast is cancelled; the next 3300 ms then add no show, so the
        // count stays at two.
        TestSupport.await(() -> shadowOf(ShadowToast.getLatestToast()).isCancelled());
        ShadowLooper.idleMainLooper(3300, TimeUnit.MILLISECONDS);
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
