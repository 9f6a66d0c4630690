/*
 * Maps asset state, component and cost factor names to their ids, and a cost factor id back to its
 * name. Each method is a single-column lookup on one table. Callers reach it through a lazily
 * created shared instance.
 */
package com.adventnet.servicedesk.common.util;

import static com.adventnet.servicedesk.cmdb.util.CMDBUtil.lookup;

public class CommonAssetUtil {

    private static CommonAssetUtil instance;

    private CommonAssetUtil() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CommonAssetUtil getInstance() {
        if (instance == null) {
            instance = new CommonAssetUtil();
        }
        return instance;
    }

    /**
     * Returns the RESOURCESTATEID of the ResourceState row whose DISPLAYSTATE equals the name,
     * cast to Long.
     */
    public Long getAssetStateId(String stateName) throws Exception {
        return (Long) lookup("ResourceState", "DISPLAYSTATE", stateName, "RESOURCESTATEID");
    }

    public Long getComponentID(String componentName) throws Exception {
        return (Long) lookup("ComponentDefinition", "COMPONENTNAME", componentName, "COMPONENTID");
    }

    public Long getCostFactorId(String costFactorName) throws Exception {
        return (Long) lookup("ResourceCostFactor", "COSTFACTOR", costFactorName, "RESOURCECOSTFACTORID");
    }

    public String getCostFactor(Long costFactorId) throws Exception {
        return (String) lookup("ResourceCostFactor", "RESOURCECOSTFACTORID", costFactorId, "COSTFACTOR");
    }
}
