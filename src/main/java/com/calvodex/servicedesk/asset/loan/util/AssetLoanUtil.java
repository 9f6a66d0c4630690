/*
 * Records asset loans as an AssetLoan row with one AssetLoanResources row per lent resource, and
 * ties each resource's open ResourceStateHistory row to the loan. addLoan and handleLoanChange
 * both open loans through createLoan. handleLoanChange first uses getActiveLoanId to rewrite any
 * open loan a resource is still out on. checkAndCloseLoan marks a loan Closed once getOutstanding
 * finds none of its resource rows unreturned. The class keeps no state beyond the instance
 * returned by getInstance.
 */
package com.calvodex.servicedesk.asset.loan.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AssetLoanUtil {

    private static AssetLoanUtil instance;

    private AssetLoanUtil() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AssetLoanUtil getInstance() {
        if (instance == null) {
            instance = new AssetLoanUtil();
        }
        return instance;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The loan's assets not yet returned, joined to the given table on the column. */
    private static DataObject getOutstanding(String table, String column, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AssetLoanResources"));
        // Inner join on a column of the same name in both tables, so an AssetLoanResources row
        // comes back only when a matching row exists in the joined table; checkAndCloseLoan relies
        // on this to ignore resources no longer in Resources.
        query.addJoin(new Join("AssetLoanResources", table, new String[] { column }, new String[] { column },
                Join.INNER_JOIN));
        // The caller's criteria are narrowed to rows with ISRETURNED false, so returned assets
        // never count as outstanding.
        query.setCriteria(criteria.and(eq("AssetLoanResources", "ISRETURNED", false)));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The id of the resource's open loan that it has not been returned from, or null. */
    public Long getActiveLoanId(Long resourceId) throws Exception {
        // Joined to AssetLoan so that the loan's STATUS can be tested; only the first matching
        // LOANID is returned.
        return (Long) getOutstanding("AssetLoan", "LOANID",
                eq("AssetLoanResources", "RESOURCEID", resourceId).and(eq("AssetLoan", "STATUS", "Open")))
                .getFirstValue("AssetLoan", "LOANID");
    }

    public void addLoan(JSONArray resourceIds, Long stateId, Long loanStart, Long loanEnd, Long userId,
            Long siteId, String comment) throws Exception {
        // The JSON ids are copied into a list because createLoan and the owner history loop below
        // both need them; getLong throws on an entry that is not a number, before anything is
        // written.
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < resourceIds.length(); i++) {
            ids.add(resourceIds.getLong(i));
        }
        // The logged-in user, recorded as the technician who creates the loan and who changes the
        // owner history.
        Long technicianId = ServiceDeskUtil.getInstance().getUserId();
        // No department is set on the loan, and the current time becomes both its creation time
        // and the start of any state history row that createLoan has to open.
        createLoan(ids, stateId, userId, null, siteId, loanStart, loanEnd, technicianId, comment,
                System.currentTimeMillis());
        // Owner history is written after the loan exists, one call per resource, with the borrower
        // as the new user and the same state and comment.
        for (Long resourceId : ids) {
            AssetApiUtil.populateAssetOwnerHistory(resourceId, null, true, technicianId, userId, null, null, stateId,
                    comment);
        }
    }

    /**
     * Opens a loan of the resources; the open state history row of each resource (one opened for
     * stateId when there is none) is tied to it.
     */
    private void createLoan(List<Long> resourceIds, Long stateId, Long userId, Long departmentId, Long siteId,
            long loanStart, long loanEnd, Long technicianId, String comment, long time) throws Exception {
        // The loan row and its resource rows go into one DataObject, so a single update writes
        // them together.
        DataObject loanDO = DataAccessUtil.getInstance().constructDataObject();
        Row loan = new Row("AssetLoan");
        loan.set("USERID", userId);
        loan.set("DEPTID", departmentId);
        loan.set("SITEID", siteId);
        loan.set("STARTTIME", loanStart);
        loan.set("ENDTIME", loanEnd);
        loan.set("STATUS", "Open");
        loan.set("COMMENTS", comment);
        loan.set("CREATEDBY", technicianId);
        loan.set("CREATEDTIME", time);
        loanDO.addRow(loan);
        for (Long resourceId : resourceIds) {
            Row item = new Row("AssetLoanResources");
            // The item rows take LOANID from the loan row before it is saved, so they are written
            // in the same update as the loan they point to.
            item.set("LOANID", loan.get("LOANID"));
            item.set("RESOURCEID", resourceId);
            loanDO.addRow(item);
        }
        // Written before the history loop, which reads LOANID from the loan row again to tie each
        // history row to the loan.
        DataAccessUtil.getInstance().update(loanDO);
        for (Long resourceId : resourceIds) {
            // The resource's open state history row is the one whose ENDTIME is null.
            DataObject historyDO = DataAccessUtil.getInstance().get("ResourceStateHistory",
                    eq("ResourceStateHistory", "RESOURCEID", resourceId).and(eq("ResourceStateHistory", "ENDTIME", null)));
            // When several open rows match, only the first one is tied to the loan.
            Row history = historyDO.getFirstRow("ResourceStateHistory");
            // A resource with no open row gets a new one that starts stateId at the loan time,
            // with the technician as USERID.
            if (history == null) {
                history = new Row("ResourceStateHistory");
                history.set("RESOURCEID", resourceId);
                history.set("RESOURCESTATEID", stateId);
                history.set("USERID", technicianId);
                history.set("STARTTIME", time);
                history.set("COMMENTS", comment);
                historyDO.addRow(history);
            }
            history.set("LOANID", loan.get("LOANID"));
            // updateRow marks the row as changed in historyDO, so the update below writes the new
            // LOANID into an existing row as well as inserting a new one.
            historyDO.updateRow(history);
            DataAccessUtil.getInstance().update(historyDO);
        }
    }

    /** Closes the loan when none of its assets that still exist is out; does nothing for null. */
    public void checkAndCloseLoan(Long loanId) throws Exception {
        // The loan stays Open while any of its resource rows is unreturned and that resource still
        // exists in Resources. For example, a loan of three assets with two returned and the third
        // deleted is closed.
        if (loanId == null
                || getOutstanding("Resources", "RESOURCEID", eq("AssetLoanResources", "LOANID", loanId))
                        .containsTable("AssetLoanResources")) {
            return;
        }
        // Only reached when nothing is outstanding; the set calls change the AssetLoan row read
        // here.
        DataObject loanDO = DataAccessUtil.getInstance().get("AssetLoan", eq("AssetLoan", "LOANID", loanId));
        loanDO.set("AssetLoan", "STATUS", "Closed");
        loanDO.set("AssetLoan", "CLOSEDTIME", System.currentTimeMillis());
        DataAccessUtil.getInstance().update(loanDO);
    }

    /**
     * Moves the active loan of each resource to the new borrower and dates; resources without an
     * active loan are loaned out together in a new one.
     */
    public void handleLoanChange(Long[] resourceIds, Long stateId, String userId, String departmentId,
            String siteId, boolean isLoan, long loanStart, long loanEnd, Long technicianId, String comment,
            long changeTime, boolean isUpdate) throws Exception {
        // Ids arrive as strings: null stays null, and a string that is not a number makes
        // Long.valueOf throw before anything is written.
        Long user = userId == null ? null : Long.valueOf(userId);
        Long department = departmentId == null ? null : Long.valueOf(departmentId);
        Long site = siteId == null ? null : Long.valueOf(siteId);
        List<Long> notLoaned = new ArrayList<Long>();
        // Each resource is looked up on its own, so several resources on the same loan rewrite
        // that loan once each, with the same values.
        for (Long resourceId : resourceIds) {
            Long loanId = getActiveLoanId(resourceId);
            if (loanId == null) {
                notLoaned.add(resourceId);
                continue;
            }
            DataObject loanDO = DataAccessUtil.getInstance().get("AssetLoan", eq("AssetLoan", "LOANID", loanId));
            // Every borrower and date field is overwritten, nulls included, so a null userId
            // clears the loan's user.
            loanDO.set("AssetLoan", "USERID", user);
            loanDO.set("AssetLoan", "DEPTID", department);
            loanDO.set("AssetLoan", "SITEID", site);
            loanDO.set("AssetLoan", "STARTTIME", loanStart);
            loanDO.set("AssetLoan", "ENDTIME", loanEnd);
            DataAccessUtil.getInstance().update(loanDO);
        }
        // Resources without an active loan are loaned together; changeTime becomes the loan's
        // creation time and the start of any state history row opened for them.
        if (!notLoaned.isEmpty()) {
            createLoan(notLoaned, stateId, user, department, site, loanStart, loanEnd, technicianId, comment,
                    changeTime);
        }
    }
}
