/*
 * Collects a name, contact, address and optional note and submits them as a join application. The
 * entered values are kept in fields after validation so that refreshBack can resend the same
 * application when the first attempt gets a 401. messageBack shows the server message and closes
 * the screen on status 200. refreshBack either replays the submit with a new token or, when it
 * fails with a body, clears the stored token and opens UserActivity.
 */
package com.ralberex.chuanglian.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.util.Util;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinMemberActivity extends ActivityBase {

    private ImageView iv_close; // 关闭
    private EditText edt_name; // 姓名
    private EditText edt_phone; // 联系方式
    private EditText edt_address; // 地址
    private EditText edt_note; // 备注
    private Button btn_commit; // 提交

    /**
     * Filled from the inputs on each submit tap and reused by refreshBack, so a replay sends the
     * values from the last tap.
     */
    private String name;
    private String phone;
    private String address;
    private String note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_member);
        initView();
    }

    // 定义控件
    private void initView() {
        iv_close = (ImageView)findViewById(R.id.iv_close); // 关闭
        iv_close.setOnClickListener(this);
        edt_name = (EditText)findViewById(R.id.edt_name); // 姓名
        edt_phone = (EditText)findViewById(R.id.edt_phone); // 联系方式
        edt_address = (EditText)findViewById(R.id.edt_address); // 地址
        edt_note = (EditText)findViewById(R.id.edt_note); // 备注
        btn_commit = (Button)findViewById(R.id.btn_commit); // 提交
        btn_commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close: // 关闭
                finish();
                break;
            case R.id.btn_commit:
                // trim makes whitespace-only input count as empty; for example "   " in the name
                // box becomes "" and is rejected.
                name = String.valueOf(edt_name.getText()).trim();
                phone = String.valueOf(edt_phone.getText()).trim();
                address = String.valueOf(edt_address.getText()).trim();
                note = String.valueOf(edt_note.getText()).trim();
                // Fields are checked in order name, phone, address, and only the first empty one
                // is reported. An empty note is allowed and sent as "".
                if(name.equals("")) {
                    Util.Tip(mContext, "请输入您的姓名");
                } else if(phone.equals("")) {
                    Util.Tip(mContext, "请输入您的联系方式");
                } else if(address.equals("")) {
                    Util.Tip(mContext, "请输入您的地址");
                } else {
                    showLoadingDialog();
                    InternetConnectUtils.getInstance(mContext).UserJoinApply(mApplication.token, name, phone, address, note, messageBack);
                }
                break;
        }
    }

    // 加盟
    AsyncHttpResponseHandler messageBack = new AsyncHttpResponseHandler() {

        // The server message is shown for any status, but the screen closes only on status_code
        // 200.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            hideLoadingDialog();
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                Util.Log("ltf", "jsonObject==============" + jsonObject);
                Util.Tip(mContext, jsonObject.optString("message"));
                if(jsonObject.optInt("status_code") == 200) {
                    finish(); // 关闭
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            try {
                Util.Log("ltf", "statusCode======"+statusCode);
                // On 401 the dialog is left up until the replayed submit, or a refresh failure,
                // hides it.
                if (statusCode == 401){
                    InternetConnectUtils.getInstance(mContext).RefreshToken(mApplication.token, refreshBack);
                } else {
                    hideLoadingDialog();
                    if(responseBody != null) {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        Util.Tip(mContext, jsonObject.optString("message"));
                    } else {
                        Util.Tip(mContext, "提交失败");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    // 刷新token
    AsyncHttpResponseHandler refreshBack = new AsyncHttpResponseHandler() {

        // On status 200 it stores the new token in the application and through spUtil, then
        // resends the application from the saved fields with messageBack as handler again.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                Util.Log("ltf", "jsonObject==============" + jsonObject);
                if(jsonObject.optInt("status_code") == 200) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    mApplication.token = data.getString("token");
                    spUtil.setMyToken(mApplication.token);
                    InternetConnectUtils.getInstance(mContext).UserJoinApply(mApplication.token, name, phone, address, note, messageBack);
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
            // A failure that carries a body clears the token saved through spUtil and opens
            // UserActivity. Without a body the user only gets a tip.
            hideLoadingDialog();
            if(responseBody != null) {
                Util.Log("ltf", new String(responseBody));
                spUtil.setMyToken("");
                startA(UserActivity.class,null,true,false,true);
            } else {
                Util.Tip(mContext, "提交失败");
            }
        }

    };

}
