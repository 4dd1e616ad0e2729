/*
 * Each time the screen resumes, it checks the token. When logged in, it asks for the user's info
 * and fills in the head. If the application holds no DepositBean yet, it also fetches the deposit
 * and stores it there. A 401 on either request goes through onRequestFailure to a token refresh,
 * and refreshBack repeats whichever request apiType names. A rejected refresh clears the login and
 * redraws the logged-out state. Clicks open the entries only while a token is held.
 */
package com.ralberex.chuanglian.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.bean.DepositBean;
import com.ralberex.chuanglian.bean.UserBean;
import com.ralberex.chuanglian.exception.NetRequestException;
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.MyApplication;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.ui.activity.login.LoginActivity;
import com.ralberex.chuanglian.util.Util;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 用户中心, the launcher: the user's head, or a login entry when nobody is logged in,
 * and the entries to the other screens.
 */
public class UserActivity extends ActivityBase {

	private TextView tv_login, tv_nickname, tv_rewards, tv_hour, tv_wallet, tv_my_car, tv_join, tv_comment;
	private LinearLayout ll_user;

	/** 1 user info, 2 deposit info: the request that refreshBack repeats after a token refresh. */
	private int apiType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		initView();
	}

	private void initView() {
		// Only the login text and the four entries get the listener; the name, rewards and hours
		// texts are for display only.
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_login.setOnClickListener(this);
		ll_user = (LinearLayout) findViewById(R.id.ll_user);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_rewards = (TextView) findViewById(R.id.tv_rewards);
		tv_hour = (TextView) findViewById(R.id.tv_hour);
		tv_wallet = (TextView) findViewById(R.id.tv_wallet);
		tv_wallet.setOnClickListener(this);
		tv_my_car = (TextView) findViewById(R.id.tv_my_car);
		tv_my_car.setOnClickListener(this);
		tv_join = (TextView) findViewById(R.id.tv_join);
		tv_join.setOnClickListener(this);
		tv_comment = (TextView) findViewById(R.id.tv_comment);
		tv_comment.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume: the login screens finish back to this one.
		initData();
	}

	private void initData() {
		// An empty token means logged out: the login entry shows, the user block hides and no
		// request is sent.
		boolean loggedIn = !MyApplication.token.equals("");
		tv_login.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		ll_user.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
		if (loggedIn) {
			// The callback that ends the chain hides this dialog.
			showLoadingDialog();
			apiType = 1;
			InternetConnectUtils.getInstance(mContext).UserInfo(MyApplication.token, messageBack);
		}
	}

	@Override
	public void onClick(View v) {
		// The login check comes before the switch, so while logged out every click, the login text
		// included, opens LoginActivity.
		if (MyApplication.token.equals("")) {
			// This screen is not finished, so coming back from login resumes it and initData
			// reloads.
			startA(LoginActivity.class, false, true);
			return;
		}
		switch (v.getId()) {
			case R.id.tv_wallet:
				startA(MyWalletActivity.class, false, true);
				break;
			case R.id.tv_my_car:
				startA(MyCarActivity.class, false, true);
				break;
			case R.id.tv_join:
				startA(JoinMemberActivity.class, false, true);
				break;
			case R.id.tv_comment:
				startA(CommentActivity.class, false, true);
				break;
		}
	}

	AsyncHttpResponseHandler messageBack = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			hideLoadingDialog();
			try {
				JSONObject jsonObject = new JSONObject(new String(responseBody));
				Util.Log("ltf", "jsonObject==============" + jsonObject);
				// status_code inside the body decides. A body that is not JSON or lacks data
				// throws JSONException and leaves the texts as they were.
				if (jsonObject.optInt("status_code") == 200) {
					UserBean userBean = new UserBean();
					userBean.parseJSON(jsonObject.getJSONObject("data"));
					tv_nickname.setText(userBean.getNickname());
					tv_rewards.setText("积分：" + userBean.getRewards());
					tv_hour.setText("累计停车：" + userBean.getHour() + "小时");
					// After a restart with a stored token the deposit is not known yet.
					if (mApplication.getDepositBean() == null) {
						// apiType is switched first so that a 401 here makes refreshBack repeat
						// the deposit request, not the user one. No dialog is shown for this
						// second request.
						apiType = 2;
						InternetConnectUtils.getInstance(mContext).DepositInfo(MyApplication.token, depositBack);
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
			onRequestFailure(statusCode, responseBody);
		}
	};

	AsyncHttpResponseHandler depositBack = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			hideLoadingDialog();
			try {
				JSONObject jsonObject = new JSONObject(new String(responseBody));
				Util.Log("ltf", "jsonObject==============" + jsonObject);
				// Only a 200 stores the deposit. If this fails, the application still holds none,
				// so the next user reply asks again.
				if (jsonObject.optInt("status_code") == 200) {
					DepositBean depositBean = new DepositBean();
					depositBean.parseJSON(jsonObject.getJSONObject("data"));
					mApplication.setDepositBean(depositBean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NetRequestException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			onRequestFailure(statusCode, responseBody);
		}
	};

	private void onRequestFailure(int statusCode, byte[] responseBody) {
		try {
			Util.Log("ltf", "statusCode======" + statusCode);
			// A 401 leaves the loading dialog up and asks for a new token; refreshBack then
			// repeats the request named by apiType.
			if (statusCode == 401) {
				InternetConnectUtils.getInstance(mContext).RefreshToken(MyApplication.token, refreshBack);
			} else {
				hideLoadingDialog();
				if (responseBody != null) {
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

	AsyncHttpResponseHandler refreshBack = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				JSONObject jsonObject = new JSONObject(new String(responseBody));
				Util.Log("ltf", "jsonObject==============" + jsonObject);
				if (jsonObject.optInt("status_code") == 200) {
					MyApplication.token = jsonObject.getJSONObject("data").getString("token");
					spUtil.setMyToken(MyApplication.token);
					// For example, a 401 on the deposit request left apiType at 2, so DepositInfo
					// is sent again with the new token.
					if (apiType == 1) {
						InternetConnectUtils.getInstance(mContext).UserInfo(MyApplication.token, messageBack);
					} else {
						InternetConnectUtils.getInstance(mContext).DepositInfo(MyApplication.token, depositBack);
					}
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
			if (responseBody != null) {
				// The login is dead: clear it and show the login entry.
				Util.Log("ltf", new String(responseBody));
				spUtil.setMyToken("");
				MyApplication.token = "";
				// initData now finds the token empty, so it shows the login entry and sends no
				// request that could fail again.
				initData();
			} else {
				// With no reply at all, the token is kept, so the next resume tries the same login
				// again.
				Util.Tip(mContext, "获取信息失败");
			}
		}
	};
}
