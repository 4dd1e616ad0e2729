/*
 * Holds a user's profile name, avatar, reward count and parking time, filled from a server JSON
 * reply by parseJSON, which returns this same instance.
 */
package com.ralberex.chuanglian.bean;

import com.ralberex.chuanglian.exception.NetRequestException;
import com.ralberex.chuanglian.util.BigDecimalUtil;

import org.json.JSONObject;

public class UserBean extends BaseBean {
	private String nickname;
	private String avatar;
	private int rewards;
	private double hour;
	
	@Override
	public JSONObject toJSON() {
		return null;
	}
	
	@Override
	public Object parseJSON(JSONObject jsonObj) throws NetRequestException {
		// A missing key gives an empty string for optString and 0 for optInt and optLong, so after
		// parsing nickname and avatar are never null.
		nickname = jsonObj.optString("nickname");
		avatar = jsonObj.optString("avatar");
		rewards = jsonObj.optInt("rewards");
		long second = jsonObj.optLong("park_seconds");
		// Turns the parking time from seconds into hours by dividing by 3600.0 through
		// BigDecimalUtil.div, so 5400 seconds becomes 1.5 and a missing value gives 0.
		hour = BigDecimalUtil.div(second, 3600.0,1);
		return this;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getRewards() {
		return rewards;
	}

	public void setRewards(int rewards) {
		this.rewards = rewards;
	}

	public double getHour() {
		return hour;
	}

	public void setHour(double hour) {
		this.hour = hour;
	}
}
