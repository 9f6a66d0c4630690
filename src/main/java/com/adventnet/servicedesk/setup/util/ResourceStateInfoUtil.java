package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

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
        for (Iterator<Row> rows = DataAccess.get("ResourceState", null).getRows("ResourceState"); rows.hasNext();) {
            Row row = rows.next();
            states.put(new JSONObject().put("id", row.get("RESOURCESTATEID")).put("name", row.get("DISPLAYSTATE"))
                    .put("isOwnershipEnabled", row.get("ISOWNERSHIPENABLED")));
        }
        return states;
    }

    public Boolean isOwnershipEnabled(Long stateId) throws Exception {
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("ResourceState",
                new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL),
                "ISOWNERSHIPENABLED"));
    }
}
