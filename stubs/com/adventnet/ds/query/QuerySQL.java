// Stand-in for the outside persistence framework: turns Criteria and SelectQuery into H2 SQL with `?` parameters,
// and evaluates a Criteria against values already in memory. Used by com.adventnet.persistence.DataAccess.
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class QuerySQL {
    private QuerySQL() {
    }

    public static String quote(String identifier) {
        return "\"" + identifier.toUpperCase() + "\"";
    }

    /** Alias (upper case) to table name for the base table and every join of the query. */
    public static Map<String, String> aliases(SelectQuery query) {
        Map<String, String> aliases = new LinkedHashMap<>();
        String table = ((SelectQueryImpl) query).table.tableName;
        aliases.put(table.toUpperCase(), table);
        for (Join join : query.getJoins()) {
            aliases.putIfAbsent(join.baseAlias.toUpperCase(), join.baseTable);
            aliases.putIfAbsent(join.refAlias.toUpperCase(), join.refTable);
        }
        return aliases;
    }

    /**
     * The SELECT statement of the query; resultColumns receives one Column per selected SQL column ("*" expanded
     * with tableColumns, which gives the column names of a table).
     */
    public static String select(SelectQuery query, Function<String, List<String>> tableColumns, List<Object> params,
            List<Column> resultColumns) {
        Map<String, String> aliases = aliases(query);
        List<Column> selected = query.getSelectColumns();
        if (selected.isEmpty()) {
            selected = aliases.keySet().stream().map(a -> new Column(a, "*")).toList();
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (Column column : selected) {
            if (column.getColumnName().equals("*")) {
                for (String name : tableColumns.apply(aliases.get(column.getTableAlias().toUpperCase()))) {
                    resultColumns.add(new Column(column.getTableAlias(), name));
                }
            } else {
                resultColumns.add(column);
            }
        }
        for (int i = 0; i < resultColumns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(name(resultColumns.get(i), true));
        }
        sql.append(" FROM ").append(quote(((SelectQueryImpl) query).table.tableName));
        for (Join join : query.getJoins()) {
            sql.append(join.joinType == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ")
                    .append(quote(join.refTable)).append(' ').append(quote(join.refAlias)).append(" ON ");
            if (join.criteria != null) {
                sql.append(condition(join.criteria, params));
            } else {
                for (int i = 0; i < join.baseCols.length; i++) {
                    sql.append(i == 0 ? "" : " AND ")
                            .append(name(new Column(join.baseAlias, join.baseCols[i]), true)).append(" = ")
                            .append(name(new Column(join.refAlias, join.refCols[i]), true));
                }
            }
        }
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(condition(query.getCriteria(), params));
        }
        if (!query.getGroupByColumns().isEmpty()) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < query.getGroupByColumns().size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(name(query.getGroupByColumns().get(i), true));
            }
        }
        if (!query.getSortColumns().isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < query.getSortColumns().size(); i++) {
                SortColumn sort = query.getSortColumns().get(i);
                sql.append(i == 0 ? "" : ", ").append(name(sort.column, true)).append(sort.ascending ? " ASC" : " DESC");
            }
        }
        Range range = query.getRange();
        if (range != null) {
            sql.append(" OFFSET ").append(Math.max(range.startIndex, 1) - 1).append(" ROWS");
            if (range.numOfObjects > 0) {
                sql.append(" FETCH NEXT ").append(range.numOfObjects).append(" ROWS ONLY");
            }
        }
        return sql.toString();
    }

    /** SQL of the condition with `?` for values added to params; with params null, text with the values quoted. */
    public static String condition(Criteria c, List<Object> params) {
        if (c.operator != null) {
            return "(" + condition(c.left, params) + ") " + c.operator + " (" + condition(c.right, params) + ")";
        }
        boolean sql = params != null;
        String col = name(c.column, sql);
        if (c.value instanceof Column) {
            return col + " " + symbol(c.comparator) + " " + name((Column) c.value, sql);
        }
        List<?> values = list(c.value);
        switch (effective(c, values)) {
            case QueryConstants.EQUAL:
                return c.value == null ? col + " IS NULL" : col + " = " + value(c.value, params);
            case QueryConstants.NOT_EQUAL:
                return c.value == null ? col + " IS NOT NULL" : col + " <> " + value(c.value, params);
            case QueryConstants.LIKE:
                return col + " LIKE " + value(c.value.toString().replace('*', '%'), params);
            case QueryConstants.CONTAINS:
                return col + " LIKE " + value("%" + c.value + "%", params);
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                if (values.isEmpty()) {
                    return effective(c, values) == QueryConstants.IN ? "1 = 0" : "1 = 1";
                }
                StringBuilder in = new StringBuilder(col)
                        .append(effective(c, values) == QueryConstants.IN ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    in.append(i == 0 ? "" : ",").append(value(values.get(i), params));
                }
                return in.append(')').toString();
            default:
                return col + " " + symbol(c.comparator) + " " + value(c.value, params);
        }
    }

    /** Whether values (by column) meet the criteria, compared as numbers when both are numbers, else as text. */
    public static boolean matches(Criteria c, Function<Column, Object> valueOf) {
        if (c.operator != null) {
            return c.operator.equals("AND") ? matches(c.left, valueOf) && matches(c.right, valueOf)
                    : matches(c.left, valueOf) || matches(c.right, valueOf);
        }
        Object actual = valueOf.apply(c.column);
        Object expected = c.value;
        switch (c.comparator) {
            case QueryConstants.EQUAL:
                return expected == null ? actual == null : same(actual, expected);
            case QueryConstants.GREATER_THAN:
                return actual != null && compare(actual, expected) > 0;
            default:
                throw new IllegalArgumentException("Unsupported comparator " + c.comparator);
        }
    }

    private static int effective(Criteria c, List<?> values) {
        if (c.comparator == QueryConstants.IN || c.comparator == QueryConstants.NOT_IN) {
            return c.comparator;
        }
        if (values != null && c.comparator == QueryConstants.EQUAL) {
            return QueryConstants.IN;
        }
        if (values != null && c.comparator == QueryConstants.NOT_EQUAL) {
            return QueryConstants.NOT_IN;
        }
        return c.comparator;
    }

    private static List<?> list(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return List.copyOf((Collection<?>) value);
        }
        return null;
    }

    private static String symbol(int comparator) {
        switch (comparator) {
            case QueryConstants.EQUAL:
                return "=";
            case QueryConstants.NOT_EQUAL:
                return "<>";
            case QueryConstants.GREATER_THAN:
                return ">";
            case QueryConstants.LESS_THAN:
                return "<";
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    private static String name(Column column, boolean sql) {
        return sql ? quote(column.getTableAlias()) + "." + quote(column.getColumnName()) : column.toString();
    }

    private static String value(Object value, List<Object> params) {
        if (params == null) {
            return "'" + value + "'";
        }
        params.add(value);
        return "?";
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
