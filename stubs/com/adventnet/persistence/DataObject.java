// Stand-in for the outside persistence framework: rows grouped by table alias, with the rows added, changed and
// deleted since they were read.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;

public interface DataObject {
    Row getFirstRow(String tableName);

    Row getRow(String tableName);

    Iterator<Row> getRows(String tableName);

    Iterator<Row> getRows(String tableName, Criteria criteria);

    Object getFirstValue(String tableName, String columnName);

    boolean containsTable(String tableName);

    int size(String tableName);

    boolean isEmpty();

    void addRow(Row row);

    void updateRow(Row row);

    void deleteRow(Row row);

    void deleteRows(String tableName, Criteria criteria);

    void merge(DataObject dataObject);

    void set(String tableName, String columnName, Object value);
}
