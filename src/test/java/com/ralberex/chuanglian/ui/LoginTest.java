/*
 * Covers the user centre before and after a password login, password and WeChat login,
 * registration and password reset. Each flow ends with the token either held in
 * MyApplication.token and the "myToken" preference or cleared from the preference. The inherited
 * api and smsCode helpers read the code the server sent and confirm on the server that a password
 * change took effect. One test reaches LoginActivity's private reply handlers by reflection to
 * feed them a reply directly.
 */
package com.ralberex.chuanglian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralberex.chuanglian.AppCase;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.ui.activity.login.FindPwdActivity;
import com.ralberex.chuanglian.ui.activity.login.LoginActivity;
import com.ralberex.chuanglian.ui.activity.login.RegisterActivity;
import com.ralberex.chuanglian.ui.activity.user.CommentActivity;
import com.ralberex.chuanglian.ui.activity.user.JoinMemberActivity;
import com.ralberex.chuanglian.ui.activity.user.MyCarActivity;
import com.ralberex.chuanglian.ui.activity.user.MyWalletActivity;
import com.ralberex.chuanglian.ui.activity.user.UserActivity;
import com.ralberex.chuanglian.util.SharePreferenceUtil;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import android.os.Bundle;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class LoginTest extends AppCase {

	private String storedToken(Context context) {
		// Returns an empty string when nothing is stored, so a cleared token and a missing one
		// compare alike.
		return context.getSharedPreferences(MyApplication.PREFERENCES, Context.MODE_PRIVATE).getString("myToken", "");
	}

	@Test
	public void launcherShowsLoginEntryThenTheUserAndOpensEachEntry() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// Builds the user centre from the package's launch intent. Logged out, it shows the login
		// entry and routes the wallet to the login screen.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<UserActivity> user = Robolectric.buildActivity(UserActivity.class, launch).setup();
		UserActivity home = user.get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.tv_login).getVisibility());
		click(home, R.id.tv_wallet);
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edt_phone, PHONE);
		type(login, R.id.edt_pwd, PASSWORD);
		click(login, R.id.tv_login);
		waitFor(login::isFinishing);
		// Pausing and resuming the user centre lets it show the new login's nickname and hide the
		// login entry.
		user.pause().resume();
		waitFor(() -> text(home, R.id.tv_nickname).equals("试用车主"));
		assertEquals(View.GONE, home.findViewById(R.id.tv_login).getVisibility());

		// Once logged in, each entry opens its own screen; the two arrays match by index.
		int[] entries = {R.id.tv_wallet, R.id.tv_my_car, R.id.tv_join, R.id.tv_comment};
		Class<?>[] screens = {MyWalletActivity.class, MyCarActivity.class, JoinMemberActivity.class, CommentActivity.class};
		for (int i = 0; i < entries.length; i++) {
			click(home, entries[i]);
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void passwordLoginStoresTokenLoadsDepositAndCloses() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty phone number is refused with a toast and no loading dialog.
		click(login, R.id.tv_login);
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		type(login, R.id.edt_phone, PHONE);
		type(login, R.id.edt_pwd, "wrong");
		click(login, R.id.tv_login);
		// A wrong password toasts the server's message and stores no token.
		waitForToast("手机号或密码错误");
		assertEquals("", storedToken(login));

		type(login, R.id.edt_pwd, PASSWORD);
		click(login, R.id.tv_login);
		waitFor(login::isFinishing);
		assertEquals(MyApplication.token, storedToken(login));
		assertFalse(MyApplication.token.isEmpty());
		// Login also loads the deposit state, and this account is deposited.
		assertEquals(1, ((MyApplication) login.getApplication()).getDepositBean().getIs_deposited());
	}

	@Test
	public void aRefusalInAnHttp200ReplyHidesTheLoadingDialog() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Both reply handlers are fetched by field name. Each gets an HTTP 200 whose body carries
		// status_code 422 and must hide the loading dialog shown just before and toast the body's
		// message.
		for (String back : new String[] {"loginBack", "messageBack"}) {
			login.showLoadingDialog("");
			Field handler = LoginActivity.class.getDeclaredField(back);
			handler.setAccessible(true);
			((AsyncHttpResponseHandler) handler.get(login)).onSuccess(200, null,
					"{\"status_code\":422,\"message\":\"手机号或密码错误\"}".getBytes("UTF-8"));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void eachPreferenceUtilWritesToItsOwnFile() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		SharePreferenceUtil app = new SharePreferenceUtil(context, MyApplication.PREFERENCES);
		// Creating a second util on another file must not redirect writes made through the first.
		new SharePreferenceUtil(context, "other");
		app.setMyToken("app-token");
		assertEquals("app-token", storedToken(context));
	}

	@Test
	public void wechatReplyThroughEntryActivityLogsInOnResume() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// A SendAuth reply with the login state is packed into a bundle and sent to this package,
		// producing an intent that is then delivered to WXEntryActivity.
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = "wx-auth-code";
		resp.state = "wechat_login";
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		// The WeChat app marks its replies with this token.
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = context.getPackageName();
		args.token = "com.tencent.mm.openapi.token";
		args.content = "weixin://sendresp?appid=WECHAT_APP_ID";
		args.bundle = bundle;
		assertTrue(MMessageActV2.send(context, args));
		Intent delivered = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The entry activity finishes at once and sets LoginActivity.isAuto. The login happens
		// when a LoginActivity starts, which clears the flag and stores the token.
		assertTrue(Robolectric.buildActivity(com.ralberex.chuanglian.wxapi.WXEntryActivity.class, delivered).setup().get().isFinishing());
		assertTrue(LoginActivity.isAuto);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(login::isFinishing);
		assertFalse(LoginActivity.isAuto);
		assertEquals(MyApplication.token, storedToken(login));
		// The WeChat user from this code is not deposited.
		assertEquals(0, ((MyApplication) login.getApplication()).getDepositBean().getIs_deposited());
	}

	@Test
	public void registerWithTheServersCodeLogsIn() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.edt_phone, "13900000001");
		click(register, R.id.tv_sms);
		waitForToast("验证码已发送");
		assertFalse(register.findViewById(R.id.tv_sms).isEnabled());
		// After sending, the SMS button is disabled and shows a countdown below 60.
		assertTrue(Integer.parseInt(text(register, R.id.tv_sms)) < 60);

		type(register, R.id.edt_pwd, "secret");
		// Picks whichever of 000000 and 111111 is not the real code, so this attempt is always
		// wrong.
		type(register, R.id.edt_code, "000000".equals(smsCode("13900000001")) ? "111111" : "000000");
		click(register, R.id.tv_register);
		waitForToast("验证码错误");
		assertFalse(register.isFinishing());

		type(register, R.id.edt_code, smsCode("13900000001"));
		click(register, R.id.tv_register);
		waitFor(register::isFinishing);
		assertEquals(MyApplication.token, storedToken(register));
		// The new password then logs in on the server with status 200.
		assertEquals(200, api("login", "phone", "13900000001", "password", "secret").getInt("status_code"));
	}

	@Test
	public void passwordResetClearsTokenAndOpensLogin() throws Exception {
		FindPwdActivity reset = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		// An old token is stored first so the reset can be seen to clear it.
		reset.getSharedPreferences(MyApplication.PREFERENCES, Context.MODE_PRIVATE).edit().putString("myToken", "old").commit();
		type(reset, R.id.edt_phone, PHONE);
		click(reset, R.id.tv_sms);
		waitForToast("验证码已发送");
		type(reset, R.id.edt_pwd, "newpass");
		type(reset, R.id.edt_code, smsCode(PHONE));
		click(reset, R.id.tv_reset);
		waitFor(reset::isFinishing);
		assertEquals("", storedToken(reset));
		assertEquals(LoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
		// After the reset, the old password is refused with 422.
		assertEquals(422, api("login", "phone", PHONE, "password", PASSWORD).getInt("status_code"));
	}
}
