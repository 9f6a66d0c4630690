// Stand-in for the outside persistence framework: the DataObject that DataAccess reads into and writes from.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QuerySQL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WritableDataObject implements DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    final Set<Row> added = new LinkedHashSet<>();
    final Set<Row> changed = new LinkedHashSet<>();
    final Set<Row> deleted = new LinkedHashSet<>();

    private List<Row> rows(String tableName) {
        return tables.getOrDefault(tableName.toUpperCase(), List.of());
    }

    void read(Row row) {
        tables.computeIfAbsent(row.alias.toUpperCase(), k -> new ArrayList<>()).add(row);
    }

    public Row getFirstRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> result = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (QuerySQL.matches(criteria, column -> row.get(column.getColumnName()))) {
                result.add(row);
            }
        }
        return result;
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    public int size(String tableName) {
        return rows(tableName).size();
    }

    public boolean isEmpty() {
        return tables.isEmpty();
    }

    public void addRow(Row row) {
        read(row);
        added.add(row);
    }

    public void updateRow(Row row) {
        if (!rows(row.alias).contains(row)) {
            read(row);
        }
        if (!added.contains(row)) {
            changed.add(row);
        }
    }

    public void deleteRow(Row row) {
        List<Row> rows = tables.get(row.alias.toUpperCase());
        rows.remove(row);
        if (rows.isEmpty()) {
            tables.remove(row.alias.toUpperCase());
        }
        changed.remove(row);
        if (!added.remove(row)) {
            deleted.add(row);
        }
    }

    public void deleteRows(String tableName, Criteria criteria) {
        for (Row row : matching(tableName, criteria)) {
            deleteRow(row);
        }
    }

    public void merge(DataObject dataObject) {
        WritableDataObject other = (WritableDataObject) dataObject;
        for (List<Row> rows : other.tables.values()) {
            rows.forEach(this::read);
        }
        added.addAll(other.added);
        changed.addAll(other.changed);
        deleted.addAll(other.deleted);
    }

    public void set(String tableName, String columnName, Object value) {
        Row row = getFirstRow(tableName);
        row.set(columnName, value);
        updateRow(row);
    }
}
