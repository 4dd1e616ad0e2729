/*
 * Holds the server base address and the relative endpoint paths that the HTTP helper joins onto
 * it. NET_HOST is read once, when the class loads, from the chuanglian.net_host system property,
 * and falls back to a built-in default when that property is unset. The default ends with a slash
 * and no path below starts with one, so a value supplied through the property must also end with a
 * slash. Changing a path here changes every request that uses it.
 */
package com.ralberex.chuanglian.config;

public class AndroidConfig {
	/**
	 * Being static final, it ignores the property if the property is set after this class has
	 * loaded.
	 */
	public static final String NET_HOST = System.getProperty("chuanglian.net_host", "http://203.0.113.10:8800/api/");
	public static final String ProductCharge = "product/charge"; //获取所有充电产品列表
	public static final String OrderCreate = "order/create";   //创建充电订单
	public static final String RequestCode = "request-code";
	public static final String Register = "register";
	public static final String AuthReset = "auth/reset";
	public static final String Login = "login";
	public static final String Wechat_login_register = "wechat/login-or-register";
	public static final String UserInfo = "user/info";
	public static final String UserJoinApply = "user/join-apply";  //申请合作
	public static final String DeviceSearch = "device/search";  //搜索充电桩
	public static final String DeviceEnd = "device/end";
	public static final String DeviceStart = "device/start";
	public static final String DeviceDetail = "device/detail";
	public static final String RefreshToken = "refresh-token";
	public static final String DepositInfo = "deposit/info"; //查看押金详情
	public static final String DepositApplyReturn = "deposit/apply-return"; //申请退还押金
	public static final String ProductDeposit = "product/deposit";   //获取所有押金列表
	public static final String ProductParks = "product/park"; //获取所有停车产品列表
	public static final String AccountBalance = "account/balance"; //获取用户余额
	public static final String AccountHistory = "account/history";  //查询交易历史
	public static final String UserFeedback = "user/feedback";  //意见反馈


}
