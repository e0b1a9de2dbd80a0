/*
 * Shows a full-screen popup offering three ways to get an image: take a photo, pick one, or
 * cancel. The camera choice first asks for camera and storage access through AndPermission, then
 * starts a capture activity on the host Activity with request code TAKE_PICTURE, writing to the
 * path given by setFilepath when one is set. Picking and cancelling go to the SelButtonListener,
 * and the iscancel flag lets dismiss report a cancel only when no button was pressed.
 */
package app.telvono.com.yunjieapp.pop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.telvono.com.yunjieapp.R;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.io.File;
import java.util.List;

@SuppressLint("ViewConstructor")
public class ImagePopupWindows extends PopupWindow {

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
    /**
     * Stays true only while no button has been pressed, and dismiss reads it.
     */
    private boolean iscancel = true;
    /**
     * If this is null, no EXTRA_OUTPUT is added and the camera app decides what it returns.
     */
    private String filepath;

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    public ImagePopupWindows(Context context, View parent) {
        super(context);
        // The context is cast to Activity when the camera is launched, so it must be an Activity
        // and not an application context.
        this.context = context;
        this.parent = parent;
        rootView = View.inflate(context, R.layout.item_popubwindows, null);
        rootView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
        LinearLayout ll_popup = rootView
                .findViewById(R.id.ll_popup);
        // The whole view fades in while the button panel slides up from the bottom, and both
        // animations start at construction, not when show is called.
        ll_popup.startAnimation(AnimationUtils.loadAnimation(context,
                R.anim.push_bottom_in_2));

        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.MATCH_PARENT);
        // Filling the screen puts the backdrop under every tap outside the panel; the background
        // drawable is set because older PopupWindow versions close on outside touch or the back
        // key only when one is present.
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setContentView(rootView);
        Button bt_camera = rootView
                .findViewById(R.id.item_popupwindows_camera);
        Button bt_cancel = rootView
                .findViewById(R.id.item_popupwindows_cancel);
        Button bt_photo = rootView
                .findViewById(R.id.item_popupwindows_Photo);
        bt_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndPermission
                        .with(ImagePopupWindows.this.context)
                        .permission(Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                                Intent openCameraIntent = new Intent();
                                // 优先使用系统的Camera
                                PackageManager packageManager = ImagePopupWindows.this.context.getPackageManager();
                                // The stock camera app is used when it has a launch intent;
                                // otherwise the system picks any app that handles
                                // ACTION_IMAGE_CAPTURE.
                                Intent mIntent = packageManager.getLaunchIntentForPackage(
                                        "com.android.camera");
                                if (mIntent != null)
                                    openCameraIntent.setPackage("com.android.camera");
                                openCameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

                                // 设置拍照的目标输出文件
                                if (filepath != null) {
                                    // Below Android 7.0 a plain file URI is passed; from 7.0 on,
                                    // sharing a file URI with another app throws
                                    // FileUriExposedException, so a FileProvider URI is used, with
                                    // the package name plus .fileprovider as authority, which the
                                    // manifest must declare.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
                                                .fromFile(new File(filepath)));
                                    } else {
                                        // 如果在Android7.0以上,使用FileProvider获取Uri
                                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                                ImagePopupWindows.this.context, ImagePopupWindows.this.context.getPackageName()
                                                        + ".fileprovider", new File(filepath)));
                                    }
                                }
                                ((Activity) ImagePopupWindows.this.context).startActivityForResult(openCameraIntent,
                                        TAKE_PICTURE);
                                // The captured picture comes back through the Activity's
                                // onActivityResult with request code TAKE_PICTURE, and this class
                                // never sees it.
                                ImagePopupWindows.this.iscancel = false;
                            }

                            @Override
                            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                                // A refused permission is reported as a cancel, since no picture
                                // will be taken.
                                if (ImagePopupWindows.this.btlistener != null) {
                                    ImagePopupWindows.this.btlistener.onCanceled();
                                }
                            }
                        })
                        .start();
                // This runs right after the permission request starts, without waiting for its
                // result, so the choice counts as made here; a refusal reports onCanceled above.
                ImagePopupWindows.this.iscancel = false;
                dismiss();

            }
        });
        bt_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only notifies the listener; opening a gallery or picker is the listener's
                // job.
                if (ImagePopupWindows.this.btlistener != null) {
                    ImagePopupWindows.this.btlistener.onSelected();
                }
                ImagePopupWindows.this.iscancel = false;
                dismiss();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ImagePopupWindows.this.btlistener != null) {
                    ImagePopupWindows.this.btlistener.onCanceled();
                }
                // Already reported above, so dismiss must not report it again.
                ImagePopupWindows.this.iscancel = false;
                dismiss();
            }
        });
    }

    /**
     * 显示popUpWindow
     */
    public void show() {
        // The popup is anchored to the bottom of the parent's window, and since it is full-screen,
        // offsets 0,0 make it cover that window.
        this.showAtLocation(this.parent, Gravity.BOTTOM, 0, 0);
        this.update();
    }

    @Override
    public void dismiss() {
        // iscancel starts true, so closing by outside touch or the back key reports onCanceled.
        // The photo, camera and cancel buttons clear it first.
        if (iscancel) {
            if (ImagePopupWindows.this.btlistener != null) {
                ImagePopupWindows.this.btlistener.onCanceled();
            }
        }
        super.dismiss();
    }

    public void setBtlistener(SelButtonListener btlistener) {
        this.btlistener = btlistener;
    }

    /**
     * The camera path reports no success through these callbacks, only a cancel when permission is
     * refused.
     */
    public interface SelButtonListener {
        void onCanceled();

        void onSelected();
    }

    /**
     * This is read when the camera permission is granted, so it must be set before the user taps
     * the camera button.
     */
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }
}
