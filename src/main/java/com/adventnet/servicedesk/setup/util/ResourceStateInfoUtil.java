/*
 * Reads resource states, either all rows as a JSON array of id, name and ownership flag, or one
 * state's ownership flag by id. Callers reach it through a lazily created shared instance.
 */
package com.adventnet.servicedesk.setup.util;

import static com.adventnet.servicedesk.cmdb.util.CMDBUtil.lookup;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceStateInfoUtil {

    private static ResourceStateInfoUtil instance;

    private ResourceStateInfoUtil() {
    }

    public static synchronized ResourceStateInfoUtil getInstance() {
        if (instance == null) {
            instance = new ResourceStateInfoUtil();
        }
        return instance;
    }

    /** One object per state: id, name, isOwnershipEnabled. */
    public JSONArray getAllResourceStatesAsJSON() throws Exception {
        JSONArray states = new JSONArray();
        // Null criteria fetches every ResourceState row, and an empty table gives an empty array.
        // Each JSON value is the row's raw column value.
        for (Iterator<Row> rows = DataAccess.get("ResourceState", null).getRows("ResourceState"); rows.hasNext();) {
            Row row = rows.next();
            states.put(new JSONObject().put("id", row.get("RESOURCESTATEID")).put("name", row.get("DISPLAYSTATE"))
                    .put("isOwnershipEnabled", row.get("ISOWNERSHIPENABLED")));
        }
        return states;
    }

    public Boolean isOwnershipEnabled(Long stateId) throws Exception {
        // Boolean.TRUE.equals turns a null lookup result into false instead of returning null.
        return Boolean.TRUE.equals(lookup("ResourceState", "RESOURCESTATEID", stateId, "ISOWNERSHIPENABLED"));
    }
}
