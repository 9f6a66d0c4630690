package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Select2Util {

    private static final Select2Util INSTANCE = new Select2Util();

    public static Select2Util getInstance() {
        return INSTANCE;
    }

    /**
     * The entries as select2 data {"id", "text"}: the first entry alone for a single-select ("{}" when there is
     * none), else all of them as an array.
     */
    public String constructJSONData(HashMap<Long, String> data, boolean isSingleSelect) {
        JSONArray items = new JSONArray();
        for (Map.Entry<Long, String> entry : data.entrySet()) {
            items.put(new JSONObject().put("id", entry.getKey()).put("text", entry.getValue()));
        }
        return !isSingleSelect ? items.toString() : items.isEmpty() ? "{}" : items.getJSONObject(0).toString();
    }
}
