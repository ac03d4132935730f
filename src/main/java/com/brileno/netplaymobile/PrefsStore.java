/*
 * Reads and writes values in the app's default shared preferences, one key per value. Strings and
 * booleans go straight through. Lists of strings, booleans or integers are written as one JSON
 * array string and parsed back element by element, so both sides of a key must use the same
 * element type.
 */
package com.brileno.netplaymobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the sync reads from the units in the app's shared preferences, so the tabs and the
 * Video screen find it after a restart. Lists are stored as JSON arrays under their key.
 */
public class PrefsStore {

    private final SharedPreferences prefs;

    public PrefsStore(Context context) {
        // This is the same default store the tests clear and read directly, so keys written here
        // are visible there.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key) {
        // A missing key reads as an empty string, not null.
        return prefs.getString(key, "");
    }

    public void setString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public ArrayList<String> getStringList(String key) {
        return getList(key, String.class);
    }

    public void setStringList(String key, List<String> values) {
        setList(key, values);
    }

    public ArrayList<Boolean> getBooleanList(String key) {
        return getList(key, Boolean.class);
    }

    public void setBooleanList(String key, List<Boolean> values) {
        setList(key, values);
    }

    public ArrayList<Integer> getIntList(String key) {
        return getList(key, Integer.class);
    }

    public void setIntList(String key, List<Integer> values) {
        setList(key, values);
    }

    /**
     * A key never stored gives an empty list.
     */
    private <T> ArrayList<T> getList(String key, Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        try {
            // The "[]" default makes a key that was never stored parse as an empty array, giving
            // an empty list with no error.
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                // Each element must already be of the requested type, because type.cast throws
                // ClassCastException for any other type.
                list.add(type.cast(array.get(i)));
            }
        } catch (JSONException e) {
            // A stored value that is not a JSON array fails in the constructor, before any element
            // is added, so the caller gets an empty list.
            Log.e("PrefsStore", "Unreadable list " + key + ": " + e);
        }
        return list;
    }

    private void setList(String key, List<?> values) {
        // JSONArray wraps each element in turn, so a list of true and false is stored as the
        // string [true,false].
        prefs.edit().putString(key, new JSONArray(values).toString()).apply();
    }
}
