package com.alibaba.fastjson;

/**
 * Stand-in for fastjson's JSONArray with the members this app calls, over the platform's
 * org.json.JSONArray; elements come back as JSONObject.get gives values.
 */
public class JSONArray {
    private final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int size() {
        return json.length();
    }

    public Object get(int index) {
        return JSONObject.wrap(json.opt(index));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
