/*
 * Reads the parking record passed under the extra key carParkBean and shows its address. The
 * button opens a geo: URI at the record's position, labelled with that address, in whichever app
 * handles it. The back text closes the screen.
 */
package com.ralberex.chuanglian.ui.activity.map;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.bean.CarParkBean;
import com.ralberex.chuanglian.ui.activity.ActivityBase;
import com.ralberex.chuanglian.util.Util;

/**
 * @Description: 找车: shows where the parked car stands and hands its position to the phone's
 * map app.
 */
public class GuideActivity extends ActivityBase {

	private TextView tv_back, tv_address;
	private Button btn_navigate;
	private CarParkBean carParkBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_address = (TextView) findViewById(R.id.tv_address);
		btn_navigate = (Button) findViewById(R.id.btn_navigate);
		btn_navigate.setOnClickListener(this);

		carParkBean = (CarParkBean) getIntent().getSerializableExtra("carParkBean");
		tv_address.setText(carParkBean.getAddress());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.btn_navigate:
				String position = carParkBean.getLat() + "," + carParkBean.getLng();
				// For example, lat 31.2, lng 121.5 and address "P1 Gate" give
				// geo:31.2,121.5?q=31.2,121.5(P1%20Gate). The label is encoded so that spaces and
				// non-ASCII text stay inside the URI.
				Uri uri = Uri.parse("geo:" + position + "?q=" + position + "(" + Uri.encode(carParkBean.getAddress()) + ")");
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (ActivityNotFoundException e) {
					Util.Tip(mContext, "未安装地图应用");
				}
				break;
		}
	}
}
