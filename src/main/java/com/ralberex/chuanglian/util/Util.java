package com.ralberex.chuanglian.util;

import android.content.Context;
import android.widget.Toast;

public class Util {

	/** Shows a short toast with the given text. */
	public static void Tip(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void Log(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
