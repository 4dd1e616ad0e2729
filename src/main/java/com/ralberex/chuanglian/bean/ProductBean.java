/*
 * Reads one product's id, title and price out of a JSON reply; toJSON returns null, so the bean is
 * only ever read in.
 */
package com.ralberex.chuanglian.bean;

import com.ralberex.chuanglian.exception.NetRequestException;

import org.json.JSONObject;

public class ProductBean extends BaseBean {

	private int id;
	private String title;
	private double price;

	@Override
	public JSONObject toJSON() {
		return null;
	}

	@Override
	public Object parseJSON(JSONObject jsonObj) throws NetRequestException {
		id = jsonObj.optInt("id");
		title = jsonObj.optString("title");
		// optDouble with no fallback gives NaN when price is missing or is not a number.
		price = jsonObj.optDouble("price");
		return this;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public double getPrice() {
		return price;
	}
}
