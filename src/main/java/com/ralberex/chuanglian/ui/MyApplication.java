package com.ralberex.chuanglian.ui;

import android.app.Application;

import com.ralberex.chuanglian.bean.DepositBean;
import com.ralberex.chuanglian.util.SharePreferenceUtil;

public class MyApplication extends Application {

	public static final String PREFERENCES = "chuanglian";

	/** The login token; "" when nobody is logged in. */
	public static String token = "";

	private DepositBean depositBean;

	@Override
	public void onCreate() {
		super.onCreate();
		// A stored login survives a restart.
		token = new SharePreferenceUtil(this, PREFERENCES).getMyToken();
	}

	public DepositBean getDepositBean() {
		return depositBean;
	}

	public void setDepositBean(DepositBean depositBean) {
		this.depositBean = depositBean;
	}
}
