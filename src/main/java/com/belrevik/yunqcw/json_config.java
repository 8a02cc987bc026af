/*
 * Reads one asset file as a JSON array of items and looks up ids by name and names by id with a
 * linear scan that returns the first match. If the file is missing or is not an array, the error
 * is printed and the list stays empty, so get_id throws for every name and get_name returns "".
 */
package com.belrevik.yunqcw;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items of a JSON file in the app's assets: an array of {"id":..,"name":..} entries.
 */
public class json_config {
    private JSONArray items = new JSONArray();

    public json_config(Context context, String file){
        try (InputStream in = context.getAssets().open(file)) {
            items = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //物品名称对应的id，没有时抛出异常
    public int get_id(String name) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("name").equals(name)) return item.getInt("id");
        }
        throw new JSONException("no item " + name);
    }

    //id对应的物品名称，没有时为空
    public String get_name(int id){
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // The opt calls skip malformed entries, and optInt defaults to 0, so an entry without
            // an id matches id 0.
            if (item != null && item.optInt("id") == id) return item.optString("name");
        }
        return "";
    }
}
