/*
 * Keeps one toast message on screen longer than a single toast by showing it again every 3.3
 * seconds, then cancels it after a chosen time. A handler on the main looper runs toastThread,
 * which posts itself again, while a separate thread sleeps for the given time and then calls
 * stopToast.
 */
package app.telvono.com.yunjieapp.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

/**
 * requestion use this framework to implement the toast Control
 */
@SuppressLint("ShowToast")
public class CustomToast {
    private Toast toast = null;
    private Handler handler = null;
    private String Info = "";
    private Context context;

    public CustomToast(Context context, String info) {
        this.context = context;
        Info = info;
        handler = new Handler(this.context.getMainLooper());
        toast = Toast.makeText(this.context, info, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, -100);
    }

    public void setText(String txt) {
        Info = txt;
        toast.setText(txt);
    }

    /**
     * length is in milliseconds; 10000 keeps the message up for about ten seconds.
     */
    public void showToast(final long length) {
        handler.post(toastThread);
        //short toast : 2000
        //longtoast ：3500
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(length);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                stopToast();
            }
        }.start();
    }

    public void stopToast() {
        // Removing the pending callback ends the self-posting loop before the toast is cancelled.
        handler.removeCallbacks(toastThread);
        toast.cancel();
    }

    private Runnable toastThread = new Runnable() {
        public void run() {
            toast.setText(Info);
            toast.show();
            // 3300 ms is under the long-toast duration of 3500 noted above, so the toast is shown
            // again before it fades.
            handler.postDelayed(toastThread, 3300);
        }
    };
}
