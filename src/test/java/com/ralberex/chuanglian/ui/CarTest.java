/*
 * Exercises the parked-car screen, parking payment, device search without login, QR scanning and
 * the Bluetooth lift control under Robolectric, and also the parsing of parking records. Car
 * screens depend on a parking record held by the server, started with device/start or
 * parkAndPickUp. Each next screen is built from the intent the previous one started. The scanner
 * is fed NV21 frames made by qrFrame. The lift control runs against a shadowed BluetoothGatt: lift
 * binds the BLE service, then the tests play connection, discovery and notification callbacks and
 * read back the bytes written.
 */
package com.ralberex.chuanglian.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralberex.chuanglian.AppCase;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.bean.CarParkBean;
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.activity.device.BluetoothLeService;
import com.ralberex.chuanglian.ui.activity.device.DeviceManageActivity;
import com.ralberex.chuanglian.ui.activity.map.GuideActivity;
import com.ralberex.chuanglian.ui.activity.scan.MipcaActivityCapture;
import com.ralberex.chuanglian.ui.activity.user.HelpActivity;
import com.ralberex.chuanglian.ui.activity.user.MyCarActivity;
import com.ralberex.chuanglian.ui.activity.user.PayParkActivity;

import java.time.Duration;
import java.util.Arrays;

import cz.msebera.android.httpclient.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CarTest extends AppCase {

	/**
	 * Builds the car screen and waits for the record panel to become visible, because the record
	 * is filled in after setup returns.
	 */
	private static MyCarActivity myCar() throws Exception {
		MyCarActivity car = Robolectric.buildActivity(MyCarActivity.class).setup().get();
		waitFor(() -> car.findViewById(R.id.ll_car).getVisibility() == View.VISIBLE);
		return car;
	}

	/**
	 * Gives the class name of the next activity started from the given one; each call takes that
	 * intent off the shadow's queue.
	 */
	private static String opened(android.app.Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void myCarShowsRecordAndOpensHelpGuideAndScan() throws Exception {
		// After the device is started the screen shows zero duration and a price of 5.0, and it
		// refuses payment before the car is picked up.
		api("device/start", "token", login(PHONE, PASSWORD), "imei", "860000000000001");
		MyCarActivity car = myCar();
		assertEquals("0小时0分钟", text(car, R.id.tv_duration));
		assertEquals("5.0", text(car, R.id.tv_price));
		click(car, R.id.tv_pay);
		assertEquals("请先取车，再缴费", ShadowToast.getTextOfLatestToast());
		click(car, R.id.tv_help);
		assertEquals(HelpActivity.class.getName(), opened(car));

		// The guide screen is built from the intent the car screen started, and it shows the
		// garage name and street joined by a space.
		click(car, R.id.tv_to_car);
		Intent toCar = shadowOf(car).getNextStartedActivity();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, toCar).setup().get();
		assertEquals("创联一号车库 科技路1号", text(guide, R.id.tv_address));
		click(guide, R.id.btn_navigate);
		// Navigation hands off with an ACTION_VIEW geo: URI that begins with the garage's latitude
		// and longitude.
		Intent map = shadowOf(guide).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getDataString().startsWith("geo:22.5431,114.0579"));

		click(car, R.id.tv_car_scan);
		Intent scan = shadowOf(car).getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		// The scan started from the car screen carries type 2. The scanner test below shows that
		// type passed on to the lift control.
		assertEquals(2, scan.getIntExtra("type", 0));
	}

	/**
	 * Ends the current user's parking through parkAndPickUp, opens the car screen, and builds the
	 * payment screen from the intent its pay button starts.
	 */
	private static PayParkActivity payAfterPickUp(String token) throws Exception {
		parkAndPickUp(token);
		MyCarActivity car = myCar();
		click(car, R.id.tv_pay);
		return Robolectric.buildActivity(PayParkActivity.class, shadowOf(car).getNextStartedActivity()).setup().get();
	}

	@Test
	public void parkingPaymentByBalancePaysTheRecordOrShowsShortBalance() throws Exception {
		String token = login(PHONE, PASSWORD);
		PayParkActivity pay = payAfterPickUp(token);
		// Paying 5.0 from a balance of 200 leaves 195 on the server, and the park status then
		// reads 1.
		assertEquals("￥5.0", text(pay, R.id.tv_price));
		click(pay, R.id.btn_confirm);
		waitFor(pay::isFinishing);
		assertEquals(195.0, api("account/balance", "token", token).getJSONObject("data").getDouble("amount"), 0);
		assertEquals(1, api("product/park", "token", token).getJSONObject("data").getInt("status"));

		// A user logged in with the no-balance code cannot cover the 5.0 fee, so confirm toasts
		// and the screen stays open.
		MyApplication.token = api("wechat/login-or-register", "code", "no-balance").getJSONObject("data").getString("token");
		PayParkActivity poor = payAfterPickUp(MyApplication.token);
		click(poor, R.id.btn_confirm);
		waitForToast("余额不足");
		assertFalse(poor.isFinishing());
	}

	/** An NV21 preview frame whose luminance shows the text as a QR code. */
	private static byte[] qrFrame(String text, int width, int height) throws Exception {
		// NV21 is a full-resolution luminance plane followed by interleaved chroma at half width
		// and half height, so the buffer holds width*height*3/2 bytes. For example, 640x480 needs
		// 460800.
		byte[] frame = new byte[width * height * 3 / 2];
		// 128 is neutral chroma, so the frame is grey apart from the luminance written below.
		Arrays.fill(frame, (byte) 128);
		// The writer scales the code to the requested width and height, so matrix coordinates map
		// one-to-one onto pixels.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Dark modules become luminance 0 and light ones 255.
				frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}

	@Test
	public void deviceSearchNeedsNoLoginAndListsTheNearestFirst() throws Exception {
		// The token is cleared to show that the search works logged out.
		MyApplication.token = null;
		// A one-element array lets the callback pass the body out of the anonymous class. Failure
		// also fills it, so the wait ends and the JSON parse then fails the test instead of
		// hanging.
		String[] reply = new String[1];
		InternetConnectUtils.getInstance(RuntimeEnvironment.getApplication()).DeviceSearch(22.521, 113.931, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				reply[0] = new String(responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				reply[0] = "failed " + statusCode;
			}
		});
		waitFor(() -> reply[0] != null);
		JSONObject body = new JSONObject(reply[0]);
		assertEquals(200, body.getInt("status_code"));
		// For these coordinates the reply's first entry must be the 860000000000003 device.
		assertEquals("860000000000003", body.getJSONArray("data").getJSONObject(0).getString("imei"));
	}

	@Test
	public void scannerOpensLiftControlForTheScannedDevice() throws Exception {
		login(PHONE, PASSWORD);
		// Registering a back camera lets Camera.open() return camera 0, so the test can read its
		// preview size.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class,
				new Intent().putExtra("type", 2)).setup().get();
		Camera camera = Camera.open();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Frames go straight to the preview callback. An IMEI the server does not know only
		// toasts, and a later frame is still handled. A known IMEI finishes the scanner and opens
		// the lift control with the device's address, its IMEI and the incoming type.
		capture.onPreviewFrame(qrFrame("000000000000000", size.width, size.height), camera);
		waitForToast("设备不存在");
		capture.onPreviewFrame(qrFrame("860000000000002", size.width, size.height), camera);
		waitFor(capture::isFinishing);
		Intent lift = shadowOf(capture).getNextStartedActivity();
		assertEquals(DeviceManageActivity.class.getName(), lift.getComponent().getClassName());
		assertEquals("00:11:22:33:44:02", lift.getStringExtra(DeviceManageActivity.EXTRAS_DEVICE_ADDRESS));
		assertEquals("860000000000002", lift.getStringExtra(DeviceManageActivity.EXTRAS_DEVICE_IMEI));
		assertEquals(2, lift.getIntExtra("type", 0));
	}

	/** Opens the lift control for the address with its BLE service bound, as the system binds it. */
	private static DeviceManageActivity lift(String address) {
		// Registering the service's binder for its component makes the activity's bindService call
		// receive it.
		Application app = RuntimeEnvironment.getApplication();
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(null));
		return Robolectric.buildActivity(DeviceManageActivity.class,
				new Intent().putExtra(DeviceManageActivity.EXTRAS_DEVICE_ADDRESS, address)).setup().get();
	}

	@Test
	public void liftControlConnectsThenWritesCommandsAndShowsNotifiedErrors() throws Exception {
		DeviceManageActivity lift = lift("00:11:22:33:44:01");
		// Runs posted work so that, by the next line, a GATT has been opened for the address.
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01"))
				.getBluetoothGatts().get(0);
		// A primary service with one write-and-notify characteristic and its client config
		// descriptor, using the service's UUIDs, is made discoverable before the callbacks fire.
		BluetoothGattService controller = new BluetoothGattService(BluetoothLeService.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic channel = new BluetoothGattCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		channel.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		controller.addCharacteristic(channel);
		shadowOf(gatt).addDiscoverableService(controller);
		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		// Connection and discovery are reported through the app's own callback.
		callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		View hold = lift.findViewById(R.id.btn_operate1);
		// The hold button stays disabled right after connecting. It is enabled, with the connected
		// state text, once five seconds of looper time pass.
		assertFalse(hold.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(hold.isEnabled());
		assertEquals("连接成功", text(lift, R.id.tv_state));

		// Pressing hold writes 0xC1; the write is polled for rather than checked at once.
		touch(hold, MotionEvent.ACTION_DOWN);
		waitFor(() -> Arrays.equals(new byte[] {(byte) 0xC1}, shadowOf(gatt).getLatestWrittenBytes()));
		touch(hold, MotionEvent.ACTION_UP);
		click(lift, R.id.btn_operate0);
		assertArrayEquals(new byte[] {(byte) 0xBB}, shadowOf(gatt).getLatestWrittenBytes());
		// After a real 1.2-second pause and a looper run, the latest write is still 0xBB, so after
		// release no further 0xC1 is written.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new byte[] {(byte) 0xBB}, shadowOf(gatt).getLatestWrittenBytes());

		// A notification of 0x65, which is 101, opens the hint dialog with that number in its
		// text.
		channel.setValue(new byte[] {0x65});
		callback.onCharacteristicChanged(gatt, channel);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		assertEquals("系统性异常101", ((TextView) hint.findViewById(R.id.tv_hint)).getText().toString());
	}

	@Test
	public void errorCodesShowTheirHintOnlyInTheirRanges() {
		DeviceManageActivity lift = lift("00:11:22:33:44:03");
		// Each frame arrives directly as a data-available broadcast. Codes 103, 150, 151 and 154
		// show a hint, while 100 and 155 show none; 150 and 151 sit in the second byte after a 0.
		// Values above 127 are cast to byte and arrive negative, yet the expected hints still name
		// 150, 151 and 154. An empty array, null and the four-byte frame show nothing.
		byte[][] data = {{100}, {103}, {0, (byte) 150}, {0, (byte) 151}, {(byte) 154}, {(byte) 155}, {}, null, {(byte) 0x80, 0, 0, 0}};
		String[] hints = {null, "出现异常103", "出现异常150", "立柱前移时有障碍异常151", "急停异常154", null, null, null, null};
		for (int i = 0; i < data.length; i++) {
			lift.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE).putExtra(BluetoothLeService.EXTRA_DATA, data[i]));
			shadowOf(Looper.getMainLooper()).idle();
			Dialog hint = ShadowDialog.getLatestDialog();
			if (hints[i] == null) {
				assertTrue(hint == null || !hint.isShowing());
			} else {
				assertTrue(hint.isShowing());
				assertEquals(hints[i], ((TextView) hint.findViewById(R.id.tv_hint)).getText().toString());
				// Confirming dismisses the hint, so the next check can only see a dialog opened by
				// the next frame.
				hint.findViewById(R.id.btn_confirm).performClick();
			}
		}
	}

	@Test
	public void carParkBeanReadsPlaceAndDurationAndKeepsNullEnd() throws Exception {
		CarParkBean parked = new CarParkBean();
		parked.parseJSON(new JSONObject("{\"id\":3,\"end_at\":null,\"duration\":5400,\"subtotal\":10.0,"
				+ "\"device\":{\"name\":\"库\",\"address\":\"路\",\"lat\":1.5,\"lng\":2.5}}"));
		// A JSON null end time reads back as the string "null", since org.json renders
		// JSONObject.NULL that way. 5400 seconds formats as 1 hour 30 minutes, and the address
		// joins the device name and street with a space.
		assertEquals("null", parked.getEnd_at());
		assertEquals("1小时30分钟", parked.getDurationStr());
		assertEquals("库 路", parked.getAddress());
		assertEquals(2.5, parked.getLng(), 0);
		CarParkBean bare = new CarParkBean();
		// Without a device object the address stays null, and a missing subtotal reads as 0.
		bare.parseJSON(new JSONObject("{\"id\":4,\"end_at\":\"2026-01-01 10:00:00\"}"));
		assertEquals("2026-01-01 10:00:00", bare.getEnd_at());
		assertNull(bare.getAddress());
		assertEquals(0, bare.getSubtotal(), 0);
	}
}
