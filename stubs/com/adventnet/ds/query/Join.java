// Stand-in for the outside persistence framework: an inner or left outer join on column pairs or on a Criteria.
package com.adventnet.ds.query;

public class Join {
    public static final int INNER_JOIN = 1;
    public static final int LEFT_JOIN = 2;

    final String baseTable;
    final String baseAlias;
    final String refTable;
    final String refAlias;
    final String[] baseCols;
    final String[] refCols;
    final Criteria criteria;
    final int joinType;

    public Join(String baseTable, String refTable, String[] baseCols, String[] refCols, int joinType) {
        this(baseTable, refTable, baseCols, refCols, baseTable, refTable, joinType);
    }

    public Join(String baseTable, String refTable, String[] baseCols, String[] refCols, String baseAlias,
            String refAlias, int joinType) {
        this(baseTable, baseAlias, refTable, refAlias, baseCols, refCols, null, joinType);
    }

    public Join(String baseTable, String baseAlias, String refTable, String refAlias, Criteria criteria, int joinType) {
        this(baseTable, baseAlias, refTable, refAlias, null, null, criteria, joinType);
    }

    private Join(String baseTable, String baseAlias, String refTable, String refAlias, String[] baseCols,
            String[] refCols, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.baseAlias = baseAlias;
        this.refTable = refTable;
        this.refAlias = refAlias;
        this.baseCols = baseCols;
        this.refCols = refCols;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTable;
    }

    public String getBaseTableAlias() {
        return baseAlias;
    }

    public String getReferencedTableName() {
        return refTable;
    }

    public String getReferencedTableAlias() {
        return refAlias;
    }

    public String getBaseTableColumn(int index) {
        return baseCols[index];
    }

    public String getReferencedTableColumn(int index) {
        return refCols[index];
    }
}
