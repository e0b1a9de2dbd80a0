/*
 * Downloads the file at the given URL into a file named yjapp.apk in external storage, reporting
 * progress on the given dialog, and returns that file, or null when external storage is not
 * mounted.
 */
package app.telvono.com.yunjieapp.update;

import android.os.Environment;

import app.telvono.com.yunjieapp.dialog.ProgressDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadManager {

	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		URL url;
		File file = null;
		// Nothing is fetched unless storage is mounted; otherwise the method goes straight to
		// returning null.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();

			// SD卡路径
			file = new File(Environment
					.getExternalStorageDirectory(), "yjapp.apk");
			// 文件已存在则删除
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			try {
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					// Progress is the running byte count, so three full 1024-byte reads set it to
					// 3072.
					total += len;
					// 获取当前下载量
					pd.setProgress(total);
				}
			} finally {
				fos.close();
				bis.close();
				is.close();
			}
		}
		return file;

	}
}
