/*
 * Runs a screen that connects over Bluetooth LE to the device whose address comes in the launching
 * intent, sends it one-byte commands and shows the error codes it reports. Binding
 * BluetoothLeService starts the connection, and the GATT broadcasts caught by mGattUpdateReceiver
 * track its state. The command buttons are enabled only once services are discovered and the
 * five-second countdown has finished, whichever of the two comes last. Holding buttons 1 to 6 sets
 * isSend, and a 500 ms timer then posts to handler, which writes the shared one-byte buffer to the
 * service. Incoming data is read as a number, and known codes open a bottom hint dialog.
 */
package com.ralberex.chuanglian.ui.activity.device;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The touch listener drives the hold-to-repeat buttons 1 to 6, while onClick handles the close
 * icon and the single-shot button 0.
 */
public class DeviceManageActivity extends ActivityBase implements View.OnTouchListener {
    private final static String TAG = "ltf";
    private TextView tv_state;
    private Button btn_operate0, btn_operate1, btn_operate2, btn_operate3, btn_operate4, btn_operate5,
            btn_operate6, btn_confirm;
    private BluetoothLeService mBluetoothLeService;
    /**
     * getStringExtra returns null when the extra is absent, so imei can end up null despite its
     * empty default.
     */
    private String mDeviceAddress, imei = "";
    public static final String EXTRAS_DEVICE_TOPIC = "DEVICE_TOPIC";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_IMEI = "DEVICE_IMEI";
    /**
     * Set true only on ACTION_GATT_SERVICES_DISCOVERED, not on the bare GATT connect, and cleared
     * on disconnect.
     */
    private boolean mConnected = false;
    /**
     * Becomes true when the countdown ends, and together with mConnected decides when the buttons
     * are enabled.
     */
    private boolean countDownFlag = false;
    /**
     * True while a hold button is pressed on a connected device, and read by the timer thread to
     * decide whether to post a send.
     */
    private boolean isSend = false;
    private Timer timer;
    /**
     * One command buffer shared by button 0 and the hold buttons, so whatever byte was stored last
     * is what gets written.
     */
    private byte[] bytes = new byte[1];
    private Dialog hintDialog;
    private TextView tv_hint;
    private ImageView iv_close;
    private Map<String, String> errorMap;
    /**
     * Keeps a second show() from being called while the hint dialog is open, and is cleared only
     * by the confirm button.
     */
    private boolean isShow = false;

    /**
     * Each byte is masked to 0..255 first, because a raw negative byte would print as eight hex
     * digits. Single digits are zero-padded, so {0x0A, 0xFF} gives "0AFF". An empty array gives
     * "".
     */
    public static String bytesToHexString(byte[] src) {
        String hexString = "";
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() == 1) {
                hv = "0" + hv;
            }
            hexString = hexString + hv.toUpperCase();

        }
        return hexString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manage);
        countDownTimer.start();
        final Intent intent = getIntent();
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        imei = intent.getStringExtra(EXTRAS_DEVICE_IMEI);
        type = intent.getIntExtra("type", 1);

        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        tv_state = (TextView) findViewById(R.id.tv_state);

        btn_operate0 = (Button) findViewById(R.id.btn_operate0);
        btn_operate0.setOnClickListener(this);
        // All command buttons start disabled until startStopCar runs.
        btn_operate0.setEnabled(false);
        btn_operate1 = (Button) findViewById(R.id.btn_operate1);
        btn_operate1.setOnTouchListener(this);
        btn_operate1.setEnabled(false);
        btn_operate2 = (Button) findViewById(R.id.btn_operate2);
        btn_operate2.setOnTouchListener(this);
        btn_operate2.setEnabled(false);
        btn_operate3 = (Button) findViewById(R.id.btn_operate3);
        btn_operate3.setOnTouchListener(this);
        btn_operate3.setEnabled(false);
        btn_operate4 = (Button) findViewById(R.id.btn_operate4);
        btn_operate4.setOnTouchListener(this);
        btn_operate4.setEnabled(false);
        btn_operate5 = (Button) findViewById(R.id.btn_operate5);
        btn_operate5.setOnTouchListener(this);
        btn_operate5.setEnabled(false);
        btn_operate6 = (Button) findViewById(R.id.btn_operate6);
        btn_operate6.setOnTouchListener(this);
        btn_operate6.setEnabled(false);


        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed, and the connect call happens later in
        // onServiceConnected.
        Log.d(TAG, "Try to bindService=" + bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE));
        // Registered here and unregistered in onDestroy, so both happen once per activity
        // instance.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        timer = new Timer();
        // The timer thread never touches Bluetooth or views directly. It only posts message 1, so
        // every write happens on the main thread through handler. While a button is held, the
        // command is resent about twice a second.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isSend && mConnected) {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }
        }, new Date(), 500);
        // Keys are the decimal text of the codes the device reports, matching the "" + state
        // lookup in the receiver.
        errorMap = new HashMap<>();
        errorMap.put("101", "系统性异常101");
        errorMap.put("102", "车位控制器联网异常102");
        errorMap.put("151", "立柱前移时有障碍异常151");
        errorMap.put("152", "车平台下移时有障碍物异常152");
        errorMap.put("153", "有车时无法车位无法执行还车异常153");
        errorMap.put("154", "急停异常154");
        initHintDialog();
    }

    /**
     * Builds a title-less dialog stretched full width at the bottom of the screen. Touching
     * outside does not dismiss it, and its confirm button is what resets isShow.
     */
    private void initHintDialog() {
        hintDialog = new Dialog(mContext);
        hintDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View hintView = LayoutInflater.from(mContext).inflate(R.layout.dialog_hint, null);
        hintDialog.setContentView(hintView);
        hintDialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = hintDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        tv_hint = (TextView) hintView.findViewById(R.id.tv_hint);
        btn_confirm = (Button) hintView.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShow = false;
                hintDialog.dismiss();
            }
        });
    }

    /**
     * Called from both onFinish and the services-discovered branch, so the buttons are enabled by
     * whichever event arrives second.
     */
    private void startStopCar() {
        ShowConnectMessage("连接成功");
        btn_operate0.setEnabled(true);
        btn_operate1.setEnabled(true);
        btn_operate2.setEnabled(true);
        btn_operate3.setEnabled(true);
        btn_operate4.setEnabled(true);
        btn_operate5.setEnabled(true);
        btn_operate6.setEnabled(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.btn_operate0:
                // Button 0 writes 0xBB once per click, with no repeat through the timer.
                bytes[0] = (byte) 0xBB;
                Util.Log(TAG, "send============" + bytes[0]);
                mBluetoothLeService.WriteValue(bytes);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the field after close makes any message still queued to handler skip its write.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
            mBluetoothLeService = null;
        }
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        if (timer != null) {
            timer.cancel();
        }
        countDownTimer.cancel();
        Log.d(TAG, "We are in destroy");
    }

    private void ShowConnectMessage(String content) {
        tv_state.setText(content);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only because the service hands back its LocalBinder, which means it
            // runs in this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            Log.e(TAG, "mBluetoothLeService is okay");
            Util.Log(TAG, "mDeviceAddress=========" + mDeviceAddress);
            // The outcome of connect arrives later as broadcasts handled by mGattUpdateReceiver.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // Cancel and up both stop the repeat, so a finger sliding off or an interrupted
            // gesture also stops the sending.
            case MotionEvent.ACTION_CANCEL:
                isSend = false;
                break;
            case MotionEvent.ACTION_DOWN:
                // The command byte is stored even when disconnected, but sending is only armed
                // while connected.
                if (mConnected) {
                    isSend = true;
                }
                switch (view.getId()) {
                    case R.id.btn_operate1:
                        bytes[0] = (byte) 0xC1;
                        break;
                    case R.id.btn_operate2:
                        bytes[0] = (byte) 0xC2;
                        break;
                    case R.id.btn_operate3:
                        bytes[0] = (byte) 0xC3;
                        break;
                    case R.id.btn_operate4:
                        bytes[0] = (byte) 0xC4;
                        break;
                    case R.id.btn_operate5:
                        bytes[0] = (byte) 0xC5;
                        break;
                    case R.id.btn_operate6:
                        bytes[0] = (byte) 0xC6;
                        break;
                    default:
                        break;

                }
                break;
            case MotionEvent.ACTION_UP:
                isSend = false;
                break;
            default:
                break;
        }
        // Returning false lets the button still process the event itself, for example its pressed
        // state.
        return false;
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        return intentFilter;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A bare GATT connection does not enable anything; the screen waits for service
            // discovery.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.e(TAG, "Only gatt, just wait");
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                ShowConnectMessage("已断开连接");
                mConnected = false;
                invalidateOptionsMenu();
                btn_operate0.setEnabled(false);
                btn_operate1.setEnabled(false);
                btn_operate2.setEnabled(false);
                btn_operate3.setEnabled(false);
                btn_operate4.setEnabled(false);
                btn_operate5.setEnabled(false);
                btn_operate6.setEnabled(false);
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Logs the value from before it is set to true below.
                Util.Log(TAG, "mConnected==========" + mConnected);
                mConnected = true;
                // If the countdown is still running, its onFinish enables the buttons instead.
                if (countDownFlag) {
                    startStopCar();
                }
                invalidateOptionsMenu();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                Log.e(TAG, "RECV DATA");
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                String val = data == null ? null : bytesToHexString(data);

                if (val != null) {
                    // The whole payload is read as one big-endian hex number, so a single byte
                    // 0x65 gives "65" and 101, and two bytes 0x00 0x97 give "0097" and 151. An empty
                    // payload, or one beyond int range, carries no code and is skipped.
                    int state = 0;
                    try {
                        state = Integer.parseInt(val, 16);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    Util.Log(TAG, "state=========" + state);
                    // The six codes in errorMap get their own message, and codes 103 to 150 get a
                    // generic message with the number. Any other value, including 0 from a failed
                    // parse, is ignored, so 120 shows the generic text and 200 shows nothing. The
                    // text is updated even while the dialog is open, so the latest code replaces
                    // the message.
                    if ((state == 101) || (state == 102) || (state == 151) || (state == 152) || (state == 153) || (state == 154)) {
                        tv_hint.setText(errorMap.get("" + state));
                        if (!isShow) {
                            hintDialog.show();
                            isShow = true;
                        }
                    } else if ((state >= 103) && (state <= 150)) {
                        tv_hint.setText("出现异常" + state);
                        if (!isShow) {
                            hintDialog.show();
                            isShow = true;
                        }
                    }
                }
            }
        }
    };
    /**
     * Created during field initialization on the main thread, so it is bound to the main looper
     * and its handleMessage runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Util.Log(TAG, "send============" + bytes[0]);
                    // The service is gone once the screen is destroyed or the service disconnects.
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.WriteValue(bytes);
                    }
                default:
                    break;
            }
        }
    };
    /**
     * Default that is overwritten from the intent's "type" extra in onCreate.
     */
    private int type = 1;
    private CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {// 5-second countdown, ticking every second
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, with a leading zero, so 4998 ms shows "04".
            tv_state.setText("0" + millisUntilFinished / 1000);
        }

        @Override
        public void onFinish() {
            // Marks the countdown as done, then enables the buttons now if the device is already
            // connected, or shows the connecting message and leaves enabling to the
            // services-discovered branch.
            countDownFlag = true;
            if (mConnected) {
                startStopCar();
            } else {
                ShowConnectMessage("连接中");
            }
        }
    };
}
