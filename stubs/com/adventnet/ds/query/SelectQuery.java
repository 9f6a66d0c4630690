// Stand-in for the outside persistence framework: a SELECT over a base table with joins, criteria, sort, group by and range.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addSelectColumns(List<Column> columns);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List<SortColumn> sortColumns);

    List<SortColumn> getSortColumns();

    void addGroupByColumns(List<Column> columns);

    List<Column> getGroupByColumns();

    void setRange(Range range);

    Range getRange();

    Object clone();
}
