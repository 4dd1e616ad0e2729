/*
 * Keeps a level number, a token string and a boolean flag in one private preferences file; each
 * setter writes synchronously, and each getter returns a default when its key is absent.
 */
package com.ralberex.chuanglian.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("CommitPrefEdits")
public class SharePreferenceUtil {
	private SharedPreferences mSharedPreferences;
	/**
	 * One editor is created in the constructor and shared by every setter, and each put is
	 * followed by commit() so the value is saved before the setter returns.
	 */
	private SharedPreferences.Editor editor;
	private String MyLEVEL = "myLevel";
	private String MyTOKEN="myToken";


	public SharePreferenceUtil(Context context, String filename) {
		mSharedPreferences = context.getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		editor = mSharedPreferences.edit();
	}


	public void setMyLEVEL(int my_level) {
		editor.putInt(MyLEVEL, my_level);
		editor.commit();
	}
	public int getMyLEVEL() {
		// Returns 0 until a level has been saved.
		return mSharedPreferences.getInt(MyLEVEL, 0);
	}
	public void setMyToken(String my_token) {
		editor.putString(MyTOKEN, my_token);
		editor.commit();
	}
	public String getMyToken() {
		return mSharedPreferences.getString(MyTOKEN, "");
	}
    /***
     *点击树
     */
	private String TREE_SELECT="tree_select";
	public void setTREE_SELECT(boolean tree_select) {
		editor.putBoolean(TREE_SELECT, tree_select);
		editor.commit();
	}
	public boolean getTREE_SELECT() {
		// Returns false until setTREE_SELECT has stored a value.
		return mSharedPreferences.getBoolean(TREE_SELECT, false);
	}

}
