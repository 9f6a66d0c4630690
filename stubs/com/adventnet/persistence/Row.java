// Stand-in for the outside persistence framework: one row of a table (columns matched without regard to case).
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row {
    final String tableName;
    final String alias;
    final Map<String, Object> values = new LinkedHashMap<>();
    final Set<String> changedColumns = new LinkedHashSet<>();
    private boolean unsaved;

    /** The key a new row will get at its insert; a later row of the same write holding it gets the id. */
    record GeneratedKey(Row row, String column) {
    }

    public Row(String tableName) {
        this(tableName, tableName);
        unsaved = true;
    }

    Row(String tableName, String alias) {
        this.tableName = tableName;
        this.alias = alias;
    }

    public Object get(String column) {
        Object value = values.get(column.toUpperCase());
        return value == null && unsaved && DataAccess.isGeneratedKey(tableName, column)
                ? new GeneratedKey(this, column.toUpperCase()) : value;
    }

    public void set(String column, Object value) {
        values.put(column.toUpperCase(), value);
        changedColumns.add(column.toUpperCase());
    }

    public Long getLong(String column) {
        Object value = values.get(column.toUpperCase());
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String column) {
        Object value = values.get(column.toUpperCase());
        return value == null ? null : value.toString();
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }
}
