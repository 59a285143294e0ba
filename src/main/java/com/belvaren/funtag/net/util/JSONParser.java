/*
 * Turns a JSON array of one-entry objects into a ranked BestSheepsList, and gives null when the
 * input is null or isn't valid JSON.
 */
package com.belvaren.funtag.net.util;

import android.util.Log;

import com.belvaren.funtag.BestSheepsList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util to parse JSON data
 */
public class JSONParser {

    private static final String TAG = JSONParser.class.getName();

    public static BestSheepsList getSheepsList(String json) {
        if (json == null)
            return null;

        try {

            Log.e(TAG, json);

            JSONArray array = new JSONArray(json);
            BestSheepsList sheepsList = new BestSheepsList();

            for (int i = 0; i < array.length(); i++) {

                JSONObject obj = (JSONObject) array.get(i);
                // Only the first key of each object is read. Its name becomes the entry name, and
                // its value, read as a string, becomes the sheep count.
                String name = obj.keys().next();
                String sheeps = obj.getString(name);

                // Rank is the 1-based array position, so element 0 becomes "1" and element 1
                // becomes "2".
                BestSheepsList.Item item = new BestSheepsList.Item(String.valueOf(i + 1), name, sheeps);
                sheepsList.addItem(item);

            }

            return sheepsList;

        } catch (JSONException e) {
            // Parse failures fall through to the null return below, so callers can't tell bad JSON
            // from null input.
            Log.e("JSONParser", e.toString());
        }

        return null;
    }

}
