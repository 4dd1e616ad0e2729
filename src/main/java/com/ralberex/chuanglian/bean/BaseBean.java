/*
 * Base for data beans that fill their fields from a server JSON object through parseJSON and
 * declare a toJSON conversion.
 */
package com.ralberex.chuanglian.bean;

import com.ralberex.chuanglian.exception.NetRequestException;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class BaseBean<T> implements Serializable {

	public abstract JSONObject toJSON();

	public abstract Object parseJSON(JSONObject jsonObj) throws NetRequestException;
}
