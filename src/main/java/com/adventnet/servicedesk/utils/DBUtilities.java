/*
 * Wraps DataAccess in a shared instance that fetches the rows matching a criteria, or the first
 * value of one column among them.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class DBUtilities {
    private static final DBUtilities INSTANCE = new DBUtilities();

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    public DataObject getRows(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        // Fetches the whole matching DataObject before taking one value, so the criteria should
        // narrow the result to a single row.
        return DataAccess.get(tableName, criteria).getFirstValue(tableName, columnName);
    }
}
