/*
 * Shows the account balance, fetched again on every resume with the saved token. It uses the same
 * 401 flow as the parking screen: refreshBack renews and stores the token and then repeats the
 * balance call through messageBack. If the refresh is rejected with a body, the saved token is
 * cleared and UserActivity opens. The last balance received is kept in amount and passed to the
 * charge screen.
 */
package com.ralberex.chuanglian.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.MyApplication;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.util.Util;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**   
 * @Description: 我的钱包
 */

public class MyWalletActivity extends ActivityBase {

	private TextView tv_back, tv_amount, tv_consume_detail, tv_deposit;
	private Button btn_charge;
	
	/**
	 * Holds the last balance received; before any success it is 0.0, and that value is what the
	 * charge button passes on.
	 */
	private double amount = 0.00;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_wallet);
		initView();
	}
	
	private void initView() {
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);	
		tv_amount = (TextView) findViewById(R.id.tv_amount);
		
		btn_charge = (Button) findViewById(R.id.btn_charge);
		btn_charge.setOnClickListener(this);	
		
		tv_consume_detail = (TextView) findViewById(R.id.tv_consume_detail);
		tv_consume_detail.setOnClickListener(this);	
		
		tv_deposit = (TextView) findViewById(R.id.tv_deposit);
		tv_deposit.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	
	private void initData() {
		// The dialog is hidden by messageBack, or by refreshBack when a 401 starts a token
		// refresh.
		showLoadingDialog();
		InternetConnectUtils.getInstance(mContext).AccountBalance(MyApplication.token, messageBack);
	}
	
	AsyncHttpResponseHandler messageBack = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			hideLoadingDialog();
			try {
				JSONObject jsonObject = new JSONObject(new String(responseBody));
				Util.Log("ltf", "jsonObject==============" + jsonObject);
				int code = jsonObject.optInt("status_code");
				// A non-200 status leaves the shown balance and amount unchanged and shows no tip.
				if (code == 200) {
					JSONObject dataObj = jsonObject.getJSONObject("data");
					amount = dataObj.getDouble("amount");
					// Appending to "" formats the double with Java's default text, so 10 shows as
					// "10.0" and 12.5 as "12.5".
					tv_amount.setText(amount + "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			try {	
				Util.Log("ltf", "statusCode======" + statusCode);
				// A 401 keeps the dialog open and hands over to refreshBack, which retries
				// AccountBalance once it has a new token.
				if (statusCode == 401) {
					InternetConnectUtils.getInstance(mContext).RefreshToken(MyApplication.token, refreshBack);
				} else {
					hideLoadingDialog();
					if (responseBody != null) {
						// A body that is not JSON throws JSONException, which is caught below
						// after the dialog is hidden, so no tip appears.
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						Util.Tip(mContext, jsonObject.optString("message"));
					} else {
						Util.Tip(mContext, "获取钱包信息失败");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	};
	
	AsyncHttpResponseHandler refreshBack = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				JSONObject jsonObject = new JSONObject(new String(responseBody));
				Util.Log("ltf", "jsonObject==============" + jsonObject);
				int code = jsonObject.optInt("status_code");
				if (code == 200) {
					JSONObject dataObj = jsonObject.getJSONObject("data");
					// The token is saved in memory and in preferences before the retry, so the
					// repeated call sends the new value.
					MyApplication.token = dataObj.getString("token");
					spUtil.setMyToken(MyApplication.token);
					InternetConnectUtils.getInstance(mContext).AccountBalance(MyApplication.token, messageBack);
				} else {
					hideLoadingDialog();
					Util.Tip(mContext, jsonObject.optString("message"));
				}
			} catch (JSONException e) {
				hideLoadingDialog();
				e.printStackTrace();
			}			
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			hideLoadingDialog();
			// A rejected refresh with a body clears the saved token and sends the user to
			// UserActivity; without a body only a tip is shown.
			if (responseBody != null) {
				Util.Log("ltf", new String(responseBody));
				spUtil.setMyToken("");
				startA(UserActivity.class, null, true, false, true);
			} else {
				Util.Tip(mContext, "获取信息失败");
			}
		}
		
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.btn_charge:
				Bundle bundle = new Bundle();
				// ChargeActivity receives the balance under the key "amount" as a double.
				bundle.putDouble("amount", amount);
				startA(ChargeActivity.class, bundle, false, true, false);
				break;
			case R.id.tv_consume_detail:
				startA(ConsumeDetailActivity.class, false, true);
				break;
			case R.id.tv_deposit:
				startA(DepositActivity.class, false, true);
				break;
			default:
				break;
		}
	}

}
