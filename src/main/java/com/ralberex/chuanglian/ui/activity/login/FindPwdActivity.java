/*
 * Lets a user reset a forgotten password by phone number: one tap asks for a verification SMS,
 * another submits the phone, new password and code. Requests go through InternetConnectUtils and
 * answer asynchronously to messageBack (SMS) or resetBack (reset). Each request shows a loading
 * dialog first, and every callback hides it. A 60-second CountDownTimer locks the SMS button and
 * is cancelled in onDestroy. A successful reset replaces the saved token and opens LoginActivity.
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
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.util.Util;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdActivity extends ActivityBase{

    
    private EditText edt_phone,edt_pwd,edt_code;
    private TextView tv_login,tv_sms,tv_reset;
    private ImageView iv_title;
    
    /**
     * Filled in onCreate before initView, which needs screenWidth to scale the title image.
     */
    private int screenHeight,screenWidth;
    private String phone="",pwd="";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        
        initView();
    }
    
    /**
     * Sizes are fractions of a 750-unit design width, and multiplying before dividing keeps
     * integer precision. On a 1080 px screen this gives 1080*115/750 = 165 px wide and 1080*21/750
     * = 30 px high, whereas 115/750 alone would truncate to 0. The cast assumes iv_title sits in a
     * LinearLayout.
     */
    private void initView(){
        iv_title=(ImageView)findViewById(R.id.iv_title);
        LinearLayout.LayoutParams ivTitleLp=(LinearLayout.LayoutParams)iv_title.getLayoutParams();
        ivTitleLp.width=screenWidth*115/750;
        ivTitleLp.height=screenWidth*21/750;
        iv_title.setLayoutParams(ivTitleLp);
        
        edt_phone=(EditText)findViewById(R.id.edt_phone);
        edt_pwd=(EditText)findViewById(R.id.edt_pwd);
        edt_code=(EditText)findViewById(R.id.edt_code);
        tv_sms=(TextView)findViewById(R.id.tv_sms);
        // The activity itself is the listener for all three views, so onClick below dispatches on
        // the view id.
        tv_sms.setOnClickListener(this);
        tv_reset=(TextView)findViewById(R.id.tv_reset);
        tv_reset.setOnClickListener(this);
        tv_login=(TextView)findViewById(R.id.tv_login);
        tv_login.setText(Html.fromHtml("<u>我有账号，去登录</u>"));
        tv_login.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tv_sms:
                // The text is trimmed, so an entry of only spaces counts as empty and gets the
                // prompt without a request.
                phone=String.valueOf(edt_phone.getText()).trim();
                if(phone.equals("")){
                    Util.Tip(mContext, "请输入手机号");
                }else{
                    //倒计时
                    timer.start();
                    
                    showLoadingDialog("");
                    // The countdown starts before the request is sent, so it runs its full 60 s
                    // whatever the reply is.
                    InternetConnectUtils.getInstance(mContext).RequestCode(phone,3, messageBack);
                }
                break;
            case R.id.tv_reset:
                phone=String.valueOf(edt_phone.getText()).trim();
                pwd=String.valueOf(edt_pwd.getText()).trim();
                String code=String.valueOf(edt_code.getText()).trim();
                // Fields are checked in the order phone, password, code. Only the first empty one
                // is reported, and nothing is sent until all three are filled.
                if(phone.equals("")){
                    Util.Tip(mContext, "请输入手机号");
                }else if(pwd.equals("")){
                    Util.Tip(mContext, "请输入密码");
                }else if(code.equals("")){
                    Util.Tip(mContext, "请输入验证码");
                }else{
                    showLoadingDialog("");
                    InternetConnectUtils.getInstance(mContext).AuthReset(phone,pwd,code, resetBack);
                }
                break;
            case R.id.tv_login:
                startA(LoginActivity.class,true,false);
                break;
        }
    }
    
    /**
     * Runs 60 s with 1 s ticks. Each tick disables tv_sms and shows whole seconds left by integer
     * division, so 42700 ms left shows 42. onFinish restores the blue, clickable button and its
     * label.
     */
    private CountDownTimer timer=new CountDownTimer(60*1000,1000){

        @Override
        public void onTick(long millisUntilFinished) {
            tv_sms.setEnabled(false);
            tv_sms.setBackgroundResource(R.drawable.send_code_grey);
            tv_sms.setText(millisUntilFinished/1000+"");
        }

        @Override
        public void onFinish() {
            tv_sms.setEnabled(true);
            tv_sms.setBackgroundResource(R.drawable.send_code_blue);
            tv_sms.setText("发送验证码");
        }
    };
    
    @Override
    protected void onDestroy() {
        // Cancelling keeps pending ticks from touching tv_sms after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }
    
    AsyncHttpResponseHandler messageBack=new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            hideLoadingDialog();
            
            try {
                JSONObject jsonObject=new JSONObject(new String(responseBody));
                Util.Log("ltf","jsonObject=============="+jsonObject);
                // status_code is read from the JSON body, not from the HTTP status. optInt yields
                // 0 when the key is absent, so such a body takes the else branch. Both branches
                // show the server's message.
                if(jsonObject.optInt("status_code")==200){
                    Util.Tip(mContext, jsonObject.optString("message"));
                }else{
                    Util.Tip(mContext, jsonObject.optString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            hideLoadingDialog();
            try {
                // With no body there is no server message, so a fixed failure prompt is shown
                // instead.
                if(responseBody!=null){
                    JSONObject jsonObject=new JSONObject(new String(responseBody));
                    Util.Tip(mContext, jsonObject.optString("message"));
                }else{
                    Util.Tip(mContext, "获取验证码失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    
    AsyncHttpResponseHandler resetBack=new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            hideLoadingDialog();
            
            try {
                JSONObject jsonObject=new JSONObject(new String(responseBody));
                Util.Log("ltf","jsonObject=============="+jsonObject);
                // Only a 200 body leads on. The saved token is overwritten before LoginActivity
                // opens, so the user signs in again with the new password.
                if(jsonObject.optInt("status_code")==200){
                    Util.Tip(mContext, jsonObject.optString("message"));
                    
                    //跳转到登录
                    spUtil.setMyToken("");//清空token
                    startA(LoginActivity.class,true,false);
                }else{
                    Util.Tip(mContext, jsonObject.optString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            hideLoadingDialog();
            try {
                // Same fallback as messageBack.onFailure, with a reset-specific prompt.
                if(responseBody!=null){
                    JSONObject jsonObject=new JSONObject(new String(responseBody));
                    Util.Tip(mContext, jsonObject.optString("message"));
                }else{
                    Util.Tip(mContext, "重置失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    
}
