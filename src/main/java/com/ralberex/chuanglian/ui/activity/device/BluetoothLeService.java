/*
 * Holds one GATT link at a time and moves it through a fixed order. A client binds, calls
 * initialize, then connect with the controller's address. The callback reports the connection and
 * starts service discovery. Once the characteristic is found, it stores it, turns on its
 * notifications and reports the link ready; only from then on does WriteValue send anything.
 * Unbinding or reconnecting closes the link and forgets the characteristic, so the order starts
 * again.
 */
package com.ralberex.chuanglian.ui.activity.device;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ralberex.chuanglian.util.Util;

import java.util.UUID;

/**
 * The BLE link to a parking-lift controller: connects by address, enables notifications on the
 * controller's characteristic, writes command bytes to it and broadcasts the link's state and
 * the bytes the controller notifies.
 */
public class BluetoothLeService extends Service {

	/**
	 * Receivers register for these exact actions; only DATA_AVAILABLE carries bytes, under
	 * EXTRA_DATA.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	/** The controller's serial service and its read/write/notify characteristic. */
	public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Bound clients call getService on it to reach this instance directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mCharacteristic;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Must run before connect. It returns false when the system has no Bluetooth manager or
	 * adapter, and connect then refuses every address.
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Returns true as soon as the attempt starts, not when the link is up; the result arrives as a
	 * broadcast. Any earlier link is closed first, so only one GATT connection is held.
	 * autoConnect false asks for a direct connection.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Util.Log("ltf", "BluetoothAdapter not initialized or no address");
			return false;
		}
		close();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return true;
	}

	/** Writes the command bytes to the controller; nothing is sent before its services are found. */
	public void WriteValue(byte[] value) {
		// Writes are dropped while there is no link or discovery has not yet stored the
		// characteristic.
		if (mBluetoothGatt == null || mCharacteristic == null) {
			return;
		}
		mCharacteristic.setValue(value);
		mBluetoothGatt.writeCharacteristic(mCharacteristic);
	}

	/**
	 * Clearing mCharacteristic too stops WriteValue until a new link has found its services again.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mCharacteristic = null;
	}

	private void broadcastUpdate(String action, byte[] data) {
		Intent intent = new Intent(action);
		if (data != null) {
			intent.putExtra(EXTRA_DATA, data);
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The status argument is not checked; only the new state decides. Discovery starts at
			// once, and its result comes back through onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED, null);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			// A failed discovery or a missing service or characteristic is only logged: no ready
			// broadcast goes out, and writes stay blocked.
			if (status != BluetoothGatt.GATT_SUCCESS || service == null || service.getCharacteristic(CHARACTERISTIC_UUID) == null) {
				Util.Log("ltf", "controller service not found, status=" + status);
				return;
			}
			mCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
			// Both steps are needed for onCharacteristicChanged to fire: the first turns on local
			// delivery, and the descriptor write asks the controller to send notifications.
			gatt.setCharacteristicNotification(mCharacteristic, true);
			BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			// This goes out as soon as the descriptor write is requested, not when it completes,
			// because writeDescriptor is asynchronous.
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Each notification is rebroadcast as it arrives, with the characteristic's current
			// bytes.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
		}
	};
}
