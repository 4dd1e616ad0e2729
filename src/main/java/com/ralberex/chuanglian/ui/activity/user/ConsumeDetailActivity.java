/*
 * Shows the account history as a paged list, loading page 1 on open and the next page on each pull
 * of the list. messageBack parses each page into ConsumeBean rows and appends them to
 * consumeBeanList, which it clears first while isMore is false. It then recomputes totalPage from
 * the pagination total. On HTTP 401, refreshBack gets a new token and requests currentPage again.
 * The pull listener, both handlers and the adapter share consumeBeanList, currentPage, totalPage
 * and isMore, and the adapter draws each row with a sign and color chosen by its type.
 */
package com.ralberex.chuanglian.ui.activity.user;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.bean.ConsumeBean;
import com.ralberex.chuanglian.exception.NetRequestException;
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.util.Util;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeDetailActivity extends ActivityBase {

    private TextView tv_back;
    private PullToRefreshListView lv_result;
    private DataAdapter dataAdapter;
    private List<ConsumeBean> consumeBeanList = new ArrayList<>();
    /**
     * 1-based number of the page last requested. totalPage starts at 1, so a pull made before the
     * first response arrives reports that there is no more data.
     */
    private int currentPage = 1;
    private int totalPage = 1;
    /**
     * Set by the first pull that asks for a later page and not reset anywhere shown, so after that
     * every successful response appends instead of replacing.
     */
    private boolean isMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume_detail);
        initView();
        initData();
    }

    private void initView() {
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        lv_result = (PullToRefreshListView) findViewById(R.id.lv_result);
        dataAdapter = new DataAdapter();
        lv_result.setAdapter(dataAdapter);
        lv_result.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The pull gesture is used here to load more, not to reload. When no further page
                // exists, ending the refresh is posted to the handler so it runs after onRefresh
                // returns.
                if (currentPage >= totalPage) {
                    handler.post(refreshComplete);
                    Util.Tip(mContext, "无更多数据");
                } else {
                    // The page number advances before the request is sent. refreshBack resends
                    // currentPage, so a retry after a token refresh asks for this same page, and a
                    // page that fails steps it back so the next pull asks for it again.
                    currentPage ++;
                    isMore = true;
                    InternetConnectUtils.getInstance(mContext).AccountHistory(mApplication.token, currentPage, messageBack);
                }
            }
        });
    }

    private void initData() {
        // isMore is still false here, so this response replaces the list rather than appending.
        showLoadingDialog();
        InternetConnectUtils.getInstance(mContext).AccountHistory(mApplication.token, currentPage, messageBack);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private Handler handler = new Handler();
    Runnable refreshComplete = new Runnable() {
        public void run() {
            lv_result.onRefreshComplete();
        }
    };

    AsyncHttpResponseHandler messageBack = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            hideLoadingDialog();
            // Both indicators are stopped first, whatever the outcome of parsing.
            lv_result.onRefreshComplete();
            // Size before parsing, so the catch below can tell whether this page added any rows.
            int before = consumeBeanList.size();
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                Util.Log("ltf", "jsonObject==============" + jsonObject);
                if (jsonObject.optInt("status_code") == 200) {
                    if (!isMore) {
                        consumeBeanList.clear();
                    }
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    // An empty data array adds no rows, but the adapter is still notified and
                    // totalPage is still recomputed.
                    if (dataArray != null && dataArray.length() > 0) {
                        for (int i = 0; i < dataArray.length(); i ++) {
                            ConsumeBean consumeBean = new ConsumeBean();
                            consumeBean.parseJSON(dataArray.getJSONObject(i));
                            consumeBeanList.add(consumeBean);
                        }
                    }
                    dataAdapter.notifyDataSetChanged();
                    // pages hold 10 entries each
                    int total = jsonObject.getJSONObject("meta").getJSONObject("pagination").optInt("total");
                    int i = 1;
                    // Ceiling division by 10. A total of 25 gives 25/10 = 2 plus 1 for the
                    // remainder, so 3 pages. A total of 30 gives exactly 3. A total of 0 gives 0,
                    // so any pull reports no more data.
                    if (total % 10 == 0) {
                        i = 0;
                    }
                    totalPage = total / 10 + i;
                }
            } catch (JSONException e) {
                // A later page that added no rows is asked for again on the next pull.
                if (isMore && consumeBeanList.size() == before) {
                    currentPage --;
                }
                e.printStackTrace();
            } catch (NetRequestException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            lv_result.onRefreshComplete();
            try {
                Util.Log("ltf", "statusCode======" + statusCode);
                // token expired: refresh it and retry the request
                if (statusCode == 401) {
                    InternetConnectUtils.getInstance(mContext).RefreshToken(mApplication.token, refreshBack);
                } else {
                    hideLoadingDialog();
                    // A non-401 failure after a pull steps the counter back. For example, a pull
                    // from page 2 that asked for 3 and failed returns currentPage to 2, so the
                    // next pull asks for 3 again.
                    if (isMore) {
                        currentPage --;
                    }
                    // Without a body a fixed tip is shown; otherwise the server's message is
                    // shown.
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
    };
    AsyncHttpResponseHandler refreshBack = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                Util.Log("ltf", "status_code==============" + jsonObject.optInt("status_code"));
                // A new token replaces both the in-memory and the stored copy before the retry, so
                // the retry and later requests use it.
                if (jsonObject.optInt("status_code") == 200) {
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    mApplication.token = dataObj.getString("token");
                    spUtil.setMyToken(mApplication.token);
                    // currentPage is unchanged since the 401, so the retry asks for the same page
                    // and its result goes through messageBack again.
                    InternetConnectUtils.getInstance(mContext).AccountHistory(mApplication.token, currentPage, messageBack);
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
            // With a body, the stored token is cleared and UserActivity is opened; currentPage is
            // left as it was.
            if (responseBody != null) {
                Util.Log("ltf", new String(responseBody));
                spUtil.setMyToken("");
                startA(UserActivity.class, null, true, false, true);
            } else {
                Util.Tip(mContext, "获取信息失败");
            }
        }
    };

    private class DataAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The list is created at declaration, so the null checks only guard against it being
            // set to null.
            return consumeBeanList != null ? consumeBeanList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return consumeBeanList != null ? consumeBeanList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewHolder viewHolder;
            // Rows are inflated only when no recycled view is offered; recycled rows reuse the
            // TextViews kept in their ViewHolder tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_pay_history, null);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.tv_amount = (TextView) convertView.findViewById(R.id.tv_amount);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ConsumeBean consumeBean = consumeBeanList.get(position);
            viewHolder.tv_name.setText(consumeBean.getSource_name());
            viewHolder.tv_time.setText(consumeBean.getCreated_at());
            // Type 0 is shown with a plus sign in orange; every other type gets a minus sign in
            // dark gray. Each branch sets the color again because recycled rows keep their
            // previous color.
            if (consumeBean.getType() == 0) {
                viewHolder.tv_amount.setText("+" + consumeBean.getAmount());
                viewHolder.tv_amount.setTextColor(Color.parseColor("#FF590C"));
            } else {
                viewHolder.tv_amount.setText("-" + consumeBean.getAmount());
                viewHolder.tv_amount.setTextColor(Color.parseColor("#333333"));
            }
            return convertView;
        }

        class ViewHolder {
            private TextView tv_name, tv_time, tv_amount;
        }

    }
}
