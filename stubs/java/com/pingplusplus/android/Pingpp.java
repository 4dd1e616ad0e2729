/*
 * Stand-in for the Ping++ payment SDK (a billing service no registry serves here). It starts
 * PaymentActivity, which answers "cancel" at once: nothing here ever pays. Only a test's own call
 * can deliver another pay_result to the caller's onActivityResult.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

public class Pingpp {

	public static final int REQUEST_CODE_PAYMENT = 1;

	/** Opens the payment screen for the charge object the backend returned. */
	public static void createPayment(Activity activity, String charge) {
		Intent intent = new Intent(activity, PaymentActivity.class);
		intent.putExtra(PaymentActivity.EXTRA_CHARGE, charge);
		activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}
}
