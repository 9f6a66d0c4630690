package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Select2Util {

    private static Select2Util instance;

    public static synchronized Select2Util getInstance() {
        if (instance == null) {
            instance = new Select2Util();
        }
        return instance;
    }

    /**
     * The entries as select2 data {"id", "text"}: the first entry alone for a single-select
     * ("{}" when there is none), else all of them as an array.
     */
    public String constructJSONData(HashMap<Long, String> data, boolean isSingleSelect) {
        JSONArray items = new JSONArray();
        for (Map.Entry<Long, String> entry : data.entrySet()) {
            items.put(new JSONObject().put("id", entry.getKey()).put("text", entry.getValue()));
        }
        if (isSingleSelect) {
            return items.isEmpty() ? new JSONObject().toString() : items.getJSONObject(0).toString();
        }
        return items.toString();
    }
}
