/*
 * Shows, updates and hides one LoadingDialog per instance. The dialog is created on the first
 * start and dropped on stop, so the next start builds a new one.
 */
package app.telvono.com.yunjieapp.utils;

import android.content.Context;

import app.telvono.com.yunjieapp.dialog.LoadingDialog;

public class LoadingUtils {

	private LoadingDialog progressDialog;
	private Context context;

	public LoadingUtils(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 开始加载小菊花
	 * 
	 */
	public void startProgressDialog() {
		// Repeated starts reuse the same dialog.
		if (progressDialog == null) {
			progressDialog = LoadingDialog.createDialog(context);
		}
		progressDialog.show();
	}

	public void setLoadSpeed(String loadSpeed) {
		// Updates made before start or after stop are ignored.
		if (progressDialog != null) {
			progressDialog.setLoadSpeed(loadSpeed);
		}
	}

	public void setLoadPercent(String load) {
		if (progressDialog != null) {
			progressDialog.setLoadPercent(load);
		}
	}

	/**
	 * 停止加载小菊花
	 */
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.disVisibleBuffer();
			progressDialog.dismiss();
			// Cleared so later updates are ignored and the next start creates a new dialog.
			progressDialog = null;
		}
	}
}
