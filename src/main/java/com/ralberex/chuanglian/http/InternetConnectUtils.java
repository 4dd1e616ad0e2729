/*
 * Wraps one shared AsyncHttpClient and turns each backend call into an HTTP request. Every public
 * method packs its arguments into a HashMap, appends an endpoint path from AndroidConfig to
 * NET_HOST, and hands both to GetConnect or PostConnect. Those copy the map into RequestParams
 * through setParams and start the request asynchronously. Results reach the caller only through
 * its AsyncHttpResponseHandler. getInstance must run first, because the client is created in the
 * private constructor on the first call.
 */
package com.ralberex.chuanglian.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralberex.chuanglian.config.AndroidConfig;

import java.util.HashMap;
import java.util.Map;

public class InternetConnectUtils {
    /**
     * Static and created once, in the constructor; every request goes through this client, so its
     * timeouts and header apply to all calls.
     */
    private static AsyncHttpClient client;
    private static InternetConnectUtils netUtils;
    /**
     * Replaced by the most recent Context on each getInstance call.
     */
    private static Context context;

    private InternetConnectUtils() {
        client = new AsyncHttpClient();
        // Both values are in milliseconds, so a request waits up to 30 seconds to connect and up
        // to 30 seconds for a response.
        client.setResponseTimeout(30000);
        client.setConnectTimeout(30000);
        // Added as a default header, so it is sent with every request this client makes.
        client.addHeader("X-Requested-With", "XMLHttpRequest");
    }

    /**
     * Builds the instance only on the first call; later calls return the same object and only swap
     * in the new context.
     */
    public static InternetConnectUtils getInstance(Context ctx) {
        if (netUtils == null) netUtils = new InternetConnectUtils();
        context = ctx;
        return netUtils;
    }

    /**
     * Sends the map's entries as POST form parameters. If hashMap is null nothing is sent and
     * callBack is never called, while an empty map still sends a request with no parameters.
     */
    private void PostConnect(String action, HashMap<String, Object> hashMap, AsyncHttpResponseHandler callBack) {
        RequestParams params = new RequestParams();
        if (hashMap != null) {
            setParams(params, hashMap);
            client.post(action, params, callBack);
        }
    }

    /**
     * Same as PostConnect but sends a GET, so the parameters, token included, go into the query
     * string.
     */
    private void GetConnect(String action, HashMap<String, Object> hashMap, AsyncHttpResponseHandler callBack) {
        RequestParams params = new RequestParams();
        if (hashMap != null) {
            setParams(params, hashMap);
            client.get(action, params, callBack);
        }
    }

    private void DeleteConnect(String action, HashMap<String, Object> hashMap, AsyncHttpResponseHandler callBack) {
        RequestParams params = new RequestParams();
        if (hashMap != null) {
            setParams(params, hashMap);
            client.delete(action, params, callBack);
        }
    }

    private void setParams(RequestParams params, HashMap<String, Object> hashMap) {
        // Copies every entry under its own key; the order follows the HashMap and is not fixed.
        for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Fetches one device by its imei, with the token sent as an ordinary query parameter rather
     * than a header.
     */
    public void DeviceDetail(String imei, String token, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("imei", imei);
        hashMap.put("token", token);
        GetConnect(AndroidConfig.NET_HOST + AndroidConfig.DeviceDetail, hashMap, callBack);
    }

    public void DeviceStart(String imei, String token, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("imei", imei);
        hashMap.put("token", token);
        PostConnect(AndroidConfig.NET_HOST + AndroidConfig.DeviceStart, hashMap, callBack);
    }

    /**
     * Sends the same imei and token pair as DeviceStart and differs only in the endpoint path.
     */
    public void DeviceEnd(String imei, String token, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("imei", imei);
        hashMap.put("token", token);
        PostConnect(AndroidConfig.NET_HOST + AndroidConfig.DeviceEnd, hashMap, callBack);
    }

    /**
     * lat and lng are boxed to Double and sent as query parameters without any range check here.
     */
    public void DeviceSearch(double lat, double lng, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("lat", lat);
        hashMap.put("lng", lng);
        GetConnect(AndroidConfig.NET_HOST + AndroidConfig.DeviceSearch, hashMap, callBack);
    }

    /**
     * type is passed through unchanged, and the server decides which values it accepts.
     */
    public void RequestCode(String phone, int type, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("phone", phone);
        hashMap.put("type", type);
        PostConnect(AndroidConfig.NET_HOST + AndroidConfig.RequestCode, hashMap, callBack);
    }

    public void Register(String phone, String password, String code, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("phone", phone);
        hashMap.put("password", password);
        hashMap.put("code", code);
        PostConnect(AndroidConfig.NET_HOST + AndroidConfig.Register, hashMap, callBack);
    }

    /**
     * Sends the same three fields as Register to a different endpoint.
     */
    public void AuthReset(String phone, String password, String code, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("phone", phone);
        hashMap.put("password", password);
        hashMap.put("code", code);
        PostConnect(AndroidConfig.NET_HOST + AndroidConfig.AuthReset, hashMap, callBack);
    }

    public void Login(String phone, String password, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("phone", phone);
        hashMap.put("password", password);
        PostConnect(AndroidConfig.NET_HOST + AndroidConfig.Login, hashMap, callBack);
    }

    /**
     * Sends only the code and no token, like Login and Register, since it is used before the user
     * has one.
     */
    public void Wechat_login_register(String code, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("code", code);
        PostConnect(AndroidConfig.NET_HOST + AndroidConfig.Wechat_login_register, hashMap, callBack);
    }

    public void UserInfo(String token, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        GetConnect(AndroidConfig.NET_HOST + AndroidConfig.UserInfo, hashMap, callBack);
    }

    public void RefreshToken(String token, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        GetConnect(AndroidConfig.NET_HOST + AndroidConfig.RefreshToken, hashMap, callBack);
    }

    public void ProductCharge(String token, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        GetConnect(AndroidConfig.NET_HOST + AndroidConfig.ProductCharge, hashMap, callBack);
    }

    public void ProductParks(String token, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        GetConnect(AndroidConfig.NET_HOST + AndroidConfig.ProductParks, hashMap, callBack);
    }



    public void AccountBalance(String token, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        GetConnect(AndroidConfig.NET_HOST + AndroidConfig.AccountBalance, hashMap, callBack);
    }

    /**
     * page is sent exactly as given and is not checked to be positive here.
     */
    public void AccountHistory(String token, int page, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        hashMap.put("page", page);
        GetConnect(AndroidConfig.NET_HOST + AndroidConfig.AccountHistory, hashMap, callBack);
    }

    public void DepositInfo(String token, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        GetConnect(AndroidConfig.NET_HOST + AndroidConfig.DepositInfo, hashMap, callBack);
    }

    public void ProductDeposit(String token, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        GetConnect(AndroidConfig.NET_HOST + AndroidConfig.ProductDeposit, hashMap, callBack);
    }

    /**
     * The body carries only the token, with no amount or deposit identifier.
     */
    public void DepositApplyReturn(String token, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        PostConnect(AndroidConfig.NET_HOST + AndroidConfig.DepositApplyReturn, hashMap, callBack);
    }





    /**
     * amount stays a String, so it reaches the server exactly as the caller formatted it, for
     * example "10.00", without any floating-point conversion.
     */
    public void OrderCreate(String token, int product_id, int payment_method, String amount, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        hashMap.put("product_id", product_id);
        hashMap.put("payment_method", payment_method);
        hashMap.put("amount", amount);
        PostConnect(AndroidConfig.NET_HOST + AndroidConfig.OrderCreate
                , hashMap, callBack);
    }

    /**
     * Posts to the same OrderCreate endpoint as OrderCreate and differs only by the extra
     * record_id field.
     */
    public void ParkOrderCreate(String token, int product_id, int payment_method, String amount, int record_id, AsyncHttpResponseHandler callBack) {
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        hashMap.put("product_id", product_id);
        hashMap.put("payment_method", payment_method);
        hashMap.put("amount", amount);
        hashMap.put("record_id", record_id);
        PostConnect(AndroidConfig.NET_HOST + AndroidConfig.OrderCreate
                , hashMap, callBack);
    }

    //申请加入
    public void UserJoinApply(String token, String name, String phone, String address, String note, AsyncHttpResponseHandler callBack) {
        // All four text fields are sent as given, and a null argument is placed in the map as
        // null.
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        hashMap.put("name", name);
        hashMap.put("phone", phone);
        hashMap.put("address", address);
        hashMap.put("note", note);
        PostConnect(AndroidConfig.NET_HOST + AndroidConfig.UserJoinApply, hashMap, callBack);
    }


    //意见反馈
    public void UserFeedback(String token, String name, String phone, String note, AsyncHttpResponseHandler callBack) {
        // Takes the same fields as UserJoinApply minus address and posts them to the feedback
        // endpoint.
        HashMap hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        hashMap.put("name", name);
        hashMap.put("phone", phone);
        hashMap.put("note", note);
        PostConnect(AndroidConfig.NET_HOST + AndroidConfig.UserFeedback, hashMap, callBack);
    }

}
