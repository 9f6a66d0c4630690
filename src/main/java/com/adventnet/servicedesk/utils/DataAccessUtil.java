/*
 * Forwards reads by table and criteria or by select query, deletes by criteria, updates and new
 * empty data objects straight to DataAccess, adding no logic of its own. ServiceDeskUtil reads
 * through it, and in updateRecentItemsList it fetches a DataObject, changes a row and sends the
 * DataObject back through update.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class DataAccessUtil {
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }
}
