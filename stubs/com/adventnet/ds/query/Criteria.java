// Stand-in for the outside persistence framework: a WHERE condition (column vs value or column, joined by AND / OR).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class Criteria {
    final Column column;
    final Object value;
    final int comparator;
    final Criteria left;
    final Criteria right;
    final String operator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = null;
        this.right = null;
        this.operator = null;
    }

    public Criteria(Column column, Column valueColumn, int comparator) {
        this(column, (Object) valueColumn, comparator);
    }

    private Criteria(Criteria left, Criteria right, String operator) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, criteria, "AND");
    }

    public Criteria or(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, criteria, "OR");
    }

    public List<Column> getColumns() {
        List<Column> columns = new ArrayList<>();
        if (operator != null) {
            columns.addAll(left.getColumns());
            columns.addAll(right.getColumns());
        } else {
            columns.add(column);
            if (value instanceof Column) {
                columns.add((Column) value);
            }
        }
        return columns;
    }

    @Override
    public String toString() {
        return QuerySQL.condition(this, null);
    }
}
