/*
 * Opens the camera on resume and starts the preview once both the camera and the surface exist,
 * then tries each preview frame as a QR code. The first frame that decodes sets isHandling and
 * asks the server for that device with the stored token. A good reply opens DeviceManageActivity
 * with the device's Bluetooth address, the imei and type, and closes this screen. A failed lookup
 * clears isHandling so scanning resumes. The exception is a 401: it keeps isHandling set while the
 * token is refreshed and the lookup repeated.
 */
package com.ralberex.chuanglian.ui.activity.scan;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.http.InternetConnectUtils;
import com.ralberex.chuanglian.ui.MyApplication;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.ui.activity.device.DeviceManageActivity;
import com.ralberex.chuanglian.ui.activity.user.UserActivity;
import com.ralberex.chuanglian.util.Util;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 扫码: reads a garage's QR code (the device's imei) from the camera preview, looks
 * the device up and opens its lift control.
 */
public class MipcaActivityCapture extends ActivityBase implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private TextView tv_back;
	private SurfaceHolder holder;
	private Camera camera;
	private boolean hasSurface = false;
	/** Set while a decoded imei is being looked up, so later frames are not decoded. */
	private boolean isHandling = false;
	private final QRCodeReader reader = new QRCodeReader();
	private String imei = "";
	/**
	 * Read from the launching intent, 1 when absent, and only passed on to DeviceManageActivity.
	 */
	private int type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		type = getIntent().getIntExtra("type", 1);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open returns null when there is no back-facing camera; the screen then stays open
		// with no preview.
		camera = Camera.open();
		if (camera == null) {
			Util.Tip(mContext, "无法打开相机");
			return;
		}
		camera.setPreviewCallback(this);
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is removed before release so no frame reaches a released camera.
			// Releasing here frees the camera while the screen is hidden.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		// Called from both onResume and surfaceCreated; whichever comes second finds both ready,
		// so the two may arrive in either order.
		if (camera == null || !hasSurface) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Util.Log("ltf", "preview failed: " + e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames keep arriving while a lookup is outstanding; this guard skips them so one code
		// leads to one request.
		if (isHandling) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// The Y plane at the head of an NV21 frame is the picture's luminance.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
					0, 0, size.width, size.height, false);
			imei = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			// No code was found in this frame, so it waits for the next one.
			return;
		} finally {
			// Runs on both paths and clears the reader's state before the next frame.
			reader.reset();
		}
		Util.Log("ltf", "imei=========" + imei);
		// Set before the request goes out, so the frames that follow are skipped until a callback
		// clears it.
		isHandling = true;
		showLoadingDialog();
		InternetConnectUtils.getInstance(mContext).DeviceDetail(imei, MyApplication.token, messageBack);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_back) {
			finish();
		}
	}

	AsyncHttpResponseHandler messageBack = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			hideLoadingDialog();
			try {
				JSONObject jsonObject = new JSONObject(new String(responseBody));
				Util.Log("ltf", "jsonObject==============" + jsonObject);
				// The reply's own status_code decides, not the HTTP status. A body missing data or
				// bluetooth_mac throws JSONException and falls through to the reset below.
				if (jsonObject.optInt("status_code") == 200) {
					JSONObject dataObj = jsonObject.getJSONObject("data");
					Bundle bundle = new Bundle();
					bundle.putString(DeviceManageActivity.EXTRAS_DEVICE_ADDRESS, dataObj.getString("bluetooth_mac"));
					bundle.putString(DeviceManageActivity.EXTRAS_DEVICE_IMEI, imei);
					bundle.putInt("type", type);
					// Finishes this screen with the slide. The return leaves isHandling set, so no
					// frame is decoded while the screen closes.
					startA(DeviceManageActivity.class, bundle, true, true, false);
					return;
				}
				Util.Tip(mContext, jsonObject.optString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			isHandling = false;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			try {
				Util.Log("ltf", "statusCode======" + statusCode);
				// The dialog stays up and isHandling stays set; refreshBack repeats the lookup
				// once it has a new token.
				if (statusCode == 401) {
					InternetConnectUtils.getInstance(mContext).RefreshToken(MyApplication.token, refreshBack);
					return;
				}
				hideLoadingDialog();
				isHandling = false;
				if (responseBody != null) {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					Util.Tip(mContext, jsonObject.optString("message"));
				} else {
					Util.Tip(mContext, "获取设备信息失败");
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
				if (jsonObject.optInt("status_code") == 200) {
					// The new token goes to memory and to the preferences before the lookup is
					// repeated with it and the same imei.
					MyApplication.token = jsonObject.getJSONObject("data").getString("token");
					spUtil.setMyToken(MyApplication.token);
					InternetConnectUtils.getInstance(mContext).DeviceDetail(imei, MyApplication.token, messageBack);
				} else {
					hideLoadingDialog();
					isHandling = false;
					Util.Tip(mContext, jsonObject.optString("message"));
				}
			} catch (JSONException e) {
				hideLoadingDialog();
				isHandling = false;
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			hideLoadingDialog();
			isHandling = false;
			// A rejected refresh with a body clears the stored login and brings UserActivity back
			// to the top, closing this screen. With no body, only a toast shows and the token is
			// kept.
			if (responseBody != null) {
				Util.Log("ltf", new String(responseBody));
				spUtil.setMyToken("");
				MyApplication.token = "";
				startA(UserActivity.class, null, true, false, true);
			} else {
				Util.Tip(mContext, "获取设备信息失败");
			}
		}
	};
}
