package com.ralberex.chuanglian.bean;

import com.ralberex.chuanglian.exception.NetRequestException;

import org.json.JSONObject;

/**
 * The user's latest parking record. end_at reads "null" while the car is still parked; the device
 * gives the place where it stands.
 */
public class CarParkBean extends BaseBean {

	private int id;
	private int product_id;
	/** 1 once paid. */
	private int status;
	private String end_at;
	private double subtotal;
	private long duration;
	private String address;
	private double lat;
	private double lng;

	@Override
	public JSONObject toJSON() {
		return null;
	}

	@Override
	public Object parseJSON(JSONObject jsonObj) throws NetRequestException {
		id = jsonObj.optInt("id");
		product_id = jsonObj.optInt("product_id");
		status = jsonObj.optInt("status");
		end_at = jsonObj.optString("end_at");
		subtotal = jsonObj.optDouble("subtotal", 0);
		duration = jsonObj.optLong("duration");
		JSONObject device = jsonObj.optJSONObject("device");
		if (device != null) {
			address = device.optString("name") + " " + device.optString("address");
			lat = device.optDouble("lat");
			lng = device.optDouble("lng");
		}
		return this;
	}

	/** The time parked, from its duration in seconds, e.g. 5400 gives "1小时30分钟". */
	public String getDurationStr() {
		return duration / 3600 + "小时" + duration % 3600 / 60 + "分钟";
	}

	public int getId() {
		return id;
	}

	public int getProduct_id() {
		return product_id;
	}

	public int getStatus() {
		return status;
	}

	public String getEnd_at() {
		return end_at;
	}

	public double getSubtotal() {
		return subtotal;
	}

	public String getAddress() {
		return address;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
