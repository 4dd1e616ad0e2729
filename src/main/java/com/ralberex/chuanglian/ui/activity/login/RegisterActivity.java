/*
 * Drives a phone-number registration screen: the user requests an SMS code, fills in phone,
 * password and code, and submits them to the server. Taps on the send, register and login views
 * all reach onClick, which checks for empty input, shows a loading dialog and hands the request to
 * InternetConnectUtils with one of two response handlers. The send-code path also starts a
 * 60-second countdown that keeps the send view disabled until it ends, and onDestroy cancels that
 * countdown. A successful registration stores the returned token, resets the deposit state on the
 * application object and closes the screen.
 */
package com.ralberex.chuanglian.ui.activity.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.bean.DepositBean;
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.util.Util;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ActivityBase {

    private ImageView iv_title;

    private EditText edt_phone, edt_pwd, edt_code;

    private TextView tv_sms, tv_register,tv_login;

    private int screenWidth;
    private int screenHeight;

    private String phone = "";
    private String pwd = "";

    /**
     * Counts down 60 seconds in 1-second ticks; each tick keeps the send view disabled and grey
     * and shows the whole seconds left by integer division, so 45300 ms remaining shows 45.
     */
    private CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            tv_sms.setEnabled(false);
            tv_sms.setBackgroundResource(R.drawable.send_code_grey);
            tv_sms.setText(millisUntilFinished / 1000 + "");
        }

        // Runs once the full minute elapses, re-enabling the send view with its blue background
        // and its original label.
        @Override
        public void onFinish() {
            tv_sms.setEnabled(true);
            tv_sms.setBackgroundResource(R.drawable.send_code_blue);
            tv_sms.setText("发送验证码");
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelling here stops further ticks from updating tv_sms after the screen is destroyed.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Screen pixel size is read before initView because the title image is sized from
        // screenWidth.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        initView();
    }

    private void initView() {
        iv_title = (ImageView) findViewById(R.id.iv_title);
        //按屏幕宽度设置标题图片的宽和高
        LinearLayout.LayoutParams ivTitleLp = (LinearLayout.LayoutParams) iv_title.getLayoutParams();
        // Scales the title to a 115 by 21 box on a 750-unit-wide layout; on a 1080 px screen that
        // is 1080*115/750 = 165 px wide and 1080*21/750 = 30 px high after integer division.
        ivTitleLp.width = screenWidth * 115 / 750;
        ivTitleLp.height = screenWidth * 21 / 750;
        iv_title.setLayoutParams(ivTitleLp);

        edt_phone = (EditText) findViewById(R.id.edt_phone);
        edt_pwd = (EditText) findViewById(R.id.edt_pwd);
        edt_code = (EditText) findViewById(R.id.edt_code);

        tv_sms = (TextView) findViewById(R.id.tv_sms);
        // This activity is the click listener for the send, register and login views, so all three
        // taps land in onClick.
        tv_sms.setOnClickListener(this);
        tv_register = (TextView) findViewById(R.id.tv_register);
        tv_register.setOnClickListener(this);
        tv_login = (TextView) findViewById(R.id.tv_login);
        // Html.fromHtml renders the u tag, so the login prompt appears underlined.
        tv_login.setText(Html.fromHtml("<u>我有账号，去登录</u>"));
        tv_login.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sms:
                phone = String.valueOf(edt_phone.getText()).trim();
                // Only the phone is required to ask for a code; because input is trimmed,
                // whitespace-only text also counts as empty.
                if (phone.equals("")) {
                    Util.Tip(mContext, "请输入手机号");
                    return;
                }
                // The countdown starts as soon as the request is sent, before any reply, so the
                // send view is locked for the next minute whatever the outcome.
                timer.start();
                showLoadingDialog("");
                InternetConnectUtils.getInstance(mContext).RequestCode(phone, 1, messageBack);
                break;
            case R.id.tv_login:
                startA(LoginActivity.class, true, false);
                break;
            case R.id.tv_register:
                phone = String.valueOf(edt_phone.getText()).trim();
                pwd = String.valueOf(edt_pwd.getText()).trim();
                String code = String.valueOf(edt_code.getText()).trim();
                // Checks run in the order phone, password, code, and the first empty one shows its
                // tip and stops, so only one message appears per tap.
                if (phone.equals("")) {
                    Util.Tip(mContext, "请输入手机号");
                    return;
                }
                if (pwd.equals("")) {
                    Util.Tip(mContext, "请输入密码");
                    return;
                }
                if (code.equals("")) {
                    Util.Tip(mContext, "请输入验证码");
                    return;
                }
                showLoadingDialog("");
                InternetConnectUtils.getInstance(mContext).Register(phone, pwd, code, registerBack);
                break;
        }
    }

    AsyncHttpResponseHandler messageBack = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            // Whatever status_code the body carries, the server's message field is shown to the
            // user; a body that is not JSON is only printed.
            hideLoadingDialog();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(new String(bytes));
                Util.Log("ltf", "jsonObject==============" + jsonObject);
                if (jsonObject.optInt("status_code") == 200) {
                    Util.Tip(mContext, jsonObject.optString("message"));
                } else {
                    Util.Tip(mContext, jsonObject.optString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            hideLoadingDialog();
            try {
                // A failure may arrive with no body, in which case a fixed tip replaces the server
                // message.
                if (bytes != null) {
                    JSONObject jsonObject = new JSONObject(new String(bytes));
                    Util.Tip(mContext, jsonObject.optString("message"));
                } else {
                    Util.Tip(mContext, "获取验证码失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    AsyncHttpResponseHandler registerBack = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            hideLoadingDialog();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(new String(bytes));
                Util.Log("ltf", "status_code==============" + jsonObject.optInt("status_code"));
                // On status 200 the data object must contain a token; if it is missing,
                // getJSONObject or getString throws and the screen stays open with no tip.
                if (jsonObject.optInt("status_code") == 200) {
                    Util.Tip(mContext, jsonObject.optString("message"));
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    // The token is kept in the application object for later requests and also
                    // handed to spUtil.setMyToken.
                    mApplication.token = dataObj.getString("token");
                    spUtil.setMyToken(mApplication.token);
                    // A new account starts with is_deposited set to 0 in a fresh DepositBean on
                    // the application object before the screen finishes.
                    DepositBean depositBean = new DepositBean();
                    depositBean.setIs_deposited(0);
                    mApplication.setDepositBean(depositBean);
                    finish();
                } else {
                    Util.Tip(mContext, jsonObject.optString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            hideLoadingDialog();
            try {
                if (bytes != null) {
                    JSONObject jsonObject = new JSONObject(new String(bytes));
                    Util.Tip(mContext, jsonObject.optString("message"));
                } else {
                    Util.Tip(mContext, "注册失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
