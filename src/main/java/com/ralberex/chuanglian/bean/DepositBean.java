/*
 * Holds a user's deposit state read from a server JSON reply by parseJSON, which fills the fields
 * and returns this same instance.
 */
package com.ralberex.chuanglian.bean;

import com.ralberex.chuanglian.exception.NetRequestException;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositBean extends BaseBean {

	private int is_deposited;
	private String amount;
	private int status;

	@Override
	public JSONObject toJSON() {
		return null;
	}

	@Override
	public Object parseJSON(JSONObject jsonObj) throws NetRequestException {
		// optInt yields 0 when the key is missing or not numeric, so that case counts as not
		// deposited.
		is_deposited = jsonObj.optInt("is_deposited");

		// Only the value 1 makes it read the nested deposit object; otherwise amount and status
		// keep whatever they held before, which is null and 0 on a new instance.
		if(is_deposited==1){
			JSONObject object;
			try {
				// getJSONObject throws if deposit is absent or not an object; the catch below only
				// prints it, so parseJSON still returns this with amount and status unchanged.
				object = jsonObj.getJSONObject("deposit");
				amount = object.optString("amount");
				status = object.optInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	public int getIs_deposited() {
		return is_deposited;
	}

	public void setIs_deposited(int is_deposited) {
		this.is_deposited = is_deposited;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
