// Stand-in for the outside persistence framework: the base table of a query.
package com.adventnet.ds.query;

public class Table {
    final String tableName;

    private Table(String name) {
        this.tableName = name;
    }

    public static Table getTable(String name) {
        return new Table(name);
    }
}
