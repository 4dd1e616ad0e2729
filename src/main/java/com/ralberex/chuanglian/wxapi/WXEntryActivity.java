/*
 * Both the launch intent and any later one go to api.handleIntent, which calls onReq or onResp. An
 * intent it cannot handle closes the screen. The screen sets no layout and finishes after every
 * request or reply.
 */
package com.ralberex.chuanglian.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralberex.chuanglian.ui.activity.login.LoginActivity;
import com.ralberex.chuanglian.util.Util;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's replies. An accepted authorization hands its code to LoginActivity, which
 * logs in with it when it resumes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", false);
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest intent.
		setIntent(intent);
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Util.Log("ltf", "WXEntryActivity errCode=" + resp.errCode);
		// Only a successful authorization reply passes its code on; a cancel, a denial or any
		// other reply just closes the screen.
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			LoginActivity.code = ((SendAuth.Resp) resp).code;
			LoginActivity.isAuto = true;
		}
		finish();
	}
}
