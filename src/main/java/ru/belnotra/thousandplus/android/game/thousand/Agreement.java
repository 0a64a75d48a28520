/*
 * Stores the Thousand rule options in a private SharedPreferences file named after the app
 * package. The constructor loads each rule's default from resources and writes defaults only for
 * keys not yet stored, so the player's own choices survive each launch. Rules are then read by
 * resource id: the id is turned into its key string, and the stored value is returned, or the
 * default when nothing is stored.
 */
package ru.belnotra.thousandplus.android.game.thousand;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Iterator;

import ru.belnotra.cardsdk.client.configuration.GamePreferences;
import ru.belnotra.thousandplus.android.R;

public class Agreement extends GamePreferences {
	private SharedPreferences preferences;
	private Resources res;

	/**
	 * Maps each boolean rule key string to its default from resources. getBool uses this map as a
	 * fallback, and the constructor uses it to seed missing keys.
	 */
	private HashMap<String, Boolean> defBoolList = new HashMap<String, Boolean>();
	/**
	 * Maps each integer rule key string to its default, used the same way as defBoolList.
	 */
	private HashMap<String, Integer> defIntList = new HashMap<String, Integer>();

	public Agreement(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
		super(context.getPackageName() + "_preferences_thousand_agreement", 0);
		
		// The file is opened under the name and mode the superclass reports, so this object and
		// GamePreferences refer to the same store.
		preferences = context.getSharedPreferences(
				getPreferencesName(), getPreferencesMode());
		res = context.getResources();
		
		// Keys and defaults both come from resources. Renaming a key string leaves any value saved
		// under the old name in the file, and the new key starts from its default.
		defBoolList.put(res.getString(R.string.config_key_thousand_limits1), res.getBoolean(R.bool.def_value_thousand_limits1));
		defBoolList.put(res.getString(R.string.config_key_thousand_limits2), res.getBoolean(R.bool.def_value_thousand_limits2));
		defBoolList.put(res.getString(R.string.config_key_thousand_limits3), res.getBoolean(R.bool.def_value_thousand_limits3));
		defBoolList.put(res.getString(R.string.config_key_thousand_limits4), res.getBoolean(R.bool.def_value_thousand_limits4));
		
		defBoolList.put(res.getString(R.string.config_key_thousand_painting1), res.getBoolean(R.bool.def_value_thousand_painting1));
		defBoolList.put(res.getString(R.string.config_key_thousand_painting2), res.getBoolean(R.bool.def_value_thousand_painting2));
		defBoolList.put(res.getString(R.string.config_key_thousand_painting3), res.getBoolean(R.bool.def_value_thousand_painting3));
		defBoolList.put(res.getString(R.string.config_key_thousand_painting4), res.getBoolean(R.bool.def_value_thousand_painting4));
		
		defBoolList.put(res.getString(R.string.config_key_thousand_fines1), res.getBoolean(R.bool.def_value_thousand_fines1));
		defBoolList.put(res.getString(R.string.config_key_thousand_fines2), res.getBoolean(R.bool.def_value_thousand_fines2));
		defBoolList.put(res.getString(R.string.config_key_thousand_fines3), res.getBoolean(R.bool.def_value_thousand_fines3));
		defBoolList.put(res.getString(R.string.config_key_thousand_fines4), res.getBoolean(R.bool.def_value_thousand_fines4));
		defBoolList.put(res.getString(R.string.config_key_thousand_fines5), res.getBoolean(R.bool.def_value_thousand_fines5));
		
		defBoolList.put(res.getString(R.string.config_key_thousand_dark1), res.getBoolean(R.bool.def_value_thousand_dark1));
		defBoolList.put(res.getString(R.string.config_key_thousand_dark2), res.getBoolean(R.bool.def_value_thousand_dark2));
		
		defBoolList.put(res.getString(R.string.config_key_thousand_retake1), res.getBoolean(R.bool.def_value_thousand_retake1));
		defBoolList.put(res.getString(R.string.config_key_thousand_retake2), res.getBoolean(R.bool.def_value_thousand_retake2));
		defBoolList.put(res.getString(R.string.config_key_thousand_retake3), res.getBoolean(R.bool.def_value_thousand_retake3));
		defBoolList.put(res.getString(R.string.config_key_thousand_retake4), res.getBoolean(R.bool.def_value_thousand_retake4));
		defBoolList.put(res.getString(R.string.config_key_thousand_retake5), res.getBoolean(R.bool.def_value_thousand_retake5));
		
		defBoolList.put(res.getString(R.string.config_key_thousand_trumps1), res.getBoolean(R.bool.def_value_thousand_trumps1));
		defBoolList.put(res.getString(R.string.config_key_thousand_trumps2), res.getBoolean(R.bool.def_value_thousand_trumps2));
		defBoolList.put(res.getString(R.string.config_key_thousand_trumps3), res.getBoolean(R.bool.def_value_thousand_trumps3));
		
		
		// Only some rules have an integer partner key here (fines1, fines2, retake1, retake2). Any
		// other integer key falls back to 0 in getInt.
		defIntList.put(res.getString(R.string.config_key_thousand_fines1_int), res.getInteger(R.integer.def_value_thousand_fines1_int));
		defIntList.put(res.getString(R.string.config_key_thousand_fines2_int), res.getInteger(R.integer.def_value_thousand_fines2_int));
		
		defIntList.put(res.getString(R.string.config_key_thousand_retake1_int), res.getInteger(R.integer.def_value_thousand_retake1_int));
		defIntList.put(res.getString(R.string.config_key_thousand_retake2_int), res.getInteger(R.integer.def_value_thousand_retake2_int));
		
		
		SharedPreferences.Editor editor = preferences.edit();
		Iterator<String> iterator = defBoolList.keySet().iterator();
		String key = null;
		while (iterator.hasNext()) {
			key = iterator.next();
			// A key that is already present is skipped. Without this check, every construction
			// would reset the player's settings to the defaults.
			if (!preferences.contains(key)) {
				editor.putBoolean(key, defBoolList.get(key));
			}//if
		}//while
		
		iterator = defIntList.keySet().iterator();
		while (iterator.hasNext()) {
			key = iterator.next();
			if (!preferences.contains(key)) {
				editor.putInt(key, defIntList.get(key));
			}//if
		}//while
		
		// All missing defaults are written in one synchronous commit. This happens before any
		// getBool or getInt call on this instance.
		editor.commit();
	}//Agreement(Context)

	@Override
	public SharedPreferences getSharedPreferences() {
		return preferences;
	}//getSharedPreferences()
	
	/**
	 * The id is a string resource id, not a bool resource. For example,
	 * getBool(R.string.config_key_thousand_painting4) reads the stored value under that key
	 * string. If the key is unknown and unstored, the result is false.
	 */
	public boolean getBool(int id) {
		String key = getKeyStr(id);
		boolean defValue = defBoolList.containsKey(key) ? defBoolList.get(key) : false;
		return preferences.getBoolean(key, defValue);
	}//getBool(int)
	
	public int getInt(int id) {
		String key = getKeyStr(id);
		// Keys without a default entry fall back to 0.
		int defValue = defIntList.containsKey(key) ? defIntList.get(key) : 0;
		return preferences.getInt(key, defValue);
	}//getInt(int)
	
	public String getKeyStr(int id) {
		return res.getString(id);
	}//getKeyStr(int)
	
}//Agreement
