/*
 * Shows the help layout with nothing loaded into it; the back text closes the screen.
 */
package com.ralberex.chuanglian.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.ui.activity.ActivityBase;

/**
 * @Description: 停车帮助: how to park, pick up and pay.
 */
public class HelpActivity extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		TextView tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The back text is the only view given the listener, so it is the only click handled here.
		if (v.getId() == R.id.tv_back) {
			finish();
		}
	}
}
