// Stand-in for the outside persistence framework: the SelectQuery that DataAccess turns into SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery, Cloneable {
    final Table table;
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private ArrayList<Column> groupByColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSelectColumns(List<Column> columns) {
        selectColumns.addAll(columns);
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSortColumns(List<SortColumn> columns) {
        sortColumns.addAll(columns);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void addGroupByColumns(List<Column> columns) {
        groupByColumns.addAll(columns);
    }

    public List<Column> getGroupByColumns() {
        return groupByColumns;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    @Override
    public Object clone() {
        try {
            SelectQueryImpl copy = (SelectQueryImpl) super.clone();
            copy.selectColumns = new ArrayList<>(selectColumns);
            copy.joins = new ArrayList<>(joins);
            copy.sortColumns = new ArrayList<>(sortColumns);
            copy.groupByColumns = new ArrayList<>(groupByColumns);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
