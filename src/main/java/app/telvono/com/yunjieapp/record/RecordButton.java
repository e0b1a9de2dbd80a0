/*
 * A press-and-hold voice button. Touching down readies and starts the recorder. Lifting stops it
 * and passes the file path, the hold time in seconds and the recorder to the listener. A cancelled
 * gesture is handled on its own. A recorder must be set before the first touch, while the listener
 * is optional.
 */
package app.telvono.com.yunjieapp.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.czt.mp3recorder.RecordStrategy;

/**
 * 按住录音、松开发送的按钮
 */
public class RecordButton extends Button {

    private RecordStrategy audioRecorder;
    private RecordListener listener;
    private long startTime;

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAudioRecord(RecordStrategy record) {
        this.audioRecorder = record;
    }

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                audioRecorder.ready();
                audioRecorder.start();
                startTime = SystemClock.uptimeMillis();
                setText("松开 发送");
                // Returning true claims the gesture, so the button receives the later UP or CANCEL
                // event.
                return true;
            case MotionEvent.ACTION_UP:
                // Measured before stop, so the wait inside stop is not counted: a hold of 2500 ms
                // gives 2.5.
                float duration = (SystemClock.uptimeMillis() - startTime) / 1000f;
                audioRecorder.stop();
                setText("按住 说话");
                if (listener != null) {
                    listener.recordEnd(audioRecorder.getFilePath(), duration, audioRecorder);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // 取消：停止并删除文件，不回调
                audioRecorder.stop();
                audioRecorder.deleteOldFile();
                setText("按住 说话");
                return true;
        }
        // Other actions, such as moves, fall through to the normal button handling.
        return super.onTouchEvent(event);
    }

    public interface RecordListener {
        void recordEnd(String filePath, float duration, RecordStrategy record);
    }
}
