/*
 * On each resume, fetches the user's current parking record with the saved token and shows its
 * duration and subtotal. If that request fails with 401, refreshBack asks for a new token, stores
 * it and repeats the fetch through messageBack. If the refresh itself is rejected with a body, the
 * saved token is cleared and UserActivity opens. carParkBean is the state shared between the
 * response handler and onClick, which chooses the guide, pay or scan screen from its end time and
 * status.
 */
package com.ralberex.chuanglian.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.bean.CarParkBean;
import com.ralberex.chuanglian.exception.NetRequestException;
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.MyApplication;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.ui.activity.map.GuideActivity;
import com.ralberex.chuanglian.ui.activity.scan.MipcaActivityCapture;
import com.ralberex.chuanglian.util.Util;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**   
 * @Description: 我的车
 */

public class MyCarActivity extends ActivityBase {
	
	private TextView tv_back, tv_help, tv_pay, tv_to_car, tv_car_scan, tv_hint, tv_duration, tv_price;
	private LinearLayout ll_car;
	/**
	 * Set only when a successful response carries a data object; onClick reads it for the guide,
	 * pay and scan actions.
	 */
	private CarParkBean carParkBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_car);
		initView();
	}

	private void initView() {
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		
		tv_help = (TextView) findViewById(R.id.tv_help);
		tv_help.setOnClickListener(this);
		
		tv_to_car = (TextView) findViewById(R.id.tv_to_car);
		tv_to_car.setOnClickListener(this);
		
		tv_pay = (TextView) findViewById(R.id.tv_pay);
		tv_pay.setOnClickListener(this);
		
		tv_car_scan = (TextView) findViewById(R.id.tv_car_scan);
		tv_car_scan.setOnClickListener(this);
		
		tv_hint = (TextView) findViewById(R.id.tv_hint);
		
		ll_car = (LinearLayout) findViewById(R.id.ll_car);
		tv_duration = (TextView) findViewById(R.id.tv_duration);
		tv_price = (TextView) findViewById(R.id.tv_price);
	}
	
	/**
	 * Fetching here rather than in onCreate reloads the record whenever the user returns, for
	 * example from the pay or scan screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	
	private void initData() {
		// The dialog stays up through a token refresh; messageBack and refreshBack hide it on
		// their end branches.
		showLoadingDialog();
		InternetConnectUtils.getInstance(mContext).ProductParks(MyApplication.token, messageBack);
	}
	
	AsyncHttpResponseHandler messageBack = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			hideLoadingDialog();
			try {
				JSONObject jsonObject = new JSONObject(new String(responseBody));
				Util.Log("ltf", "jsonObject==============" + jsonObject);
				// optInt gives 0 when status_code is absent, so such a body goes to the else
				// branch; optString then gives an empty tip.
				int code = jsonObject.optInt("status_code");
				if (code == 200) {
					// Without a data key nothing on screen changes, so the views keep what the
					// layout or an earlier response set.
					if (jsonObject.has("data")) {
						// getJSONObject throws JSONException when data is not an object, such as a
						// JSON null; the catch below handles it.
						JSONObject object = jsonObject.getJSONObject("data");
						if (object != null && !object.equals("")) {
							tv_hint.setVisibility(View.GONE);
							ll_car.setVisibility(View.VISIBLE);	
							carParkBean = new CarParkBean();
							// parseJSON can throw NetRequestException, which is caught below,
							// after the hint has already been hidden.
							carParkBean.parseJSON(object);
							tv_duration.setText(carParkBean.getDurationStr());
							tv_price.setText(carParkBean.getSubtotal() + "");
						}
					}
				} else {
					Util.Tip(mContext, jsonObject.optString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NetRequestException e) {
				e.printStackTrace();
			}			
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			try {	
				Util.Log("ltf", "statusCode======" + statusCode);
				// A 401 means the token was rejected, so the dialog stays open while refreshBack
				// runs and retries.
				if (statusCode == 401) {
					InternetConnectUtils.getInstance(mContext).RefreshToken(MyApplication.token, refreshBack);
				} else {
					hideLoadingDialog();
					if (responseBody != null) {
						// A body that is not JSON throws JSONException; the dialog is already
						// hidden, so the user sees no tip.
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						Util.Tip(mContext, jsonObject.optString("message"));
					} else {
						Util.Tip(mContext, "获取信息失败");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Called only from the 401 branch of messageBack; it links the token refresh to one more
	 * ProductParks call.
	 */
	AsyncHttpResponseHandler refreshBack = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				JSONObject jsonObject = new JSONObject(new String(responseBody));
				Util.Log("ltf", "jsonObject==============" + jsonObject);
				int code = jsonObject.optInt("status_code");
				if (code == 200) {
					JSONObject dataObj = jsonObject.getJSONObject("data");
					// The new token goes into both MyApplication.token and preferences before the
					// retry, so the retry and later screens both use it.
					MyApplication.token = dataObj.getString("token");
					spUtil.setMyToken(MyApplication.token);
					InternetConnectUtils.getInstance(mContext).ProductParks(MyApplication.token, messageBack);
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
			// A refusal with a body is taken as an unusable session: the saved token is emptied
			// and the user is sent to UserActivity.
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
			case R.id.tv_help:
				startA(HelpActivity.class, false, true);
				break;
			case R.id.tv_to_car:
				Bundle bundle = new Bundle();
				bundle.putSerializable("carParkBean", carParkBean);
				startA(GuideActivity.class, bundle, false, true, false);
				break;
			case R.id.tv_pay:
				// end_at counts as unset when it is null or the literal text "null". Example:
				// end_at "null" gives the pick-up-first tip; a set end_at with status 1 gives the
				// already-paid tip; otherwise the bean goes to PayParkActivity.
				if (carParkBean.getEnd_at() == null || carParkBean.getEnd_at().equals("null")) {
					Util.Tip(mContext, "请先取车，再缴费");
				} else if (carParkBean.getStatus() == 1) {
					Util.Tip(mContext, "费用已支付");
				} else {
					Bundle bundle1 = new Bundle();
					bundle1.putSerializable("carParkBean", carParkBean);
					startA(PayParkActivity.class, bundle1, false, true, false);
				}
				break;
			case R.id.tv_car_scan:
				// Scanning is allowed only while end_at is unset; type 2 is the value this screen
				// passes to the capture screen.
				if (carParkBean.getEnd_at() != null && !carParkBean.getEnd_at().equals("null")) {
					Util.Tip(mContext, "车已取出");
				} else {
					Bundle bundle2 = new Bundle();
					bundle2.putInt("type", 2);
					startA(MipcaActivityCapture.class, bundle2, false, true, false);
				}
				break;
			default:
				break;
		}
	}
}
