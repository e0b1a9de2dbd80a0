/*
 * Shows a full-screen popup holding a RecordButton that records MP3 audio, plus a cancel button.
 * The constructor asks for microphone and storage access without waiting for the answer, then
 * wires the RecordButton to a new MP3Recorder. When a recording ends, its path, duration and
 * recorder go to the SelButtonListener and the popup closes, while cancel only closes it.
 */
package app.telvono.com.yunjieapp.pop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.telvono.com.yunjieapp.R;
import app.telvono.com.yunjieapp.record.RecordButton;

import com.czt.mp3recorder.MP3Recorder;
import com.czt.mp3recorder.RecordStrategy;
import com.yanzhenjie.permission.AndPermission;

@SuppressLint("ViewConstructor")
public class RecordPopupWindows extends PopupWindow {

    // 0 打开相机   1关闭输入法 8选择图片
    public final static int TAKE_PICTURE = 0;
    public final static int CLOSE_INPUT = 1;
    public static final int SELE_PICTURE = 8;
    // 显示相机获取到的图片
    public final static int SHOW_CAMERA_RESULT = 2;

    public final static int SHOW_ALL_PICTURE = 20;
    public final static int SHOW_PICTURE_RESULT = 21;

    // 打开相机
    public final static int SHOW_CAMERA = 1;
    private Context context;
    private View rootView;
    private SelButtonListener btlistener;
    private View parent;

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    public RecordPopupWindows(Context context, View parent) {
        super(context);
        // No callback is attached, so construction carries on at once, whatever the user later
        // answers.
        AndPermission.with(context).permission(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE).start();
        this.context = context;
        this.parent = parent;
        rootView = View.inflate(context, R.layout.record_popubwindows, null);
        rootView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
        LinearLayout ll_popup = rootView
                .findViewById(R.id.ll_popup);
        // Both animations start at construction, not when show is called.
        ll_popup.startAnimation(AnimationUtils.loadAnimation(context,
                R.anim.push_bottom_in_2));

        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.MATCH_PARENT);
        // Older PopupWindow versions close on outside touch or the back key only when a background
        // drawable is set.
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setContentView(rootView);
        RecordButton bt_record = rootView
                .findViewById(R.id.item_popupwindows_record);
        Button bt_cancel = rootView
                .findViewById(R.id.item_popupwindows_cancel);
        // Each popup gets a fresh MP3Recorder, which the RecordButton drives.
        bt_record.setAudioRecord(new MP3Recorder());
        bt_record.setRecordListener(new RecordButton.RecordListener() {
            @Override
            public void recordEnd(String filePath, float duration, RecordStrategy record) {
                // Without a listener the recording result is dropped, and the popup still closes.
                if (RecordPopupWindows.this.btlistener != null) {
                    RecordPopupWindows.this.btlistener.recordEnd(filePath, duration,record);
                }
                dismiss();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This closes with no callback, so a cancel looks the same to the listener as an
                // outside touch: neither is reported.
                dismiss();
            }
        });
    }

    /**
     * 显示popUpWindow
     */
    public void show() {
        // The popup is anchored to the bottom of the parent's window, and at full-screen size it
        // covers that window.
        this.showAtLocation(this.parent, Gravity.BOTTOM, 0, 0);
        this.update();
    }

    @Override
    public void dismiss() {
        // This adds nothing to PopupWindow, and unlike the image popup it reports no cancel.
        super.dismiss();
    }

    public void setBtlistener(SelButtonListener btlistener) {
        this.btlistener = btlistener;
    }

    /**
     * There is one callback, for a finished recording, and none for cancelling.
     */
    public interface SelButtonListener {
        void recordEnd(String filePath, float duration, RecordStrategy strategy);
    }

}
