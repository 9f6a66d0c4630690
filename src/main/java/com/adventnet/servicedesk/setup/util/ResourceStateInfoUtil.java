package com.adventnet.servicedesk.setup.util;

import org.json.JSONArray;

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

    public JSONArray getAllResourceStatesAsJSON() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Boolean isOwnershipEnabled(Long stateId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
