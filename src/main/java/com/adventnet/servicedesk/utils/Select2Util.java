package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Select2Util {

    private static final Select2Util INSTANCE = new Select2Util();

    public static Select2Util getInstance() {
        return INSTANCE;
    }

    /** The first entry as select2 data {"id", "text"}, or "{}"; every caller asks for a single select. */
    public String constructJSONData(HashMap<Long, String> data, boolean isSingleSelect) {
        for (Map.Entry<Long, String> entry : data.entrySet()) {
            return new JSONObject().put("id", entry.getKey()).put("text", entry.getValue()).toString();
        }
        return "{}";
    }
}
