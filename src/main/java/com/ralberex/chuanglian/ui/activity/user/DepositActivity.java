/*
 * Shows the user's deposit and lets them pay it or ask for it back, choosing the screen from the
 * deposit record held by the application. initData picks one of three states from the is_deposited
 * and status pair. In the unpaid state it fetches the deposit products and shows the first one's
 * price. The confirm button then either requests a refund or creates an order whose reply is
 * handed to Pingpp, and the payment outcome arrives in onActivityResult. The request handlers that
 * get a 401 go through refreshBack, which uses apiType to decide which call to replay.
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
import com.ralberex.chuanglian.bean.DepositBean;
import com.ralberex.chuanglian.bean.ProductBean;
import com.ralberex.chuanglian.exception.NetRequestException;
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.util.Util;
import com.pingplusplus.android.Pingpp;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositActivity extends ActivityBase {

    private TextView tv_back; // 返回
    private TextView tv_title; // 标题
    private TextView tv_amount; // 押金金额
    private TextView tv_hint; // 退款示意说明
    private LinearLayout ll_pay_type; // 支付方式
    private LinearLayout ll_alipay; // 支付宝
    private ImageView iv_alipay_select; // 支付宝是否选中
    private LinearLayout ll_wechat_pay; // 微信
    private ImageView iv_wechat_select; // 微信是否选中
    private Button btn_confirm; // 确定

    /**
     * Set only by depositMessage, from the first entry of the product list. It stays null until
     * that request succeeds, which is why confirm checks it before ordering.
     */
    private ProductBean productBean; // 产品信息
    /**
     * Read from the application in initData. Its is_deposited and status pair decides both the
     * screen and the confirm action, and a successful payment rewrites it in place.
     */
    private DepositBean depositBean; // 押金信息

    /**
     * Holds 1 or 2 and is toggled by the two pay rows, then sent as-is to OrderCreate. It starts
     * at 2, the value the alipay row sets.
     */
    private int payType = 2; // 支付类型
    /**
     * Records which request was sent last (1 product list, 2 refund, 3 order) so refreshBack can
     * replay it after a token refresh. Only 1 and 2 have a replay branch there.
     */
    private int apiType = 1; // 接口类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        // initView must run first, because initData writes into the views it looks up.
        initView();
        initData();
    }

    // 定义控件
    private void initView() {
        tv_back = (TextView)findViewById(R.id.tv_back); // 返回
        tv_back.setOnClickListener(this);
        tv_amount = (TextView)findViewById(R.id.tv_amount); // 金额
        tv_title = (TextView)findViewById(R.id.tv_title); // 标题
        tv_hint = (TextView)findViewById(R.id.tv_hint); // 退款示意说明
        ll_pay_type = (LinearLayout)findViewById(R.id.ll_pay_type); // 支付方式
        ll_alipay = (LinearLayout)findViewById(R.id.ll_alipay); // 支付宝
        ll_alipay.setOnClickListener(this);
        iv_alipay_select = (ImageView)findViewById(R.id.iv_alipay_select); // 支付宝选中
        ll_wechat_pay = (LinearLayout)findViewById(R.id.ll_wechat_pay); // 微信
        ll_wechat_pay.setOnClickListener(this);
        iv_wechat_select = (ImageView)findViewById(R.id.iv_wechat_select); // 微信选中
        btn_confirm = (Button)findViewById(R.id.btn_confirm); // 确定
        btn_confirm.setOnClickListener(this);
    }

    /**
     * Also called again from onActivityResult after a successful payment, to redraw the screen
     * from the updated depositBean.
     */
    private void initData() {
        depositBean = mApplication.getDepositBean();
        // 已交押金
        if(depositBean.getIs_deposited() == 1 && depositBean.getStatus() == 1) {
            tv_title.setText("我的押金");
            // In the two paid states the amount comes from the stored record, not from the server.
            tv_amount.setText(depositBean.getAmount());
            tv_hint.setVisibility(View.VISIBLE);
            ll_pay_type.setVisibility(View.GONE);
            btn_confirm.setText("立即退款");
        }
        // 处于退款状态
        else if(depositBean.getIs_deposited() == 1 && depositBean.getStatus() == 2) {
            tv_title.setText("我的押金");
            tv_amount.setText(depositBean.getAmount());
            tv_hint.setVisibility(View.VISIBLE);
            ll_pay_type.setVisibility(View.GONE);
            btn_confirm.setText("退款中");
        }
        // 尚未交纳押金或退款掉
        else {
            // Any other pair, for example is_deposited 0, lands here.
            tv_title.setText("缴纳押金");
            tv_hint.setVisibility(View.GONE);
            ll_pay_type.setVisibility(View.VISIBLE);
            btn_confirm.setText("确定");
            // The dialog stays up until depositMessage hides it, or until the refresh chain after
            // a 401 does.
            showLoadingDialog();
            apiType = 1;
            InternetConnectUtils.getInstance(mContext).ProductDeposit(mApplication.token, depositMessage);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back: // 返回
                finish();
                break;
            case R.id.ll_alipay: // 支付宝
                // Only acts when payType is 1, so tapping the row that is already selected changes
                // nothing. It sets 2 and swaps the two check icons.
                if(payType == 1) {
                    payType = 2;
                    iv_alipay_select.setImageResource(R.drawable.icon_pay_select);
                    iv_wechat_select.setImageResource(R.drawable.icon_pay_unselect);
                }
                break;
            case R.id.ll_wechat_pay: // 微信
                // Mirror of the row above: acts only from payType 2 and sets 1.
                if(payType == 2) {
                    payType = 1;
                    iv_alipay_select.setImageResource(R.drawable.icon_pay_unselect);
                    iv_wechat_select.setImageResource(R.drawable.icon_pay_select);
                }
                break;
            case R.id.btn_confirm: // 确定
                // 已交押金
                if(depositBean.getIs_deposited() == 1 && depositBean.getStatus() == 1) {
                    // 申请退款
                    showLoadingDialog();
                    // apiType is set before the call so that a 401 on this request makes
                    // refreshBack resend the refund.
                    apiType = 2;
                    InternetConnectUtils.getInstance(mContext).DepositApplyReturn(mApplication.token, applyReturnBack);
                }
                // 处于退款状态
                else if(depositBean.getIs_deposited() == 1 && depositBean.getStatus() == 2) {
                    Util.Tip(mContext, "请耐心等待退款");
                }
                // 尚未交纳押金或退款掉
                else {
                    // With no deposit product loaded there is nothing to order, so the tap is ignored.
                    if (productBean == null) {
                        break;
                    }
                    showLoadingDialog();
                    apiType = 3;
                    // Sends the product id, the chosen payType and the price as text; the server
                    // reply goes to orderBack.
                    InternetConnectUtils.getInstance(mContext).OrderCreate(mApplication.token, productBean.getId(), payType, productBean.getPrice()+"", orderBack);
                }
                break;
        }
    }

    // 获取所有产品
    AsyncHttpResponseHandler depositMessage = new AsyncHttpResponseHandler() {

        // Hides the dialog first, so it is closed whether the body parses or not.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            hideLoadingDialog();
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                Util.Log("ltf", "jsonObject==============" + jsonObject);
                if(jsonObject.optInt("status_code") == 200) {
                    JSONArray data = jsonObject.getJSONArray("data");
                    if(data != null && data.length() > 0) {
                        // 只读取第一项
                        for(int i = 0; i < data.length(); i++) {
                            productBean = new ProductBean();
                            productBean.parseJSON(data.getJSONObject(i));
                            tv_amount.setText(productBean.getPrice()+"");
                            return;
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
                // On 401 the dialog is left up: refreshBack replays the product request with a new
                // token, and the replayed request's handler hides it.
                if (statusCode == 401){
                    InternetConnectUtils.getInstance(mContext).RefreshToken(mApplication.token, refreshBack);
                } else {
                    hideLoadingDialog();
                    if(responseBody != null) {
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

    // 刷新token
    AsyncHttpResponseHandler refreshBack = new AsyncHttpResponseHandler() {

        // Shared by the product and refund requests. On status 200 it stores the new token and
        // reissues whichever of them apiType names.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                Util.Log("ltf", "jsonObject==============" + jsonObject);
                if(jsonObject.optInt("status_code") == 200) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // The new token goes into the application field that every request here reads,
                    // and is also saved through spUtil.
                    mApplication.token = data.getString("token");
                    spUtil.setMyToken(mApplication.token);
                    // apiType 3 has no branch, because orderBack never routes a 401 here.
                    if(apiType == 1) {
                        // 获取所有产品
                        InternetConnectUtils.getInstance(mContext).ProductDeposit(mApplication.token, depositMessage);
                    } else if(apiType == 2){
                        // 退款
                        InternetConnectUtils.getInstance(mContext).DepositApplyReturn(mApplication.token, applyReturnBack);
                    }
                } else {
                    // Only the failure paths hide the dialog. On success the replayed request's
                    // handler hides it.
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
            // A failure that carries a body clears the token in memory and in spUtil, then opens
            // UserActivity. Without a body the user only gets a tip.
            hideLoadingDialog();
            if(responseBody != null) {
                Util.Log("ltf", new String(responseBody));
                spUtil.setMyToken("");
                mApplication.token = "";
                startA(UserActivity.class,null,true,false,true);
            } else {
                Util.Tip(mContext, "获取信息失败");
            }
        }

    };

    // 退款
    AsyncHttpResponseHandler applyReturnBack = new AsyncHttpResponseHandler() {

        // Hides the dialog before parsing, as the other handlers do.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            hideLoadingDialog();
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                Util.Log("ltf", "jsonObject==============" + jsonObject);
                // An accepted refund closes the screen. depositBean is not changed here, so the
                // next visit shows whatever the application record holds.
                if(jsonObject.optInt("status_code") == 200) {
                    Util.Tip(mContext, jsonObject.optString("message"));
                    finish();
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
                if (statusCode == 401){
                    InternetConnectUtils.getInstance(mContext).RefreshToken(mApplication.token, refreshBack);
                } else {
                    hideLoadingDialog();
                    if(responseBody != null) {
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

    // 交纳
    AsyncHttpResponseHandler orderBack = new AsyncHttpResponseHandler() {

        // Receives the order created by the confirm tap with apiType 3.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            hideLoadingDialog();
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                Util.Log("ltf", "orderBack==============" + jsonObject);
                if(jsonObject.optInt("status_code") == 200) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // The data object is passed to Pingpp as JSON text. It starts the payment
                    // flow, and the outcome comes back through onActivityResult with
                    // Pingpp.REQUEST_CODE_PAYMENT.
                    Pingpp.createPayment(mContext, data.toString());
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
                // A 401 here is not refreshed; it is reported as a payment failure.
                if (statusCode == 401){
                    hideLoadingDialog();
                    Util.Tip(mContext, "支付失败");
                } else {
                    hideLoadingDialog();
                    if(responseBody != null) {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        Util.Tip(mContext, jsonObject.optString("message"));
                    } else {
                        Util.Tip(mContext, "购买失败");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.Log("ltf", "requestCode============"+requestCode);
        // Only the Pingpp request code is handled; any other result goes straight to super below.
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            //支付页面返回处理
            String result = data.getExtras().getString("pay_result");
            Util.Log("ltf", "result============"+result);
            // pay_result is compared against the four values handled below, and any other value is
            // reported as a failure.
            if (result.equals("success")) {
                Util.Tip(mContext, "支付成功");
                // On success the local record is set to deposited with status 1 and the product
                // price. initData then redraws the screen in the refund state without asking the
                // server.
                depositBean.setIs_deposited(1);
                depositBean.setAmount(productBean.getPrice()+"");
                depositBean.setStatus(1);
                initData();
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
        // Runs for every request code, after the payment branch.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
