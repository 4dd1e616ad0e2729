package com.ralberex.chuanglian.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralberex.chuanglian.ui.MyApplication;
import com.ralberex.chuanglian.util.SharePreferenceUtil;

/**
 * Base of every screen: the shared application, the preferences, a loading dialog and the way one
 * screen opens another.
 */
public abstract class ActivityBase extends Activity implements View.OnClickListener {

	protected Activity mContext;
	protected MyApplication mApplication;
	protected SharePreferenceUtil spUtil;
	private ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mApplication = (MyApplication) getApplication();
		spUtil = new SharePreferenceUtil(this, MyApplication.PREFERENCES);
	}

	public void showLoadingDialog() {
		showLoadingDialog("加载中...");
	}

	public void showLoadingDialog(String msg) {
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setCancelable(false);
		}
		loadingDialog.setMessage(msg);
		loadingDialog.show();
	}

	public void hideLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void startA(Class<?> cls, boolean isFinish, boolean isAnim) {
		startA(cls, null, isFinish, isAnim, false);
	}

	/**
	 * Opens cls with the bundle as extras. isFinish closes this screen, isAnim slides the new one
	 * in, and isClearTop brings an open cls back to the top, closing the screens above it.
	 */
	public void startA(Class<?> cls, Bundle bundle, boolean isFinish, boolean isAnim, boolean isClearTop) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		if (isClearTop) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		startActivity(intent);
		if (isAnim) {
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		}
		if (isFinish) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		hideLoadingDialog();
		super.onDestroy();
	}
}
