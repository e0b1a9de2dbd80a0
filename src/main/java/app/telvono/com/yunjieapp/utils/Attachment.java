/*
 * Downloads a web file into a folder on external storage and then hands it to another app for
 * viewing. openAttachment shows a progress dialog on the UI thread, runs downloadWebFile on a
 * worker thread, and on success calls openSDAttachment, which fires an ACTION_VIEW intent. The
 * stored file is named from the ID that sits between "/view/" or "/download/" and "/last/" in the
 * URL, plus an extension taken from the Content-Disposition header or the URL path. The fields
 * filePatch, fileExt and activity are shared by these methods: setFileSdomType picks the folder,
 * each download sets fileExt, and createFileInSD and the error tip read it.
 */
package app.telvono.com.yunjieapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import app.telvono.com.yunjieapp.R;
import app.telvono.com.yunjieapp.dialog.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Attachment {
    /**
     * Base folder for saved files. File names are appended by plain concatenation, so the trailing
     * slash is required.
     */
    private String filePatch = Environment.getExternalStorageDirectory() + "/TelvoNoApp/temp/";//SD卡临时文件夹
    /**
     * Extension including its dot, such as ".pdf". Each download resets it, and it stays set
     * between calls on the same instance.
     */
    private String fileExt = "";//文件扩展名
    /**
     * Set only by openAttachment. While it is null, download errors are not shown as a toast.
     */
    private Activity activity;
    /**
     * Folder selectors for setFileSdomType. Any other value falls back to the temp folder.
     */
    public static int TEMP = 0, FILE = 1, MEDIA = 2, UPDATE = 3;

    /**
     * Affects only later downloads and deleteFileDIR on this instance. For example, MEDIA selects
     * ".../TelvoNoApp/image/".
     */
    public void setFileSdomType(int type) {
        if (type == FILE) {
            filePatch = Environment.getExternalStorageDirectory() + "/TelvoNoApp/file/";
        } else if (type == MEDIA) {
            filePatch = Environment.getExternalStorageDirectory() + "/TelvoNoApp/image/";
        } else if (type == UPDATE) {
            filePatch = Environment.getExternalStorageDirectory() + "/TelvoNoApp/update/";
        } else filePatch = Environment.getExternalStorageDirectory() + "/TelvoNoApp/temp/";
    }

    /**
     * 异步加载文件名
     */
    public static void tryLoadFileName(final String url, final LoadListener listener) {
        // The listener is called on this background thread, not on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                String[] temp = null;
                try {
                    conn = (HttpURLConnection) new URL(url)
                            .openConnection();
                    conn.connect();
                    String name = conn.getHeaderField("Content-Disposition");
                    // With no header, the name comes from the URL path instead.
                    if (TextUtils.isEmpty(name))
                        temp = getFileNameFromURL(url);
                    else
                        temp = getFileName(name);
                    // Any exception is swallowed, so on failure the listener is never called.
                    listener.onSucess(temp);
                } catch (Exception e) {
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            }
        }).start();
    }

    public interface LoadListener {
        public void onSucess(String[] temp);
    }

    /**
     * 从Content-Disposition解析文件名
     *
     * @param contentDisposition
     * @return temp[]
     */
    public static String[] getFileName(String contentDisposition) {
        // temp[0] holds the name and temp[1] the extension with its dot. Either one may stay null.
        String[] temp = new String[2];
        String fileName = "";
        try {
            // Decoding first lets percent-encoded names match the pattern. If decoding fails, the
            // raw header is kept.
            contentDisposition = URLDecoder.decode(contentDisposition, "utf-8");
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(contentDisposition)) {
            // Greedy group 2 backtracks to the last dot. For filename="report.v2.pdf", temp[0]
            // becomes "report.v2" and temp[1] becomes ".pdf", so the name has no extension here.
            String regEx = "filename=\"((.+)(\\..+))\"";
            Pattern p1 = Pattern.compile(regEx);
            Matcher m = p1.matcher(contentDisposition);
            // If the pattern matches more than once, the last match wins.
            while (m.find()) {
                fileName = m.group(2);
                temp[1] = m.group(3);
            }
            temp[0] = fileName;
            // Fallback for an unquoted name such as filename=report.pdf: temp[0] becomes
            // "report.pdf", extension included, unlike the quoted case. A "filename=" at index 0
            // is not used.
            if ("".equals(fileName) || fileName == null) {
                int index = contentDisposition.indexOf("filename=");
                if (index > 0) {
                    // 9 is the length of "filename=".
                    fileName = contentDisposition.substring(index + 9);
                    temp[0] = fileName;
                    // When the name has no dot, temp[1] stays null.
                    if (fileName.indexOf(".") > 0)
                        temp[1] = fileName.substring(fileName.lastIndexOf("."));
                }
            }
        }
        return temp;
    }

    /**
     * 从url中获取web目录ID
     *
     * @param url
     * @return id
     */
    public static String getFileIDFromURL(String url) {
        // Defaults to "temp" when the markers are missing, so such downloads with the same
        // extension overwrite one another. For ".../view/123/last/x", the result is "123"; 6 and
        // 10 are the lengths of "/view/" and "/download/".
        String id = "temp";
        if (url.indexOf("/view/") > 0 && url.indexOf("/last/") > 0) {
            id = url.substring(url.indexOf("/view/") + 6, url.indexOf("/last/"));
        } else if (url.indexOf("/download/") > 0 && url.indexOf("/last/") > 0) {
            id = url.substring(url.indexOf("/download/") + 10, url.indexOf("/last/"));
        }
        return id;
    }

    public static String[] getFileNameFromURL(String url) {
        if (url.indexOf("?") > 0)
            url = url.substring(0, url.indexOf("?"));
        String fileName = "";
        String[] temp = new String[2];
        if (url.indexOf("/") > -1) {
            fileName = url.substring(url.lastIndexOf("/") + 1);
        } else fileName = url;
        temp[0] = fileName;
        temp[1] = fileName.indexOf(".") > 0 ? fileName.substring(fileName.lastIndexOf(".")) : ".tmp";
        return temp;
    }

    /**
     * 获取网络文件
     *
     * @param urlStr
     * @param pd
     * @return
     */
    private File downloadWebFile(String urlStr, ProgressDialog pd) {
        InputStream inputStream;
        FileOutputStream fileOutputStream = null;
        File file = null;
        HttpURLConnection conn = null;
        URL url;
        try {
            url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            //获取文件名和后缀
            String name = conn.getHeaderField("Content-Disposition");
            // Only the extension from this array is used. The stored name comes from
            // getFileIDFromURL.
            String[] temp = TextUtils.isEmpty(name) ? getFileNameFromURL(urlStr) : getFileName(name);
            // Must be set before createFileInSD, which appends it to the file name.
            fileExt = temp[1];
            // A missing extension becomes ".doc".
            if ("".equals(fileExt) || fileExt == null)
                fileExt = ".doc";
            //取得文件长度 单位是字节
            long length = conn.getContentLength();
            if (pd != null)
                pd.setMax(100);
            inputStream = conn.getInputStream();
            if (inputStream == null) {
                throw new RuntimeException("stream is null");
            }
            // If the path is rejected or the folder cannot be created, createFileInSD returns
            // null. The FileOutputStream constructor then throws and the catch below handles it.
            file = createFileInSD(getFileIDFromURL(urlStr));
            fileOutputStream = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len = 0, total = 0;
            // read returns -1 at the end of the stream. For example, 512000 of 1024000 bytes gives
            // progress 50.
            while ((len = inputStream.read(buf)) > 0) {
                fileOutputStream.write(buf, 0, len);
                total += len;
                // Without a Content-Length (length -1) no percent can be shown.
                if (pd != null && length > 0)
                    pd.setProgress(
                            Math.round(
                                    ((float) total / length) * 100));
            }

        } catch (Exception e) {
            // Errors from any step land here, from a bad URL through to a failed write.
            e.printStackTrace();
            // A partly written file is not returned. downloadAttachment alone sets no activity.
            file = null;
            if (activity != null)
                showErrorTip("获取文件失败，请重试! e:" + e.getMessage(), activity);
        } finally {
            // Both steps also run after a failure. The partly written file stays on disk, but the
            // method returns null.
            if (conn != null) {
                conn.disconnect();
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // Null on any failure.
        return file;
    }

    /**
     * 在SD卡上创建文件
     *
     * @param fileName
     * @return file
     */
    private File createFileInSD(String fileName) {
        // Only logs the problem and carries on. A later step then fails and is caught below.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {    // 如果SD卡根目录不可用
            Log.d("TestFile",
                    "SD card is not avaiable/writeable right now.");
        }
        File dir = null;
        File file = null;
        try {
            dir = new File(filePatch);
            // The canonical-path check rejects IDs that leave the folder, such as one containing
            // "../".
            File target = new File(filePatch + fileName + fileExt);
            // The exception is caught below and null is returned, because file was not yet
            // assigned.
            if (!isInsideDir(dir, target)) {
                throw new RuntimeException("文件路径无效:" + target.toString());
            }
            file = target;
            if (!dir.exists()) {//如果文件根目录不存在
                if (!dir.mkdirs()) {//创建目录
                    throw new RuntimeException("创建文件目录失败:" + dir.toString());
                } else Log.i("create success", dir.toString());
            }

            // Deleting and then recreating replaces an earlier download with the same ID.
            if (file.exists()) {//如果文件已存在
                //覆盖历史文件
                file.delete();
            }
            if (!file.exists()) {//如果文件不存在
                if (!file.createNewFile()) {//创建文件
                    throw new RuntimeException("创建文件失败:" + file.toString());
                } else Log.i("create success", file.toString());
            }

        } catch (Exception e) {
            // Failures after the path check are only logged, and the target is still returned.
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Appending the separator stops a sibling folder such as ".../temp2/x" from matching the base
     * ".../temp". An IOException from getCanonicalPath goes to the caller's catch.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * 判断数组中有无包含指定的字符串
     */
    private boolean checkEndsWithInStringArray(String[] fileArray) {
        // True if fileExt ends with any entry. For example, ".docx" matches "docx".
        boolean flag = false;
        for (String str : fileArray) {
            if (fileExt.endsWith(str)) flag = true;
        }
        return flag;
    }

    public void openAttachment(final String url, final Activity ctx) {
        // Stored so that downloadWebFile can show error toasts.
        activity = ctx;
        // The dialog is built and shown on the UI thread, while the download runs on a new thread.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ProgressDialog pd = new ProgressDialog(ctx, R.style.dialog);
                pd.setTitle("进度");
                pd.setMessage("正在加载文件...");
                pd.setCancelable(false);
                pd.show();
                new Thread() {
                    @Override
                    public void run() {
                        File file = downloadWebFile(url, pd);
                        // Dismissed on success and on failure alike. On failure, downloadWebFile
                        // has already queued the error toast.
                        pd.dismiss();
                        if (file != null) {
                            openSDAttachment(ctx, file);
                        }
                    }
                }.start();
            }
        });
    }

    public void downloadAttachment(final String url) {
        // Runs on the calling thread with no progress display, and the returned file is discarded.
        downloadWebFile(url, null);
    }

    /**
     * 删除目录下的所有文件
     */
    public void deleteFileDIR() {
        // Deletes only the plain files directly inside the current folder. Subfolders are skipped.
        File file = new File(filePatch);
        if (file.exists()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i].getAbsolutePath());
            }
        }
    }

    /**
     * 删除单个文件
     */
    private void deleteFile(String filepath) {
        File file = new File(filepath);
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }

    /**
     * 显示文件附件
     */
    private boolean openSDAttachment(Activity activity, File file) {
        activity.getResources();
        // Returns false with a toast when there is nothing to open.
        if (file == null || !file.isFile()) {
            showErrorTip("获取文件失败，请重试!", activity);
            return false;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        //设置intent的data和Type属性。
        Log.d("file", file.getAbsolutePath());
        // The MIME type is found from the file's extension. When it is unknown the type is null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Log.d("mimetype", String.valueOf(mimetype));
        // On API 24 and later the file is shared as a content URI through FileProvider, whose
        // authority must match a provider declared for the app. setFlags replaces the flags added
        // earlier, so this branch keeps only the read grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//大于等于24，即7.0
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(contentUri, mimetype);
        } else
            intent.setDataAndType(Uri.fromFile(file), mimetype);
        try {
            //跳转
            activity.startActivity(intent);
        } catch (Exception e) {
            // startActivity throws when no app can handle the type. The method still returns true.
            showErrorTip("缺少该文件类型'" + fileExt + "'的识别程序，请先安装相应的软件!", activity);
        }
        return true;
    }

    /**
     * Posts the toast to the UI thread, so it can be called from the download thread.
     */
    protected void showErrorTip(final String errorInfo, final Activity ctx) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ctx, errorInfo, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, -50);
                toast.show();
            }
        });
    }
}
