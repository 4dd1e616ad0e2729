/*
 * Shows a grid of recharge products fetched from the server, lets the user pick one product and
 * one of two payment channels, then creates an order and hands the returned charge data to the
 * Ping++ SDK. Product loading and order creation share one 401 recovery path: refreshBack
 * refreshes the token and repeats whichever call apiType records. selectCharge and payType hold
 * the current choices and are read both at confirm time and on retry. The payment outcome comes
 * back in onActivityResult, which closes the screen only on success.
 */
package com.ralberex.chuanglian.ui.activity.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.bean.ProductBean;
import com.ralberex.chuanglian.exception.NetRequestException;
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.util.Util;
import com.ralberex.chuanglian.widget.GridViewForScrollView;
import com.pingplusplus.android.Pingpp;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeActivity extends ActivityBase {

    private TextView tv_back, tv_amount;

    private GridViewForScrollView gv_charge;
    private DataAdapter dataAdapter;
    private List<ProductBean> productBeanList = new ArrayList<ProductBean>();

    private LinearLayout ll_alipay, ll_wechat_pay;
    private ImageView iv_alipay_select, iv_wechat_select;

    private Button btn_confirm;

    /**
     * selectCharge is a position in productBeanList, starting at the first product; payType starts
     * at 2, the value set by the ll_alipay row, while the ll_wechat_pay row sets 1.
     */
    private int selectCharge = 0;
    private int payType = 2;

    private double amount = 0;

    /**
     * apiType records which request was last sent, 1 for the product list and 2 for order
     * creation, so refreshBack knows which one to resend after a token refresh.
     */
    private int apiType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        initView();
        initData();
    }

    private void initView() {
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);

        gv_charge = (GridViewForScrollView) findViewById(R.id.gv_charge);
        dataAdapter = new DataAdapter();
        gv_charge.setAdapter(dataAdapter);

        ll_alipay = (LinearLayout) findViewById(R.id.ll_alipay);
        ll_alipay.setOnClickListener(this);
        iv_alipay_select = (ImageView) findViewById(R.id.iv_alipay_select);
        ll_wechat_pay = (LinearLayout) findViewById(R.id.ll_wechat_pay);
        ll_wechat_pay.setOnClickListener(this);
        iv_wechat_select = (ImageView) findViewById(R.id.iv_wechat_select);

        tv_amount = (TextView) findViewById(R.id.tv_amount);

        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
    }

    private void initData() {
        // The current balance is passed in by the caller as the double extra amount, defaulting to
        // 0 when absent, and is only displayed.
        amount = getIntent().getDoubleExtra("amount", 0);
        tv_amount.setText("余额:" + amount);
        showLoadingDialog();
        // apiType is set before the request so that a 401 reply is retried as a product-list load.
        apiType = 1;
        InternetConnectUtils.getInstance(mContext).ProductCharge(mApplication.token, messageBack);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.ll_alipay:
                // Each payment row only acts when the other channel is selected, flipping payType
                // and swapping the two check icons; tapping the row that is already selected does
                // nothing.
                if (payType == 1) {
                    payType = 2;
                    iv_alipay_select.setImageResource(R.drawable.icon_pay_select);
                    iv_wechat_select.setImageResource(R.drawable.icon_pay_unselect);
                }
                break;
            case R.id.ll_wechat_pay:
                if (payType == 2) {
                    payType = 1;
                    iv_alipay_select.setImageResource(R.drawable.icon_pay_unselect);
                    iv_wechat_select.setImageResource(R.drawable.icon_pay_select);
                }
                break;
            case R.id.btn_confirm:
                // Confirm is ignored until the product list has loaded, since selectCharge indexes
                // into it.
                if (productBeanList.isEmpty()) {
                    break;
                }
                showLoadingDialog();
                ProductBean productBean = productBeanList.get(selectCharge);
                apiType = 2;
                // The price is sent as a string built from getPrice, together with the product id
                // and payType.
                InternetConnectUtils.getInstance(mContext).OrderCreate(mApplication.token, productBean.getId(), payType, productBean.getPrice() + "", orderBack);
                break;
        }
    }

    AsyncHttpResponseHandler messageBack = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            hideLoadingDialog();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(new String(bytes));
                Util.Log("ltf", "jsonObject==============" + jsonObject);
                if (jsonObject.optInt("status_code") == 200) {
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    // The list is cleared before filling, so a repeated load after a token refresh
                    // replaces the products rather than appending to them.
                    productBeanList.clear();
                    if (dataArray != null && dataArray.length() > 0) {
                        for(int index = 0;index < dataArray.length();index++){
                            ProductBean productBean = new ProductBean();
                            productBean.parseJSON(dataArray.getJSONObject(index));
                            productBeanList.add(productBean);
                        }
                    }
                    // notifyDataSetChanged redraws the grid; selectCharge is not reset, so index 0
                    // is highlighted on the first load.
                    dataAdapter.notifyDataSetChanged();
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
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            try {
                Util.Log("ltf", "statusCode======" + i);
                // On 401 the loading dialog stays up, because refreshBack and the retried request
                // take over and the retry's own handler hides it.
                if (i == 401) {
                    InternetConnectUtils.getInstance(mContext).RefreshToken(mApplication.token, refreshBack);
                } else {
                    hideLoadingDialog();
                    if (bytes != null) {
                        JSONObject jsonObject = new JSONObject(new String(bytes));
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
     * Binds each ProductBean to an item_charge cell that shows its title, highlighting the cell
     * whose position equals selectCharge.
     */
    private class DataAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return (productBeanList != null) ? productBeanList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (productBeanList != null) ? productBeanList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(mContext);

            // Recycled cells reuse the ViewHolder stored in their tag, so the title view is looked
            // up only when a cell is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_charge, null);
                viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final ProductBean productBean = productBeanList.get(position);
            viewHolder.tv_title.setText(productBean.getTitle());
            // Background and text colour are set in both branches because a recycled cell may
            // still carry the other state.
            if(selectCharge == position){
                viewHolder.tv_title.setBackgroundResource(R.drawable.amount_select_bg);
                viewHolder.tv_title.setTextColor(Color.parseColor("#FFFFFF"));
            }else{
                viewHolder.tv_title.setBackgroundResource(R.drawable.amount_unselect_bg);
                viewHolder.tv_title.setTextColor(Color.parseColor("#787878"));
            }
            // A click records the cell position and redraws the whole grid, so the old highlight
            // clears and the new one appears; tapping position 2 while 0 is selected repaints both
            // cells.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectCharge = position;
                    dataAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }

        class ViewHolder {
            private TextView tv_title;
        }
    }

    //  状态码401
    AsyncHttpResponseHandler refreshBack = new AsyncHttpResponseHandler() {
        // On success the new token replaces the one in the application object and is handed to
        // spUtil, then the request named by apiType is sent again with it; that request's handler
        // hides the loading dialog.
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(new String(bytes));
                Util.Log("ltf", "status_code==============" + jsonObject.optInt("status_code"));
                if (jsonObject.optInt("status_code") == 200) {
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    mApplication.token = dataObj.getString("token");
                    spUtil.setMyToken(mApplication.token);
                    if (apiType == 1) {
                        InternetConnectUtils.getInstance(mContext).ProductCharge(mApplication.token, messageBack);
                    } else {
                        // The order is rebuilt from the current selectCharge and payType rather
                        // than from the values used on the first attempt.
                        ProductBean productBean = productBeanList.get(selectCharge);
                        InternetConnectUtils.getInstance(mContext).OrderCreate(mApplication.token, productBean.getId(), payType, productBean.getPrice() + "", orderBack);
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

        // A failed refresh that has a body clears the token in spUtil and the application object
        // and opens UserActivity; without a body only a tip is shown.
        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            hideLoadingDialog();
            if (bytes != null) {
                Util.Log("ltf", new String(bytes));
                spUtil.setMyToken("");
                mApplication.token = "";
                startA(UserActivity.class, null, true, false, true);
            } else {
                Util.Tip(mContext, "获取信息失败");
            }
        }
    };

    AsyncHttpResponseHandler orderBack = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            hideLoadingDialog();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(new String(bytes));
                Util.Log("ltf", "orderBack==============" + jsonObject);
                if (jsonObject.optInt("status_code") == 200) {
                    // The data object from a successful order is passed as JSON text to
                    // Pingpp.createPayment, which opens the payment flow; its outcome returns
                    // through onActivityResult.
                    Pingpp.createPayment(mContext, jsonObject.getJSONObject("data").toString());
                } else {
                    Util.Tip(mContext, jsonObject.optString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            try {
                // A 401 here ends with a payment-failed tip and no token refresh, unlike the
                // product-list handler.
                if (i == 401) {
                    hideLoadingDialog();
                    Util.Tip(mContext, "支付失败");
                } else {
                    hideLoadingDialog();
                    if (bytes != null) {
                        JSONObject jsonObject = new JSONObject(new String(bytes));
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
        Util.Log("ltf", "requestCode============" + requestCode);
        // Only results for Pingpp.REQUEST_CODE_PAYMENT are examined; a pay_result of success shows
        // a tip and closes the screen, cancel, fail and invalid each get their own tip, and any
        // other value is treated as a failure.
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            String result = data.getExtras().getString("pay_result");
            Util.Log("ltf", "result============" + result);
            if(result.equals("success")){
                Util.Tip(mContext, "支付成功");
                finish();
            }else if(result.equals("cancel")){
                Util.Tip(mContext, "支付取消");
            }else if(result.equals("fail")){
                Util.Tip(mContext, "支付失败");
            }else if(result.equals("invalid")){
                Util.Tip(mContext, "支付插件未安装");
            }else {
                Util.Tip(mContext, "支付失败");
            }
        }
        // The superclass still receives every result, including payment ones.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
