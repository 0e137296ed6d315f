package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for React Native's map as JS hands it over, held as the JSON that JS sent.
 */
public class ReadableNativeMap implements ReadableMap {

    private final JSONObject json;

    public ReadableNativeMap(JSONObject json) {
        this.json = json;
    }

    @Override
    public boolean hasKey(String name) {
        return json.has(name);
    }

    @Override
    public boolean getBoolean(String name) {
        // A missing or mistyped key gives false here, and NaN from getDouble and 0 from getInt
        // below, whereas React Native's map throws in these cases.
        return json.optBoolean(name);
    }

    @Override
    public double getDouble(String name) {
        return json.optDouble(name);
    }

    @Override
    public int getInt(String name) {
        return json.optInt(name);
    }

    @Override
    public String getString(String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        JSONArray array = json.optJSONArray(name);
        return array != null ? new NativeArray(array) : null;
    }

    @Override
    public ReadableMap getMap(String name) {
        JSONObject map = json.optJSONObject(name);
        return map != null ? new ReadableNativeMap(map) : null;
    }

    private static class NativeArray implements ReadableArray {
        private final JSONArray array;

        NativeArray(JSONArray array) {
            this.array = array;
        }

        @Override
        public int size() {
            return array.length();
        }

        @Override
        public int getInt(int index) {
            // An index out of range gives 0 here rather than the exception that React Native's
            // array throws.
            return array.optInt(index);
        }

        @Override
        public String getString(int index) {
            return array.isNull(index) ? null : array.optString(index);
        }

        @Override
        public ReadableArray getArray(int index) {
            JSONArray inner = array.optJSONArray(index);
            return inner != null ? new NativeArray(inner) : null;
        }

        @Override
        public ReadableMap getMap(int index) {
            JSONObject map = array.optJSONObject(index);
            return map != null ? new ReadableNativeMap(map) : null;
        }
    }
}
