package com.alibaba.fastjson;

import org.json.JSONException;

/**
 * Stand-in for fastjson's JSONObject with the members this app calls. Parsing is handed on to the
 * platform's org.json: whole numbers come back as Integer (Long past int's range), nested objects
 * and arrays as this package's JSONObject and JSONArray, JSON null and missing keys as null.
 */
public class JSONObject {
    private final org.json.JSONObject json;

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public static JSONObject parseObject(String text) {
        try {
            return new JSONObject(new org.json.JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + text, e);
        }
    }

    public Object get(String key) {
        return wrap(json.opt(key));
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value == org.json.JSONObject.NULL ? null : value;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
