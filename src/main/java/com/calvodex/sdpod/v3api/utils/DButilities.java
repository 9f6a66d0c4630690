package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DButilities {
    private static final DButilities INSTANCE = new DButilities();

    public static DButilities getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the query and returns, in result order, the rows of the table that holds pkColumn among the select
     * columns, keyed by that column's value; each value holds the row's column values.
     */
    public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery query, String pkColumn)
            throws QueryConstructionException, DataAccessException {
        String alias = null;
        for (Column column : query.getSelectColumns()) {
            if (column.getColumnName().equalsIgnoreCase(pkColumn)) {
                alias = column.getTableAlias();
            }
        }
        if (alias == null) {
            throw new QueryConstructionException("Column " + pkColumn + " is not selected");
        }
        DataObject dataObject = DataAccess.get(query);
        Map<Long, Object[]> result = new LinkedHashMap<>();
        Iterator<Row> rows = dataObject.getRows(alias);
        while (rows.hasNext()) {
            Row row = rows.next();
            result.put(row.getLong(pkColumn), row.getColumns().stream().map(row::get).toArray());
        }
        return result;
    }
}
