package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

public class CommonAssetUtil {

    private static CommonAssetUtil instance;

    private CommonAssetUtil() {
    }

    public static synchronized CommonAssetUtil getInstance() {
        if (instance == null) {
            instance = new CommonAssetUtil();
        }
        return instance;
    }

    private static Object lookup(String table, String column, Object value, String resultColumn) throws Exception {
        return DBUtilities.getInstance().getResultObject(table,
                new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL), resultColumn);
    }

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
