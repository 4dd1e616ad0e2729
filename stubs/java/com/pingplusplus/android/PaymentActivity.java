/*
 * Stand-in payment screen of the Ping++ stand-in: it takes no payment and answers unpaid
 * (pay_result "cancel") as soon as it opens.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

	public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("pay_result", "cancel");
		result.putExtra("error_msg", "user_cancelled");
		result.putExtra("extra_msg", "");
		setResult(RESULT_CANCELED, result);
		finish();
	}
}
