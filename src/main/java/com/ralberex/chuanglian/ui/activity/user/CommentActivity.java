/*
 * Collects a name, a contact and a note, and submits them as user feedback with the app token. All
 * three must be non-empty after trimming, and validation stops at the first empty one. messageBack
 * shows the server message and closes the screen when the body's status_code is 200. On HTTP 401,
 * refreshBack fetches a new token, stores it in memory and in spUtil, and resends the same
 * feedback. It reads the name, phone and note fields, so these must be set before the first
 * request.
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

public class CommentActivity extends ActivityBase {
    private ImageView iv_close;
    private EditText edt_name, edt_phone, edt_note;
    private Button btn_commit;
    /**
     * Trimmed inputs are kept as fields so refreshBack can resend exactly the submitted values
     * after a token refresh, without reading the edit texts again.
     */
    private String name, phone, note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        initView();
    }

    private void initView() {
        iv_close = (ImageView) findViewById(R.id.iv_close);
        // The activity itself is the listener for both views; onClick tells them apart by view id.
        iv_close.setOnClickListener(this);

        edt_name = (EditText) findViewById(R.id.edt_name);
        edt_phone = (EditText) findViewById(R.id.edt_phone);
        edt_note = (EditText) findViewById(R.id.edt_note);

        btn_commit = (Button) findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.btn_commit:
                // String.valueOf turns the Editable into text, and trim makes whitespace-only
                // input count as empty, so it fails the checks below.
                name = String.valueOf(edt_name.getText()).trim();
                phone = String.valueOf(edt_phone.getText()).trim();
                note = String.valueOf(edt_note.getText()).trim();
                // The checks run in order and break at the first failure, so only one tip appears:
                // a blank name and a blank phone show only the name prompt.
                if (name.equals("")) {
                    Util.Tip(mContext, "请输入您的姓名");
                    break;
                }
                if (phone.equals("")) {
                    Util.Tip(mContext, "请输入您的联系方式");
                    break;
                }
                if (note.equals("")) {
                    Util.Tip(mContext, "请输入内容");
                    break;
                }
                // The dialog stays up through any token refresh and retry, and every final branch
                // of the two handlers hides it.
                showLoadingDialog();
                InternetConnectUtils.getInstance(mContext).UserFeedback(mApplication.token, name, phone, note, messageBack);
                break;
        }
    }

    AsyncHttpResponseHandler messageBack = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            hideLoadingDialog();
            try {
                // If the body is not a JSON object, the exception is only printed: no tip is shown
                // and the screen stays open.
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                Util.Log("ltf", "jsonObject==============" + jsonObject);
                Util.Tip(mContext, jsonObject.optString("message"));
                // The status_code inside the body decides whether to close, not the HTTP status,
                // and the server message is shown either way.
                if (jsonObject.optInt("status_code") == 200) {
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            try {
                Util.Log("ltf", "statusCode======" + statusCode);
                // token expired: refresh it and retry the submission
                if (statusCode == 401) {
                    InternetConnectUtils.getInstance(mContext).RefreshToken(mApplication.token, refreshBack);
                } else {
                    hideLoadingDialog();
                    // Without a body, for example when no connection was made, a fixed tip
                    // replaces the server message.
                    if (responseBody != null) {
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
    AsyncHttpResponseHandler refreshBack = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                Util.Log("ltf", "status_code==============" + jsonObject.optInt("status_code"));
                // Only a body status_code of 200 carries a token; any other value ends the flow
                // with the server message.
                if (jsonObject.optInt("status_code") == 200) {
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    mApplication.token = dataObj.getString("token");
                    spUtil.setMyToken(mApplication.token);
                    // The retry reports back to messageBack, so another 401 starts another
                    // refresh.
                    InternetConnectUtils.getInstance(mContext).UserFeedback(mApplication.token, name, phone, note, messageBack);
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
            // A refresh failure with a body clears the stored token and opens UserActivity;
            // without a body only a tip is shown and the stored token is kept.
            if (responseBody != null) {
                Util.Log("ltf", new String(responseBody));
                spUtil.setMyToken("");
                startA(UserActivity.class, null, true, false, true);
            } else {
                Util.Tip(mContext, "提交失败");
            }
        }
    };
}
