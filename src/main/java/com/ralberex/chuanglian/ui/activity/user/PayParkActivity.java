/*
 * Pays for one parking record, received as the "carParkBean" extra, and shows its subtotal.
 * Tapping a payment row sets payType and moves the single selected icon to that row. Confirm sends
 * an order request. For balance payment the server response ends the flow. For the other types the
 * response data is handed to Pingpp.createPayment, and the outcome comes back through
 * onActivityResult with Pingpp.REQUEST_CODE_PAYMENT.
 */
package com.ralberex.chuanglian.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.bean.CarParkBean;
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.MyApplication;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.util.Util;
import com.pingplusplus.android.Pingpp;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**   
 * @Description: 停车缴费
 */

public class PayParkActivity extends ActivityBase {

	private TextView tv_back, tv_price;
	private Button btn_confirm;
	
	private int payType = 3;//1：微信支付(app)，2：支付宝支付，3：余额支付
	/**
	 * Read from the intent once in initData; it supplies the product id, record id and subtotal
	 * for the order request.
	 */
	private CarParkBean carParkBean;
	private LinearLayout ll_balance, ll_alipay, ll_wechat_pay;
	private ImageView iv_balance_select, iv_alipay_select, iv_wechat_select;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_park);
		initView();
		initData();
	}
	
	private void initView() {
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_price = (TextView) findViewById(R.id.tv_price);
		
		ll_balance = (LinearLayout) findViewById(R.id.ll_balance);
		ll_balance.setOnClickListener(this);	
		iv_balance_select = (ImageView) findViewById(R.id.iv_balance_select);
		
		ll_alipay = (LinearLayout) findViewById(R.id.ll_alipay);
		ll_alipay.setOnClickListener(this);	
		iv_alipay_select = (ImageView) findViewById(R.id.iv_alipay_select);
		
		ll_wechat_pay = (LinearLayout) findViewById(R.id.ll_wechat_pay);
		ll_wechat_pay.setOnClickListener(this);	
		iv_wechat_select = (ImageView) findViewById(R.id.iv_wechat_select);
		
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(this);
	}
	
	private void initData() {
		carParkBean = (CarParkBean) getIntent().getSerializableExtra("carParkBean");
		// The subtotal is shown with a yuan sign in front, so a subtotal of 5.0 shows as "￥5.0".
		tv_price.setText("￥" + carParkBean.getSubtotal());
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.ll_balance:
				// Each row sets payType and all three icons together, so exactly one icon shows as
				// selected; tapping the current row redraws nothing.
				if (payType != 3) {
					payType = 3;
					iv_balance_select.setImageResource(R.drawable.icon_pay_select);
					iv_alipay_select.setImageResource(R.drawable.icon_pay_unselect);
					iv_wechat_select.setImageResource(R.drawable.icon_pay_unselect);	
				}	
				break;
			case R.id.ll_alipay:
				if (payType != 2) {
					payType = 2;
					iv_balance_select.setImageResource(R.drawable.icon_pay_unselect);
					iv_alipay_select.setImageResource(R.drawable.icon_pay_select);
					iv_wechat_select.setImageResource(R.drawable.icon_pay_unselect);	
				}	
				break;
			case R.id.ll_wechat_pay:
				if (payType != 1) {
					payType = 1;
					iv_balance_select.setImageResource(R.drawable.icon_pay_unselect);
					iv_alipay_select.setImageResource(R.drawable.icon_pay_unselect);
					iv_wechat_select.setImageResource(R.drawable.icon_pay_select);	
				}	
				break;
			case R.id.btn_confirm:
				showLoadingDialog();
				// payType goes as its integer code and the subtotal as text, for example 5.0
				// becomes "5.0".
				InternetConnectUtils.getInstance(mContext).ParkOrderCreate(MyApplication.token, carParkBean.getProduct_id(), payType, carParkBean.getSubtotal() + "", carParkBean.getId(), orderBack);
				break;
			default:
				break;
		}
	}
	
	AsyncHttpResponseHandler orderBack = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			hideLoadingDialog();
			try {
				JSONObject jsonObject = new JSONObject(new String(responseBody));
				Util.Log("ltf", "orderBack==============" + jsonObject);
				int code = jsonObject.optInt("status_code");
				if (code == 200) {	
					// payType is read when the response arrives. With 3 the server settles the
					// payment, so a tip is shown and the screen closes. With any other type, data
					// is the payment object, passed on as a JSON string.
					if (payType == 3) {
						Util.Tip(mContext, jsonObject.optString("message"));
						finish();
					} else {
						JSONObject dataObj = jsonObject.getJSONObject("data");
						Pingpp.createPayment(mContext, dataObj.toString());
					}
				} else {
					Util.Tip(mContext, jsonObject.optString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			try {	
				// Here a 401 only shows a failure tip; unlike the other screens, no token refresh
				// or retry happens.
				if (statusCode == 401) {
					hideLoadingDialog();
					Util.Tip(mContext, "支付失败");
				} else {
					hideLoadingDialog();
					if (responseBody != null) {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						Util.Tip(mContext, jsonObject.optString("message"));
					} else {
						Util.Tip(mContext, "支付失败");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	};

	@Override     
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.Log("ltf", "requestCode============" + requestCode);
		//支付页面返回处理  
	    if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {   
	        // The value in pay_result chooses the tip; any value besides the four listed below is
	        // shown as a failure.
	        String result = data.getExtras().getString("pay_result");
	        Util.Log("ltf", "result============" + result);
	        /* 处理返回值
	         * "success" - 支付成功
	         * "fail"    - 支付失败
	         * "cancel"  - 取消支付
	         * "invalid" - app 未安装
	         */
	        if (result.equals("success")) {
	        	Util.Tip(mContext, "支付成功");
	        	// Only a successful payment closes the screen; after cancel or fail the user stays
	        	// and can pick another type and confirm again.
	        	finish();
	        } else if (result.equals("cancel")) {
	        	Util.Tip(mContext, "支付取消");
	        } else if (result.equals("fail")) {
	        	Util.Tip(mContext, "支付失败");
	        } else if (result.equals("invalid")) {
	        	Util.Tip(mContext, "支付插件未安装");
	        } else {
	        	Util.Tip(mContext, "支付失败");
	        }
	    }
		// The superclass gets every result, whatever its request code, after the payment case has
		// been handled.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
