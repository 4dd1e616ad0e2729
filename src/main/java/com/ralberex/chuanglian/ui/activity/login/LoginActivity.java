/*
 * Signs a user in either with phone and password or through WeChat authorization, and closes once
 * the account's deposit info is loaded. Both paths end in the same token handling. loginBack
 * (password) or messageBack (WeChat code) stores the returned token in mApplication and spUtil,
 * then requests DepositInfo with it. That handler saves a DepositBean into mApplication and calls
 * finish(). The loading dialog shown before the first request stays open through the second and is
 * hidden by whichever callback ends the chain. The WeChat result reaches this screen through the
 * static isAuto and code fields, which onResume checks.
 */
package com.ralberex.chuanglian.ui.activity.login;

import android.os.Bundle;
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
import com.ralberex.chuanglian.exception.NetRequestException;
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActivityBase{
    
    private EditText edt_phone,edt_pwd;
    private TextView tv_register,tv_login,tv_find_pwd;
    private ImageView iv_title,iv_wechat,iv_jiantou;
    
    /**
     * Filled in onCreate before initView, which scales two icons by screenWidth.
     */
    private int screenHeight,screenWidth;
    private String phone="",pwd="";
    
    /*微信第三方登录*/
    private IWXAPI api;
    /**
     * Static, so they outlive any one instance and can be set without a reference to it. onResume
     * sends code only while isAuto is true.
     */
    public static boolean isAuto=false;
    public static String code="";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        
        // Created here so api is set before any click can reach the WeChat case in onClick.
        api = WXAPIFactory.createWXAPI(mContext, "WECHAT_APP_ID");
        
        initView();
    }
    
    private void initView(){
        iv_title=(ImageView)findViewById(R.id.iv_title);
        
        iv_wechat=(ImageView)findViewById(R.id.iv_wechat);
        // Same 750-unit scaling as the FindPwdActivity title. On a 1080 px screen the icon is
        // 1080*43/750 = 61 px wide and 1080*41/750 = 59 px high, with integer division dropping
        // the fraction.
        LinearLayout.LayoutParams ivWechatLp=(LinearLayout.LayoutParams)iv_wechat.getLayoutParams();
        ivWechatLp.width=screenWidth*43/750;
        ivWechatLp.height=screenWidth*41/750;
        iv_wechat.setLayoutParams(ivWechatLp);
        iv_wechat.setOnClickListener(this);
        
        edt_phone=(EditText)findViewById(R.id.edt_phone);
        edt_pwd=(EditText)findViewById(R.id.edt_pwd);
        tv_register=(TextView)findViewById(R.id.tv_register);
        tv_register.setOnClickListener(this);
        tv_login=(TextView)findViewById(R.id.tv_login);
        tv_login.setOnClickListener(this);
        
        iv_jiantou=(ImageView)findViewById(R.id.iv_jiantou);
        // On a 1080 px screen this gives 37 by 40 px.
        LinearLayout.LayoutParams ivJiantouLp=(LinearLayout.LayoutParams)iv_jiantou.getLayoutParams();
        ivJiantouLp.width=screenWidth*26/750;
        ivJiantouLp.height=screenWidth*28/750;
        iv_jiantou.setLayoutParams(ivJiantouLp);
        
        tv_find_pwd=(TextView)findViewById(R.id.tv_find_pwd);
        tv_find_pwd.setText(Html.fromHtml("<u>找回密码</u>"));
        tv_find_pwd.setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // isAuto is cleared before the request, so later resumes, such as returning from another
        // screen, do not send the same code again.
        if(isAuto==true){
            isAuto=false;
            showLoadingDialog("");
            InternetConnectUtils.getInstance(mContext).Wechat_login_register(code, messageBack);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tv_login:
                phone=String.valueOf(edt_phone.getText()).trim();
                pwd=String.valueOf(edt_pwd.getText()).trim();
                // Trimmed fields are checked phone first. A blank one only prompts, and no request
                // is made.
                if(phone.equals("")){
                    Util.Tip(mContext, "请输入手机号");
                }else if(pwd.equals("")){
                    Util.Tip(mContext, "请输入密码");
                }else{
                    showLoadingDialog("");
                    InternetConnectUtils.getInstance(mContext).Login(phone,pwd,loginBack);
                }
                break;
            case R.id.iv_wechat:
                // Asks the WeChat app for user-info authorization. Nothing in this class receives
                // the reply directly; onResume acts only once isAuto has been set.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_login";
                api.sendReq(req);
                break;
            case R.id.tv_register:
                startA(RegisterActivity.class,true,false);
                break;
            case R.id.tv_find_pwd:
                startA(FindPwdActivity.class,true,false);
                break;
        }
    }
    
    /**
     * Handles the WeChat login-or-register reply with the same token steps as loginBack. On 200,
     * data.token is required, because getJSONObject and getString throw when it is missing and
     * control ends in the catch. The dialog stays open on success because depositMessageBack hides
     * it.
     */
    AsyncHttpResponseHandler messageBack=new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            
            try {
                JSONObject jsonObject=new JSONObject(new String(responseBody));
                if(jsonObject.optInt("status_code")==200){
                    Util.Tip(mContext, jsonObject.optString("message"));
                    
                    //获取token
                    JSONObject dataObj=jsonObject.getJSONObject("data");
                    mApplication.token=dataObj.getString("token");
                    spUtil.setMyToken(mApplication.token);
                    
                    // Chains the second request with the token just read; its handler decides
                    // whether the screen closes.
                    InternetConnectUtils.getInstance(mContext).DepositInfo(mApplication.token,depositMessageBack);
                }else{
                    hideLoadingDialog();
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
                // A null body gives the fixed fallback text; a body that is not JSON ends in the
                // catch with no prompt.
                if(responseBody!=null){
                    Util.Log("ltf",new String(responseBody));
                    JSONObject jsonObject=new JSONObject(new String(responseBody));
                    Util.Tip(mContext, jsonObject.optString("message"));
                }else{
                    Util.Tip(mContext, "登录失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The last step of either login path. It hides the dialog first, then on status_code 200
     * parses data into a DepositBean, stores it on mApplication and calls finish(). Any other
     * status shows a generic failure text, and the token saved earlier stays in place.
     */
    AsyncHttpResponseHandler depositMessageBack=new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            hideLoadingDialog();
            
            try {
                JSONObject jsonObject=new JSONObject(new String(responseBody));
                Util.Log("ltf","jsonObject=============="+jsonObject);
                if(jsonObject.optInt("status_code")==200){
                    DepositBean depositBean=new DepositBean();
                    depositBean.parseJSON(jsonObject.getJSONObject("data"));
                    mApplication.setDepositBean(depositBean);
                    
                    finish();
                }else{
                    Util.Tip(mContext, "登录失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NetRequestException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            try {
                Util.Log("ltf", "statusCode======" + statusCode);
                hideLoadingDialog();
                if(responseBody!=null){
                    JSONObject jsonObject=new JSONObject(new String(responseBody));
                    Util.Tip(mContext, "登录失败");
                }else{
                    Util.Tip(mContext, "登录失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Answers the password Login request and mirrors messageBack, so a change to token handling
     * belongs in both. A 200 body keeps the dialog open for the DepositInfo request; otherwise the
     * dialog is hidden and the server message shown.
     */
    AsyncHttpResponseHandler loginBack=new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject jsonObject=new JSONObject(new String(responseBody));
                if(jsonObject.optInt("status_code")==200){
                    Util.Tip(mContext, jsonObject.optString("message"));
                    
                    //获取token
                    JSONObject dataObj=jsonObject.getJSONObject("data");
                    mApplication.token=dataObj.getString("token");
                    spUtil.setMyToken(mApplication.token);
                    
                    InternetConnectUtils.getInstance(mContext).DepositInfo(mApplication.token,depositMessageBack);
                }else{
                    hideLoadingDialog();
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
                // As in messageBack.onFailure, a null body falls back to a fixed text. The raw
                // body is logged before parsing, so a reply that is not JSON is still visible in
                // the log.
                if(responseBody!=null){
                    Util.Log("ltf","responseBody=============="+new String(responseBody));
                    JSONObject jsonObject=new JSONObject(new String(responseBody));
                    Util.Tip(mContext, jsonObject.optString("message"));
                }else{
                    Util.Tip(mContext, "登录失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
