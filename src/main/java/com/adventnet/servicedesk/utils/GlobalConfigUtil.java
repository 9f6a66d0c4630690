/*
 * Reads one configuration value from GlobalConfig rows keyed by parameter and category, through an
 * eagerly created shared instance. ServiceDeskUtil, MDHSettings and ConnectionUtil build their
 * flags and settings on it.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

public class GlobalConfigUtil {
    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    public String getGlobalConfigValue(String parameter, String category) throws DataAccessException {
        // Both columns must match. For example, parameter ITHelpdesk in category Product yields
        // that row's PARAMVALUE as a string.
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
        return (String) DataAccess.get("GlobalConfig", criteria).getFirstValue("GlobalConfig", "PARAMVALUE");
    }
}
