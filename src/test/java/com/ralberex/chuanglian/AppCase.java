package com.ralberex.chuanglian;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralberex.chuanglian.ui.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** Runs each test against the stand-in API server on 127.0.0.1, reset to its seed data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	protected static final String PHONE = "13800000000", PASSWORD = "123456";
	protected static ApiServer server;
	private static final ByteArrayOutputStream sms = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new ApiServer("127.0.0.1", 0, "stubs/seed.json", new PrintStream(sms, true, "UTF-8"));
			System.setProperty("chuanglian.net_host", "http://127.0.0.1:" + server.getPort() + "/api/");
		}
		server.reset();
	}

	/** Runs the main looper, a tenth of a second at a time, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Calls the stand-in server directly, as another client would; returns its reply. */
	protected static JSONObject api(String path, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
		}
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("chuanglian.net_host") + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** Logs the seeded account in, as the app holds it after a login. */
	protected static String login(String phone, String password) throws Exception {
		MyApplication.token = api("login", "phone", phone, "password", password).getJSONObject("data").getString("token");
		return MyApplication.token;
	}

	/** The code the server last sent to that phone. */
	protected static String smsCode(String phone) throws Exception {
		String out = sms.toString("UTF-8"), line = "SMS to " + phone + ": ";
		int at = out.lastIndexOf(line) + line.length();
		return out.substring(at, at + 6);
	}

	/** Parks and picks up a car with the user's token at a seeded device; returns the record. */
	protected static JSONObject parkAndPickUp(String token) throws Exception {
		api("device/start", "token", token, "imei", "860000000000001");
		return api("device/end", "token", token, "imei", "860000000000001").getJSONObject("data");
	}

	protected static String text(Activity activity, int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	protected static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** Sends one touch event to the view, near its top left corner. */
	protected static void touch(View view, int action) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}
}
