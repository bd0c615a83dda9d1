/*
 * Persists lists of strings as JSON in the app's default shared preferences, one list per key. The
 * adapter and the collector share the key DELETED_FILES_NAMES through it.
 */
package com.obbelix.whatsappstatuscollector;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class DeletedFilesStore {
    private Context context;

    public DeletedFilesStore(Context context) {
        this.context = context;
    }

    /**
     * Returns null when nothing is stored under the key, because Gson yields null for a null JSON
     * string, so callers must treat null like an empty list.
     */
    public ArrayList<String> loadList(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        return new Gson().fromJson(preferences.getString(key, null), new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public void saveList(ArrayList<String> files, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, new Gson().toJson(files));
        editor.apply();
    }
}
