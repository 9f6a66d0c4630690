package com.adventnet.servicedesk.tools;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class ConnectionUtil {

    /**
     * The database server name: system property sd.dbserver, else the GlobalConfig setting DBServer / Database,
     * else "postgres". "mssql" runs the database in MS SQL Server mode.
     */
    public static String getActiveDBServer() throws DataAccessException {
        String server = System.getProperty("sd.dbserver");
        if (server == null) {
            server = GlobalConfigUtil.getInstance().getGlobalConfigValue("DBServer", "Database");
        }
        return server != null ? server : "postgres";
    }
}
