/*
 * Names the active database server: the sd.dbserver system property when it is set, otherwise the
 * DBServer value in GlobalConfig's Database category.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class ConnectionUtil {

    public static String getActiveDBServer() throws DataAccessException {
        String server = System.getProperty("sd.dbserver");
        return server != null ? server : GlobalConfigUtil.getInstance().getGlobalConfigValue("DBServer", "Database");
    }
}
