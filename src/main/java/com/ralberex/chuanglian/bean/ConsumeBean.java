/*
 * Reads one money record (its source, time, type and amount) out of a JSON reply. The amount stays
 * the string the server sent. toJSON returns null, so the record is only ever read in.
 */
package com.ralberex.chuanglian.bean;

import com.ralberex.chuanglian.exception.NetRequestException;

import org.json.JSONObject;

public class ConsumeBean extends BaseBean {

	private String source_name;
	private String created_at;
	/** 0 is money in, anything else money out. */
	private int type;
	private String amount;

	@Override
	public JSONObject toJSON() {
		return null;
	}

	@Override
	public Object parseJSON(JSONObject jsonObj) throws NetRequestException {
		source_name = jsonObj.optString("source_name");
		created_at = jsonObj.optString("created_at");
		// A reply with no type reads as 0 through optInt, so it counts as money in.
		type = jsonObj.optInt("type");
		amount = jsonObj.optString("amount");
		return this;
	}

	public String getSource_name() {
		return source_name;
	}

	public String getCreated_at() {
		return created_at;
	}

	public int getType() {
		return type;
	}

	public String getAmount() {
		return amount;
	}
}
