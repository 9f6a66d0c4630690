// Stand-in for the outside persistence framework: a table with an optional alias in a query.
package com.adventnet.ds.query;

public class Table {
    private final String tableName;
    private final String tableAlias;

    public Table(String name) {
        this(name, name);
    }

    public Table(String name, String alias) {
        this.tableName = name;
        this.tableAlias = alias;
    }

    public static Table getTable(String name) {
        return new Table(name);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }
}
