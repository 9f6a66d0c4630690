/*
 * Runs a select query and keys its result rows by a primary-key column. The stateless singleton
 * finds the alias of the table that selects the key column, reads that alias's rows, and maps each
 * key to the row's column values in row order.
 */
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

    public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery query, String pkColumn)
            throws QueryConstructionException, DataAccessException {
        // If several selected columns match the key name (case ignored), the last match's table
        // alias wins. With no match the alias stays null.
        String alias = null;
        for (Column column : query.getSelectColumns()) {
            if (column.getColumnName().equalsIgnoreCase(pkColumn)) {
                alias = column.getTableAlias();
            }
        }
        DataObject dataObject = DataAccess.get(query);
        Map<Long, Object[]> result = new LinkedHashMap<>();
        Iterator<Row> rows = dataObject.getRows(alias);
        while (rows.hasNext()) {
            Row row = rows.next();
            // A repeated key overwrites the earlier array but keeps its first position in the map.
            result.put(row.getLong(pkColumn), row.getColumns().stream().map(row::get).toArray());
        }
        return result;
    }
}
