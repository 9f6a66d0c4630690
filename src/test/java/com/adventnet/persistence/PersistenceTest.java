/*
 * Exercises the persistence layer against a database that is reset before each test and seeded
 * with three SDOrganization rows whose generated ids are kept in a, b and c. Most checks build a
 * Criteria with org and pass it to names, which adds a filter on the "pt-" name prefix, reads the
 * matching rows and returns their names sorted, so expected lists can be written in a fixed order.
 * The nested groups cover comparators, how criteria combine and print, joined and sorted queries
 * with ranges and clones, and writes including generated keys, deletes and error codes.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class PersistenceTest {
    private static final String ORG = "SDOrganization";
    /**
     * Generated ORG_ID values of the three seeded rows, set anew by freshDatabase before every
     * test; c is the row whose DESCRIPTION is null.
     */
    private Long a;
    private Long b;
    private Long c;

    @BeforeEach
    void freshDatabase() throws Exception {
        // The reset comes first so each test sees only the three rows added here plus the base
        // data, and ids from an earlier test never carry over.
        DataAccess.reset();
        a = addOrg("pt-a", "x");
        b = addOrg("pt-b", "y");
        c = addOrg("pt-c", null);
    }

    /**
     * Inserts one organization and returns its generated key, which is read from the same Row
     * object after update, so this relies on update writing the generated ORG_ID back into the row
     * it was given.
     */
    private static Long addOrg(String name, String description) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row(ORG);
        row.set("NAME", name);
        row.set("DESCRIPTION", description);
        dataObject.addRow(row);
        DataAccessUtil.getInstance().update(dataObject);
        return row.getLong("ORG_ID");
    }

    /**
     * The comparator is passed as a raw code; the tests describe each code only through the rows
     * their assertions expect it to select.
     */
    private static Criteria org(String column, Object value, int comparator) {
        return new Criteria(Column.getColumn(ORG, column), value, comparator);
    }

    private static List<String> names(Criteria criteria) throws Exception {
        // The extra "pt-*" condition, using comparator 2 that likeAndContains treats as a pattern
        // match, keeps base-data organizations out of the result so only this class's rows are
        // counted.
        DataObject dataObject = DataAccessUtil.getInstance().get(ORG, criteria.and(org("NAME", "pt-*", 2)));
        List<String> names = new ArrayList<>();
        for (Iterator<Row> rows = dataObject.getRows(ORG); rows.hasNext();) {
            // The column is read as "name" although it was written as "NAME", so the expected
            // lists depend on row lookup ignoring case.
            names.add((String) rows.next().get("name"));
        }
        // A null comparator sorts by natural String order, which makes the result independent of
        // the order the database returns rows in.
        names.sort(null);
        return names;
    }

    @Nested
    class Comparators {
        @Test
        void equalAndNotEqual() throws Exception {
            // With b's id, comparator 1 is expected to leave exactly a and c.
            assertEquals(List.of("pt-a", "pt-c"), names(org("ORG_ID", b, 1)));
        }

        @Test
        void nullValueIsNullTest() throws Exception {
            // Comparator 0 with a null value is expected to match only c, the row added with a
            // null DESCRIPTION, so equality against null acts as a null test.
            assertEquals(List.of("pt-c"), names(org("DESCRIPTION", null, 0)));
        }

        @Test
        void likeAndContains() throws Exception {
            // Comparator 2 takes "*" as a wildcard, so "*-b" matches only pt-b; comparator 12 with
            // the bare fragment "t-a" is expected to find it inside pt-a.
            assertEquals(List.of("pt-b"), names(org("NAME", "*-b", 2)));
            assertEquals(List.of("pt-a"), names(org("NAME", "t-a", 12)));
        }

        @Test
        void ordering() throws Exception {
            // Comparator 5 against b's id is expected to keep only c.
            assertEquals(List.of("pt-c"), names(org("ORG_ID", b, 5)));
        }

        @Test
        void inNotInAndEqualWithArrayOrCollection() throws Exception {
            // An Object array with comparator 9 excludes both listed ids, leaving b; the next two
            // lines expect comparator 0 given a Long array or a List to match any listed id rather
            // than compare with the whole value.
            assertEquals(List.of("pt-b"), names(org("ORG_ID", new Object[] {a, c}, 9)));
            assertEquals(List.of("pt-a", "pt-b"), names(org("ORG_ID", new Long[] {a, b}, 0)));
            assertEquals(List.of("pt-c"), names(org("ORG_ID", List.of(c), 0)));
        }
    }

    @Nested
    class CriteriaShape {
        @Test
        void andOrWithNullReturnReceiver() {
            Criteria criteria = org("ORG_ID", a, 0);
            // Combining with null adds no condition and hands back the same instance, not a new
            // Criteria.
            assertSame(criteria, criteria.and(null));
            assertSame(criteria, criteria.or(null));
        }

        @Test
        void orMatchesEitherSide() throws Exception {
            assertEquals(List.of("pt-a", "pt-c"), names(org("ORG_ID", a, 0).or(org("ORG_ID", c, 0))));
        }

        @Test
        void toStringReadsLikeSql() {
            Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long[] {1L, 2L}, QueryConstants.IN);
            // The Long values are rendered as quoted strings inside parentheses.
            assertEquals("AaaUser.USER_ID IN ('1','2')", criteria.toString());
        }
    }

    @Nested
    class Queries {
        /**
         * Inserts a DepartmentDefinition row through DataAccess.add and returns the first row of
         * the DataObject that add gives back, not the row built here.
         */
        private Row addDept(String name, Long siteId) throws Exception {
            DataObject dataObject = DataAccess.constructDataObject();
            Row row = new Row("DepartmentDefinition");
            row.set("DEPTNAME", name);
            row.set("SITEID", siteId);
            dataObject.addRow(row);
            return DataAccess.add(dataObject).getFirstRow("DepartmentDefinition");
        }

        @Test
        void joinedAliasesAreReadBackPerAliasAndEmptyLeftJoinRowsSkipped() throws Exception {
            addDept("pt-d1", a);
            // A null SITEID gives this department no organization to join to, so the left join
            // keeps the department but adds no deptSite row.
            addDept("pt-d2", null);
            // Both joins describe the same left join of DepartmentDefinition to SDOrganization
            // under the alias deptSite, one by parallel column arrays and one by a
            // column-to-column criterion; the loop runs identical checks on each.
            Join byColumns = new Join("DepartmentDefinition", ORG, new String[] {"SITEID"}, new String[] {"ORG_ID"},
                    "DepartmentDefinition", "deptSite", Join.LEFT_JOIN);
            Join byCriteria = new Join("DepartmentDefinition", "DepartmentDefinition", ORG, "deptSite",
                    new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), Column.getColumn("deptSite", "ORG_ID"), QueryConstants.EQUAL), Join.LEFT_JOIN);
            for (Join join : List.of(byColumns, byCriteria)) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
                query.addSelectColumn(Column.getColumn("deptSite", "NAME"));
                query.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "pt-*", QueryConstants.LIKE));
                DataObject dataObject = DataAccessUtil.getInstance().get(query);
                // Two departments match "pt-*" but only pt-d1 has a site, so the alias holds one
                // row; the table names differ in case from the query, so lookup is expected to
                // ignore case.
                assertEquals(2, dataObject.size("departmentdefinition"));
                assertEquals(1, dataObject.size("DEPTSITE"));
                // The joined row is stored under the alias rather than SDOrganization and carries
                // a's name because pt-d1 was given a's id as SITEID.
                assertEquals("pt-a", dataObject.getFirstValue("deptSite", "name"));
            }
        }

        @Test
        void sortRangeAndCloneIndependence() throws Exception {
            SelectQuery query = new SelectQueryImpl(Table.getTable(ORG));
            query.addSelectColumn(Column.getColumn(ORG, "*"));
            query.setCriteria(org("NAME", "pt-*", 2));
            query.addSortColumn(new SortColumn(Column.getColumn(ORG, "NAME"), false));
            // The clone's range and criteria are changed before the original runs; the next
            // assertions expect the original still to return all three rows, so the clone must not
            // share these settings.
            SelectQuery copy = (SelectQuery) query.clone();
            copy.setRange(new Range(2, 1));
            copy.setCriteria(org("ORG_ID", a, 0));
            // With false on the sort column the expected first name is pt-c, so the full order is
            // pt-c, pt-b, pt-a.
            assertEquals("pt-c", DataAccess.get(query).getFirstValue(ORG, "NAME"));
            assertEquals(3, DataAccess.get(query).size(ORG));
            // Range(2, 1) on that order is expected to yield pt-b, the second row.
            query.setRange(new Range(2, 1));
            assertEquals("pt-b", DataAccess.get(query).getFirstValue(ORG, "NAME"));
        }
    }

    @Nested
    class Writes {
        @Test
        void changedAndDeletedRowsAreWritten() throws Exception {
            // Comparator 8 with a and b's ids is expected to load both rows, since the next lines
            // each take one of them through a filter on the loaded DataObject.
            DataObject dataObject = DataAccessUtil.getInstance().get(ORG, org("ORG_ID", new Long[] {a, b}, 8));
            Row rowA = dataObject.getRows(ORG, org("ORG_ID", a, 0)).next();
            rowA.set("DESCRIPTION", "changed");
            dataObject.updateRow(rowA);
            dataObject.deleteRow(dataObject.getRows(ORG, org("ORG_ID", b, 0)).next());
            // One update call is expected to write both the changed description of a and the
            // deletion of b.
            DataAccessUtil.getInstance().update(dataObject);
            // ORG_ID against null with comparator 1 is expected to match every remaining row,
            // showing b is gone while a and c remain.
            assertEquals(List.of("pt-a", "pt-c"), names(org("ORG_ID", null, 1)));
            // Reads the column back with a separate query, so the change is checked in the
            // database and not only in the in-memory row.
            assertEquals("changed", DBUtilities.getInstance().getResultObject(ORG, org("ORG_ID", a, 0), "DESCRIPTION"));
        }

        @Test
        void keyOfAnUnsavedRowReadIntoALaterRowGetsTheGeneratedId() throws Exception {
            DataObject dataObject = DataAccess.constructDataObject();
            Row owner = new Row("ResourceOwnerHistory");
            owner.set("RESOURCEID", 500L);
            owner.set("STARTTIME", 1L);
            Row association = new Row("ResourceAssociationHistory");
            association.set("RESOURCEID", 502L);
            // The owner's key is copied before either row is saved; the test expects the
            // association to end up holding the owner's generated key.
            association.set("RESOURCEOWNERID", owner.get("RESOURCEOWNERID"));
            dataObject.addRow(owner);
            dataObject.addRow(association);
            DataAccess.update(dataObject);
            Object stored = DBUtilities.getInstance().getResultObject("ResourceAssociationHistory", new Criteria(
                    Column.getColumn("ResourceAssociationHistory", "ASSOCIATIONHISTORYID"), association.get("ASSOCIATIONHISTORYID"), QueryConstants.EQUAL), "RESOURCEOWNERID");
            // Both values are read after update, comparing the stored foreign key with the id
            // written back into the owner row; assertNotNull rules out both being null.
            assertEquals(owner.getLong("RESOURCEOWNERID"), stored);
            assertNotNull(stored);
        }

        @Test
        void deleteByCriteria() throws Exception {
            // delete returns the number of rows removed, here one, for c.
            assertEquals(1, DataAccessUtil.getInstance().delete(org("ORG_ID", c, 0)));
            assertEquals(List.of("pt-a", "pt-b"), names(org("ORG_ID", null, 1)));
        }

        @Test
        void failuresCarryTheirErrorCode() {
            // The first insert succeeds and the second, with the same NAME, must fail with the
            // duplicate-entry code; the reset before each test keeps the stored role from reaching
            // other tests.
            DataAccessException duplicate = assertThrows(DataAccessException.class, () -> {
                addRole("pt-role");
                addRole("pt-role");
            });
            assertEquals(ErrorCodes.ER_DUP_ENTRY, duplicate.getErrorCode());
            // A null NAME is expected to be refused with the null-column code rather than stored.
            DataAccessException missing = assertThrows(DataAccessException.class, () -> addRole(null));
            assertEquals(ErrorCodes.ER_BAD_NULL_ERROR, missing.getErrorCode());
        }

        /**
         * Inserts one AaaRole row directly through DataAccess, so a database error surfaces as the
         * DataAccessException the caller asserts on.
         */
        private void addRole(String name) throws Exception {
            DataObject dataObject = DataAccess.constructDataObject();
            Row row = new Row("AaaRole");
            row.set("NAME", name);
            dataObject.addRow(row);
            DataAccess.update(dataObject);
        }
    }
}
