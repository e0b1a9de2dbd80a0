/*
 * Shows, updates and hides one LoadingView in the CustomProgressDialog style. The view is created
 * on the first start, reused by repeated starts, and released on stop.
 */
package app.telvono.com.yunjieapp.utils;

import android.content.Context;

import app.telvono.com.yunjieapp.R;
import app.telvono.com.yunjieapp.view.LoadingView;

public class LoadingViewUtils {

	private LoadingView progressDialog;
	private Context context;

	public LoadingViewUtils(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 开始加载小菊花
	 * 
	 */
	public void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new LoadingView(context, R.style.CustomProgressDialog);
		}
		progressDialog.show();
	}

	public void setLoadingText(String loadingText) {
		// Ignored when no view exists.
		if (progressDialog != null) {
			progressDialog.setLoadingText(loadingText);
		}
	}

	/**
	 * 停止加载小菊花
	 */
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared so the next start builds a new view.
			progressDialog = null;
		}
	}
}
