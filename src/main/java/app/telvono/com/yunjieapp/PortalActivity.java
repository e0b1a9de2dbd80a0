/*
 * Runs the portal web app inside a WebView and bridges it to native features. onCreate must run
 * initView first, so the clients and the "justepYnApp" JavaScript bridge are attached before the
 * first page loads; only then does it build the portal URL from the stored server address and load
 * it with the login cookie. Bridge methods run on the WebView's JavaScript thread, so any UI work
 * is posted to the UI thread. File choosing, camera capture and barcode scanning leave a pending
 * callback in a field. onActivityResult later consumes that callback and always clears it.
 */
package app.telvono.com.yunjieapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.telvono.com.yunjieapp.dialog.AlertDialog;
import app.telvono.com.yunjieapp.dialog.ConfirmDialog;
import app.telvono.com.yunjieapp.img.ImagePagerActivity;
import app.telvono.com.yunjieapp.pop.ImagePopupWindows;
import app.telvono.com.yunjieapp.pop.RecordPopupWindows;
import app.telvono.com.yunjieapp.utils.Attachment;
import app.telvono.com.yunjieapp.utils.DialogFactory;
import app.telvono.com.yunjieapp.utils.FileCacheUtil;
import app.telvono.com.yunjieapp.utils.FormFile;
import app.telvono.com.yunjieapp.utils.HttpUtils;
import app.telvono.com.yunjieapp.utils.SocketHttpRequester;
import app.telvono.com.yunjieapp.utils.Utils;
import app.telvono.com.yunjieapp.view.WebviewUtils;

import com.czt.mp3recorder.RecordStrategy;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class PortalActivity extends AppCompatActivity {

    private WebView MainView;
    private SharedPreferences sharedPreferences;
    private final String F_URL = "url";
    private String sharedSetting = "justep_ynoa";
    /**
     * Left empty when no server address is stored, and onCreate then loads nothing and starts no
     * service.
     */
    private String loginURL = "";
    /**
     * Stays empty until getLoginURL finds a stored address; changeUserLgoin loads whatever value
     * it holds.
     */
    private String logoutURL = "";
    /**
     * One helper shared by every attachment path, so its file type is set to TEMP or FILE
     * immediately before each openAttachment call.
     */
    private Attachment attachment;
    /**
     * Progress dialog that is opened when a page starts loading and closed when progress reaches
     * 100; at most one exists at a time.
     */
    private Dialog mDialog = null;
    /**
     * Pending chooser callbacks: the single-Uri form for the legacy openFileChooser hooks and the
     * array form for onShowFileChooser. Each is nulled once a value has been delivered to it.
     */
    ValueCallback<Uri> valueCallback;
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Path for a camera photo, created anew for each chooser request and read back when the
     * TAKE_PICTURE result arrives.
     */
    String imageTemp;
    int REQUEST_FILE = 101;
    /**
     * Name of the page function that receives the scan result; it is set by scanCode and cleared
     * after any result or cancellation.
     */
    String SCANBARCODE_BACK;
    int REQUEST_CODE_SCAN = 111;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getLoginURL also initialises sharedPreferences, which later bridge calls read, so it has
        // to run before the page can call them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portal);

        initView();
        loginURL = getLoginURL();
        if (!loginURL.equals("")) {

            // The cookie comes from a static field on LoginActivity. It is applied only when
            // non-null, and it is synced before loadUrl so the first request carries it.
            String cookieval = LoginActivity.cookieval;
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieval != null) {
                cookieManager.setAcceptCookie(true);
                cookieManager.setCookie(loginURL, cookieval);
                CookieSyncManager.getInstance().sync();
            }
            MainView.loadUrl(loginURL);
            // The service is started by action name, with the package set explicitly so the intent
            // resolves only inside this app.
            Intent intent = new Intent();
            intent.setAction("com.yunjieapp.action.MY_SERVICE");
            intent.setPackage("app.telvono.com.yunjieapp");
            startService(intent);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void initView() {
        // Builds the WebView wiring in a fixed order: the navigation and chrome clients first,
        // then the bridge object, then the download listener.
        attachment = new Attachment();
        MainView = findViewById(R.id.webViewMain);

        MainView.setWebViewClient(new webViewClient());
        MainView.setWebChromeClient(new webChromeClient());
        // Every @JavascriptInterface method below is called from the WebView's own thread, not the
        // UI thread; that is why dialogs, toasts and popups are reached through runOnUiThread.
        MainView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void closeApp() {
                exitApp();
            }

            @JavascriptInterface
            public void reloadUser() {
                changeUserLgoin();
            }

            @JavascriptInterface
            public void reloadLoginPage(String msg) {
                // A null or empty message skips the toast, but the page still switches to the
                // login screen.
                if (msg != null && !msg.equals("")) {
                    showErrorTip(msg);
                }
                goLoginActivty();
            }

            @JavascriptInterface
            public String getAndroidVersion() {
                return android.os.Build.VERSION.RELEASE;
            }

            @JavascriptInterface
            public void browseDocByView(String title, String url) {
                // An empty URL shows a tip instead of opening the viewer.
                if (!url.equals("")) {
                    goAttacActivty(title, url);
                } else {
                    showErrorTip("查看文件地址不存在!");
                }
            }

            @JavascriptInterface
            @SuppressLint("NewApi")
            public void browseDoc(String url) {
                if (url.isEmpty()) {
                    url = "";
                }
                if (!url.equals("")) {
                    // The TEMP type is set before opening so the shared helper handles this file
                    // as a temporary document.
                    attachment.setFileSdomType(Attachment.TEMP);
                    attachment.openAttachment(url, PortalActivity.this);
                }
            }

            @JavascriptInterface
            public void editDoc(String fileid, String dbkey, String tablename, String relation, String rowid) {
                // The five identifiers go up as form fields next to the uploaded file.
                Map<String, String> params = new HashMap<>();
                params.put("fileid", fileid);
                params.put("dbkey", dbkey);
                params.put("tablename", tablename);
                params.put("relation", relation);
                params.put("rowid", rowid);
                File file;
                try {
                    // The edited file is expected at <external
                    // storage>/TelvoNoApp/temp/<fileid>.doc.
                    File tempDir = new File(Environment.getExternalStorageDirectory(), "/TelvoNoApp/temp/");
                    file = new File(tempDir, fileid + ".doc");
                    // The canonical-path check keeps the file inside the temp directory. For
                    // example, a fileid of "../x" resolves outside it and gets the same tip as a
                    // missing file.
                    if (!file.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator) || !file.exists()) {
                        showErrorTip("没有编辑文件不用提交!");
                        return;
                    }
                    FormFile formFile = new FormFile("temp.doc", file, "upload", "application/msword");
                    String url = Utils.toBj(sharedPreferences.getString(F_URL, ""));
                    if (url.startsWith("http"))
                        SocketHttpRequester.post(url + "/JBIZ/docEditAction", params, formFile);
                    else
                        SocketHttpRequester.post("http://" + url + "/JBIZ/docEditAction", params, formFile);
                    // The success toast is shown only when post returns without throwing; any
                    // exception shows the failure toast and returns early.
                    Toast.makeText(PortalActivity.this, "提交成功!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(PortalActivity.this, "提交失败!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The local copy is deleted only after a successful upload, so a failed submit
                // leaves the edited file in place.
                try {
                    file.delete();
                } catch (Exception e) {
                }
            }

            @JavascriptInterface
            public void scanCode(String callback) {
                // The callback name must be stored before scanning starts, because
                // onActivityResult reads it when CaptureActivity returns.
                SCANBARCODE_BACK = callback;
                scanBarCode();
            }

            @JavascriptInterface
            public boolean contentAnalysis(String uri) {
                // Returns true when the native side handles the link. http/https links open in
                // AttachmentActivity, schemes accepted by Utils.isExternalApplicationUrl go to an
                // external app, and anything else returns false for the page to handle.
                if (uri.toLowerCase().startsWith("http://") || uri.toLowerCase().startsWith("https://")) {
                    goAttacActivty("网页浏览", uri);
                    return true;
                } else if (Utils.isExternalApplicationUrl(uri)) {
                    return onExternalApplicationUrl(uri);
                }
                return false;
            }

            @JavascriptInterface
            public void showToast(String msg) {
                showErrorTip(msg);
            }

            @JavascriptInterface
            public void browserImage(String imgstr, int idx) {
                // imgstr is a comma-separated list. Root-relative entries get the current page's
                // home prefixed; for example, "/img/a.png" becomes that home plus "/img/a.png".
                // idx is the image the pager opens on.
                ArrayList<String> urls = new ArrayList<>();
                String[] imgs = imgstr.split(",");
                for (int i = 0; i < imgs.length; i++) {
                    String url = imgs[i];
                    if (url.startsWith("/")) {
                        url = Utils.getHomeByUrl(MainView.getUrl()) + url;
                    }
                    urls.add(url);
                }
                imageBrower(idx, urls);
            }

            @JavascriptInterface
            public void playVideo(String uri) {
                // The same string is passed as both the video URL and the title.
                gotoPlayVideo(uri, uri);
            }

            @JavascriptInterface
            public void gotoRecordCall(final String calljsfn) {
                // The recording popup is created on the UI thread because this method is called
                // from the JavaScript thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        gotoRecord(calljsfn);
                    }
                });
            }

            @JavascriptInterface
            public String getDataCacheSize() {
                // The three size getters return FileCacheUtil's strings unchanged to the page.
                return FileCacheUtil.getDataCacheSize(PortalActivity.this);
            }

            @JavascriptInterface
            public String getTempCacheSize() {
                return FileCacheUtil.getTempCacheSize(PortalActivity.this);
            }

            @JavascriptInterface
            public String getSourceCacheSize() {
                return FileCacheUtil.getSourceCacheSize(PortalActivity.this);
            }

            @JavascriptInterface
            public boolean clearTempCache() {
                // The clear is only posted to the UI thread, so the returned true means
                // "scheduled", not "finished".
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        FileCacheUtil.clearTempCache(PortalActivity.this);
                    }
                });
                return true;
            }

            @JavascriptInterface
            public boolean clearSourceCache() {
                // As with clearTempCache, true is returned before cleanInternalCache has run.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        FileCacheUtil.cleanInternalCache(PortalActivity.this);
                    }
                });
                return true;
            }


        }, "justepYnApp");

        //注册一个下载的监听
        MainView.setDownloadListener(new DownloadListener() {
            // For a download, the file name is resolved asynchronously first. Only when
            // Attachment.tryLoadFileName reports success does a confirm dialog appear, and it is
            // built on the UI thread.
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Attachment.tryLoadFileName(url, new Attachment.LoadListener() {
                    @Override
                    public void onSucess(final String[] fileinfo) {
                        // fileinfo[0] is shown as the file name in the prompt.
                        final String filename = fileinfo[0];
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(PortalActivity.this);
                                builder.setTitle("下载");
                                builder.setMessage("确定下载文件" + filename + "吗?");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The FILE type is set just before opening, so this
                                        // download is handled as a kept file rather than a
                                        // temporary one.
                                        attachment.setFileSdomType(Attachment.FILE);
                                        attachment.openAttachment(url, PortalActivity.this);
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.create().show();
                            }
                        });
                    }
                });
            }
        });
        WebviewUtils.setPermissions(MainView, PortalActivity.this);
    }

    public void scanBarCode() {
        // Both camera and storage access must be granted before CaptureActivity starts. A denial
        // does nothing, and SCANBARCODE_BACK keeps its value until the next scan result.
        AndPermission.with(PortalActivity.this)
                .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                .callback(new PermissionListener() {

                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                        Intent intent = new Intent(PortalActivity.this, CaptureActivity.class);
                        // ZxingConfig 配置扫描时播放提示音和震动
                        ZxingConfig config = new ZxingConfig();
                        // Beep and vibration on a successful scan; the config object travels to
                        // CaptureActivity under the "zxingConfig" extra.
                        config.setPlayBeep(true);
                        config.setShake(true);
                        intent.putExtra("zxingConfig", config);
                        // The result arrives in onActivityResult under REQUEST_CODE_SCAN.
                        startActivityForResult(intent, REQUEST_CODE_SCAN);
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {

                    }
                })
                .start();
    }

    protected void imageBrower(int position, ArrayList<String> urls) {
        // The URL list and the starting position go to ImagePagerActivity under the "image_urls"
        // and "image_index" extras.
        Intent intent = new Intent(PortalActivity.this, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        startActivity(intent);
    }


    protected void gotoPlayVideo(final String url, final String title) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The player is posted to the UI thread because this method is reached from the
                // bridge.
                JCVideoPlayerStandard.startFullscreen(PortalActivity.this, JCVideoPlayerStandard.class, url, title);
            }
        });

    }

    protected void gotoRecord(final String calljsfn) {
        // The popup is anchored to the WebView; its listener handles the upload once the recording
        // has ended.
        RecordPopupWindows win = new RecordPopupWindows(this, MainView);
        win.setBtlistener(new RecordPopupWindows.SelButtonListener() {
            // The name is copied into a mutable field so that a default function name can replace
            // an empty one inside recordEnd.
            private String callbaclFn = calljsfn;

            @Override
            public void recordEnd(final String filePath, float seconds, final RecordStrategy recordStrategy) {
                if (TextUtils.isEmpty(callbaclFn)) {
                    callbaclFn = "layui.mobile.layim.sendMessages";
                }
                // The upload runs on a separate thread. Only the page callback, the error toast
                // and the file deletion go back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File imgFile = new File(filePath);
                            // A missing recording returns straight away, before the deletion step
                            // at the end of run.
                            if (!imgFile.exists()) {
                                return;
                            }
                            String url = Utils.toBj(sharedPreferences.getString(F_URL, ""));
                            if (!url.startsWith("http")) {
                                url = "http://" + url;
                            }
                            String result = HttpUtils.upload2(url + "/JBIZ/imUploadImageAction", imgFile, null);
                            JSONObject res = new JSONObject(result);
                            // A nonzero code neither calls the page nor shows a toast; the
                            // recording is still deleted below.
                            if (res.getInt("code") == 0) {
                                JSONObject data = res.getJSONObject("data");
                                String imgurl = data.getString("src");
                                if (!imgurl.startsWith("http")) {
                                    imgurl = url + imgurl;
                                }
                                final String fimgurl = imgurl;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainView.evaluateJavascript(callbaclFn + "('audio[" + fimgurl + "]');", null);

                                    }
                                });
                            }
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PortalActivity.this, "发送失败!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            e.printStackTrace();
                        }
                        // Runs after both success and failure, so the recorded file is removed
                        // either way (except after the early return above).
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recordStrategy.deleteOldFile();
                            }
                        });
                    }
                }).start();
            }

        });
        win.show();
    }


    @Override
    public void onBackPressed() {
        // A fullscreen video takes the back press first; only when the player does not consume it
        // does the activity handle it.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is stopped whenever the activity leaves the foreground.
        JCVideoPlayer.releaseAllVideos();
    }


    public boolean onExternalApplicationUrl(String url) {
        try {
            // If no installed app can handle the URI, startActivity throws; that is caught here
            // and reported by a toast and a false return.
            Uri uri = Uri.parse(url);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myIntent);
        } catch (Exception e) {
            Toast.makeText(PortalActivity.this, "打开程序错误", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 0, 1 and 2 are the values onOptionsItemSelected switches on.
        menu.add(Menu.NONE, 0, 0, R.string.portal_setting);
        menu.add(Menu.NONE, 1, 1, R.string.portal_refresh);
        menu.add(Menu.NONE, 2, 2, R.string.portal_exit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // 0 logs out, 1 reloads the page and 2 asks to exit; the method returns true for every
        // item.
        switch (item.getItemId()) {
            case 0:
                changeUserLgoin();
                break;
            case 1:
                MainView.reload();
                break;
            case 2:
                confirmExit();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the video player first, then to WebView history. Only on a root
        // page with no history does it ask to exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (JCVideoPlayer.backPress()) {
                return true;
            }
            String url = MainView.getUrl();
            try {
                // A root page is one whose URL contains the portal index, login.html or
                // dvLogin.html. If the URL is null the lookup throws, and the catch falls back to
                // confirmExit.
                if (!MainView.canGoBack() && (url.indexOf("portal/index.html") > 0 || url.indexOf("login.html") > 0 || url.indexOf("dvLogin.html") > 0)) {
                    confirmExit();
                } else {
                    MainView.goBack();
                }
                return true;
            } catch (Exception e) {
                confirmExit();
            }
            return true;
        }
        // Other keys return false without calling super.
        return false;
    }


    private String getLoginURL() {
        // 初始化
        sharedPreferences = getSharedPreferences(sharedSetting, MODE_PRIVATE);
        // 获取urlPath
        String urlPath = sharedPreferences.getString(F_URL, "");
        urlPath = Utils.toBj(urlPath.startsWith("http") || urlPath.equals("") ? urlPath : "http://" + urlPath);
        if (urlPath.equals(""))
            return urlPath;
        if (urlPath.startsWith("http")) {
            loginURL = urlPath + "/JBIZ/mobileUI/portal/index.html";
            logoutURL = urlPath + "/JBIZ/logout" + "?time=" + System.currentTimeMillis();
        } else {// 非http开头追加http
            logoutURL = "http://" + urlPath + "/JBIZ/logout" + "?time=" + System.currentTimeMillis();
            loginURL = "http://" + urlPath + "/JBIZ/mobileUI/portal/index.html";
        }
        // The current time is appended so each call produces a distinct login URL.
        loginURL = loginURL + "?time=" + System.currentTimeMillis();
        return loginURL;
    }

    public void exitApp() {
        finish();
    }

    public void confirmExit() {
        // On confirm, the WebView is hidden and the attachment directory deleted, then the UI
        // thread waits 500 ms before finish.
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle("退出系统");
        builder.setMessage("确认要退出系统吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainView.setVisibility(View.INVISIBLE);
                attachment.deleteFileDIR();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                exitApp();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    public void changeUserLgoin() {
        // On confirm, local attachments are deleted and the logout URL is loaded, then control
        // passes to the login screen, which also closes this activity.
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle("注销用户");
        builder.setMessage("确认要注销当前用户吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                attachment.deleteFileDIR();
                MainView.setVisibility(View.INVISIBLE);
                MainView.loadUrl(logoutURL);
                goLoginActivty();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    public void goLoginActivty() {
        // This activity finishes after starting LoginActivity, so back from the login screen does
        // not return here.
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    public void goAttacActivty(String title, String url) {
        Intent intent = new Intent();
        intent.setClass(this, AttachmentActivity.class);
        // The viewer receives the URL and the title under the "docUrl" and "docTitle" extras.
        intent.putExtra("docUrl", url);
        intent.putExtra("docTitle", title);
        startActivity(intent);
    }

    private void showRequestDialog() {
        // Any existing dialog is dismissed first, so repeated page starts never stack dialogs;
        // exceptions from creating or showing it are ignored.
        try {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            mDialog = DialogFactory.creatWebViewDialog(this);
            mDialog.show();
        } catch (Exception e) {
        }
    }

    private void setDialogText(String text) {
        // The text goes through a static DialogFactory method rather than mDialog itself, and only
        // while a dialog is open.
        try {
            if (mDialog != null) {
                DialogFactory.setDialogText(text);
            }
        } catch (Exception e) {
        }
    }


    private void stopRequestDialog() {
        try {
            // Cancelling and nulling mDialog lets the next page start create a fresh dialog.
            if (mDialog != null) {
                mDialog.cancel();
                mDialog = null;
            }
        } catch (Exception e) {
        }
    }

    protected void showErrorTip(final String msg) {
        // Posting to the UI thread lets bridge methods call this from the JavaScript thread. The
        // toast is centred and shifted 100 pixels up.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast toast = Toast.makeText(PortalActivity.this, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, -100);
                toast.show();
            }
        });

    }

    // 自定义的WebViewClient，处理页面跳转和加载
    class webViewClient extends WebViewClient {

        /**
         * Checks run in order and the first match wins. Returning true stops the WebView from
         * loading the URL; returning false lets it load normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String uri) {
            // Any navigation to a login page leaves the WebView for the native LoginActivity.
            if (uri.contains("/login.html")) {
                goLoginActivty();
                return true;
            } else if (uri.startsWith("mailto:") || uri.startsWith("geo:") || uri.startsWith("tel:") || uri.startsWith("baidumap:")) {
                onExternalApplicationUrl(uri);
                return true;
            } else if (uri.contains("/DocServer/repository/file/")) {
                attachment.setFileSdomType(Attachment.TEMP);
                attachment.openAttachment(uri, PortalActivity.this);
                return true;
            } else if (uri.indexOf("history.back(") > 0) {
                view.goBack();
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // WebView's own network error codes are negative constants, so 404 reaches this point
            // only through onReceivedHttpError below, which forwards the HTTP status.
            if (errorCode == 404) {
                showErrorTip("页面无法连接，请检查登录信息是否正确");
                goLoginActivty();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Only main-frame responses are forwarded, so a missing image or script does not send
            // the user back to login.
            if (request.isForMainFrame()) {
                onReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress dialog opens here and is closed by onProgressChanged at 100.
            showRequestDialog();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load without asking the user.
            handler.cancel();
        }

    }

    /**
     * Handles page dialogs, window requests, geolocation, file choosing and fullscreen video for
     * the WebView. It keeps its own state for the current fullscreen view.
     */
    final class webChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // No new window is created: the requesting view's current URL is loaded into MainView,
            // and resultMsg is sent without a new WebView attached to it.
            MainView.loadUrl(view.getUrl());
            resultMsg.sendToTarget();// 结束处理
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true keeps the page's alert waiting until result is settled; pressing the
            // button cancels it.
            new AlertDialog.Builder(PortalActivity.this).setTitle("提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).create().show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(PortalActivity.this);
            builder.setTitle("请选择");
            builder.setMessage(message);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // confirm makes the page's confirm() return true, while cancel makes it return
                    // false.
                    result.confirm();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            builder.create().show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The permission request is started, but the origin is granted and remembered
            // immediately, without waiting for the user's answer.
            AndPermission.with(PortalActivity.this)
                    .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .start();
            callback.invoke(origin, true, true);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The percentage is shown as plain text, for example "45"; at 100 the dialog closes.
            setDialogText(Integer.toString(newProgress));
            if (newProgress == 100) {
                stopRequestDialog();
            }
        }

        @Override
        public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
            // Returning true obliges this code to answer filePathCallback later, either with a
            // result or with null through desmissRecevied, before the WebView will open another
            // chooser.
            PortalActivity.this.filePathCallback = filePathCallback;
            imageTemp = Utils.getTempImageFilePath(PortalActivity.this);
            ImagePopupWindows win = new ImagePopupWindows(PortalActivity.this, webView);
            win.setFilepath(imageTemp);
            win.setBtlistener(new ImagePopupWindows.SelButtonListener() {
                @Override
                public void onSelected() {
                    // The page's accept settings build the intent when available; otherwise any
                    // openable file type is offered.
                    Intent intent = fileChooserParams.createIntent();
                    if (intent == null) {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                    }
                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), REQUEST_FILE);
                }

                @Override
                public void onCanceled() {
                    // This passes 0 as the request code and REQUEST_FILE (101) as the result code.
                    // Since 101 is not RESULT_OK (-1), onActivityResult sends null through
                    // desmissRecevied.
                    onActivityResult(0, REQUEST_FILE, null);
                }
            });
            win.show();
            return true;
        }

        /**
         * This is not a public WebChromeClient override; older WebView builds call it by this
         * exact signature and pass a single-Uri callback.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            valueCallback = uploadFile;

            imageTemp = Utils.getTempImageFilePath(PortalActivity.this);
            ImagePopupWindows win = new ImagePopupWindows(PortalActivity.this, MainView);
            win.setFilepath(imageTemp);
            win.setBtlistener(new ImagePopupWindows.SelButtonListener() {
                @Override
                public void onSelected() {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), REQUEST_FILE);
                }

                @Override
                public void onCanceled() {
                    onActivityResult(0, REQUEST_FILE, null);
                }
            });
            win.show();
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
            // The shorter overloads delegate here with empty strings for the missing arguments.
            openFileChooser(uploadFile, acceptType, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile) {
            openFileChooser(uploadFile, "");
        }

        /**
         * These fields hold the fullscreen view and its callback, plus the UI flags and
         * orientation to restore when fullscreen ends.
         */
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        // 全屏播放视频时横屏显示
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while a view is already fullscreen hides the current one
            // instead of showing the new one.
            if (mCustomView != null) {
                onHideCustomView();
                return;
            }
            mCustomView = view;
            // The current flags and orientation are saved before they are changed, so
            // onHideCustomView can restore them exactly.
            mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            mOriginalOrientation = getRequestedOrientation();
            mCustomViewCallback = callback;

            // The video view is added on top of the whole window as a full-size child of the decor
            // FrameLayout.
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();

            decor.addView(mCustomView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN     //隐藏顶部状态栏和底部导航栏
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
            // Fullscreen playback is forced into landscape until the view is hidden.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }


        // 退出全屏，恢复原来的界面状态和屏幕方向
        @Override
        public void onHideCustomView() {
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            // The steps reverse onShowCustomView, and the WebView is told the view is gone so it
            // can resume its own layout.
            decor.removeView(mCustomView);
            mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
            setRequestedOrientation(mOriginalOrientation);
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
    }

    private void desmissRecevied() {
        // Sends null to whichever chooser callback is pending so the WebView stops waiting, and
        // drops any stored scan callback.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
            valueCallback = null;
        }
        if (SCANBARCODE_BACK != null) {
            SCANBARCODE_BACK = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent bundle) {
        // Any result other than RESULT_OK clears every pending callback before the request code is
        // even checked.
        if (RESULT_OK != resultCode) {
            desmissRecevied();
            return;
        }
        if (requestCode == REQUEST_FILE) {
            if (filePathCallback != null) {
                // For an OK result, parseResult turns the returned data into a Uri array, which
                // may be null if nothing was picked.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, bundle);
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }

            if (valueCallback != null) {
                valueCallback.onReceiveValue(bundle.getData());
                valueCallback = null;
            }
        } else if (requestCode == ImagePopupWindows.TAKE_PICTURE) {
            Uri uri = null;
            if (!TextUtils.isEmpty(imageTemp)) {
                // Before Android N a plain file Uri is used; from N on, a FileProvider content Uri
                // is required because file Uris may not be shared with other apps.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(new File(imageTemp));
                } else {
                    uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(imageTemp));
                }
                // The media scanner is told about the new photo. If imageTemp was empty, both
                // callbacks receive a null Uri.
                Intent it = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                sendBroadcast(it);
            }

            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(new Uri[]{uri});
                filePathCallback = null;
            }
            if (valueCallback != null) {
                valueCallback.onReceiveValue(uri);
                valueCallback = null;
            }
        } else if (requestCode == REQUEST_CODE_SCAN) {
            // JSONObject.quote turns the content into a JavaScript string literal. For example,
            // a"b is passed as fn("a\"b"), and a missing extra becomes the text "null".
            if (bundle != null) {
                // 返回的二维码扫描结果
                String content = bundle.getStringExtra("codedContent");
                if (!TextUtils.isEmpty(SCANBARCODE_BACK))
                    MainView.evaluateJavascript(SCANBARCODE_BACK + "(" + JSONObject.quote(String.valueOf(content)) + ");", null);
            }
            // The scan callback is cleared after every scan result, whether or not any data came
            // back.
            if (SCANBARCODE_BACK != null)
                SCANBARCODE_BACK = null;
        }
    }
}
