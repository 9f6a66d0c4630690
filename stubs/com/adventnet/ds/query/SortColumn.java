// Stand-in for the outside persistence framework: an ORDER BY column.
package com.adventnet.ds.query;

public class SortColumn {
    final Column column;
    final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public String getTableAlias() {
        return column.getTableAlias();
    }
}
