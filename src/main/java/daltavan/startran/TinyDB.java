/*
 * Stores lists in the default SharedPreferences, each list as the string of one JSON array under
 * its key. Strings are kept as plain array items, while each BriefMarker becomes an object whose
 * keys the reader and writer must share. Each put replaces the whole list under the key, so
 * callers read the list, change it and write it back.
 */
package daltavan.startran;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps lists in the default SharedPreferences, one JSON array per key, so they survive a
 * restart of the app.
 */
public class TinyDB {

    private SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public ArrayList<String> getListString(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing key reads as "[]", giving an empty list instead of an error.
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Parsing stops at the first bad entry, and the items read before it are still
            // returned.
            e.printStackTrace();
        }
        return list;
    }

    public void putListString(String key, ArrayList<String> stringList) {
        preferences.edit().putString(key, new JSONArray(stringList).toString()).apply();
    }

    public ArrayList<BriefMarker> getListBriefMarker(String key) {
        ArrayList<BriefMarker> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A missing or mistyped field throws and ends the loop, so markers after that
                // entry are dropped from the result.
                list.add(new BriefMarker(o.getInt("id"), new LatLng(o.getDouble("lat"), o.getDouble("lng")),
                        o.getInt("route"), o.getDouble("headsUp"), o.getDouble("walking"),
                        o.getString("title"), o.getString("description")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void putListBriefMarker(String key, ArrayList<BriefMarker> markerList) {
        JSONArray array = new JSONArray();
        try {
            for (BriefMarker m : markerList) {
                // The key names here must match those read in getListBriefMarker, or stored
                // markers stop loading.
                array.put(new JSONObject().put("id", m.getID())
                        .put("lat", m.getLocation().latitude).put("lng", m.getLocation().longitude)
                        .put("route", m.getRouteNumber()).put("headsUp", m.getHeadsUpTime())
                        .put("walking", m.getGapTimeForWalking())
                        .put("title", m.getMarkerTitle()).put("description", m.getMarkerDescription()));
            }
        } catch (JSONException e) {
            // If a put fails, for example on a NaN time, the markers added so far are still
            // written below, replacing the whole stored list.
            e.printStackTrace();
        }
        preferences.edit().putString(key, array.toString()).apply();
    }
}
