/*
 * Provides database helpers for the asset API: a licence check on state changes, history rows for
 * state, owner and association changes, loan returns, and site-based access checks. The history
 * methods first close the open rows through closeOpenRows and then add the new rows. They write
 * both in one update, so a closed row and its successor are stored together. The instance methods
 * belong to a lazily created singleton, while the rest are static.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;

import java.util.ArrayList;
import java.util.Arrays;

public class AssetApiUtil {

    private static AssetApiUtil instance;

    private AssetApiUtil() {
    }

    public static synchronized AssetApiUtil getInstance() {
        if (instance == null) {
            instance = new AssetApiUtil();
        }
        return instance;
    }

    /**
     * Builds an equality criterion. The delete helpers pass whole id lists as the value.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Reads one column from the row whose key column equals key.
     */
    private static Object value(String table, String keyColumn, Object key, String column) throws Exception {
        return DBUtilities.getInstance().getResultObject(table, eq(table, keyColumn, key), column);
    }

    public static void removeRecentItems(ArrayList<Long> resourceIds) throws Exception {
        // Only recent items of MODULE "Asset" are removed, so items of other modules with the same
        // ids are kept.
        ResourcesUtil.getInstance().delete(eq("RecentItems", "ITEMID", resourceIds).and(eq("RecentItems", "MODULE", "Asset")));
    }

    public static void removeAuditHistory(ArrayList<Long> resourceIds) throws Exception {
        ResourcesUtil.getInstance().delete(eq("AuditHistory", "WORKSTATIONID", resourceIds));
    }

    public void deleteInstalledSoftwares(ArrayList<Long> workstationIds) throws Exception {
        ResourcesUtil.getInstance().delete(eq("InstalledSoftware", "WORKSTATIONID", workstationIds));
    }

    /**
     * Refuses a state change that brings a workstation or server into the licensed asset count
     * when the licence has no room left.
     */
    public static void checkLicense(AssetBean oldBean, AssetBean newBean) throws Exception {
        // The product comes from the new bean and otherwise from the stored resource's
        // COMPONENTID.
        Long productId = newBean.getProductId() != null ? newBean.getProductId() : getComponentID(oldBean.getId());
        // Throws only when the state moves from uncounted to counted, the component type is
        // Workstation or Server, and no licence count is left. A move between two counted states
        // leaves the count unchanged and passes.
        if (!isCountedInLicense(oldBean.getAssetStateId()) && isCountedInLicense(newBean.getAssetStateId())
                && Arrays.asList("Workstation", "Server").contains(AssetUtil.getInstance().getComponentType(productId))
                && !AssetUtil.getInstance().isLicenseCountAvailable()) {
            throw new SDPAPIException("sdp.api.asset.licence.limit", 4000, "state");
        }
    }

    private static boolean isCountedInLicense(Long stateId) throws Exception {
        // A state without a row, or with a null flag, counts as not licensed.
        return Boolean.TRUE.equals(value("ResourceState", "RESOURCESTATEID", stateId, "COUNTEDINLICENSE"));
    }

    public static Long getComponentID(Long resourceId) throws Exception {
        return (Long) value("Resources", "RESOURCEID", resourceId, "COMPONENTID");
    }

    public static Long getAssetStateId(String stateName) throws Exception {
        return CommonAssetUtil.getInstance().getAssetStateId(stateName);
    }

    /**
     * Closes the open state history row of an owned asset and opens one for the new state, tied to
     * the loan (none when loanId is null); returns the new STATEHISTORYID.
     */
    public static Long handleStateChangeForOwnedAssets(Long loanId, Long resourceId, Long stateId, Long userId,
            String comment) throws Exception {
        // The returned object holds the resource's open state rows with their end time set. Its
        // first row supplies the previous state id, which is null when no row was open.
        DataObject dataObject = AssetUtil.getInstance().closeOpenRows("ResourceStateHistory", resourceId, System.currentTimeMillis());
        Row open = dataObject.getFirstRow("ResourceStateHistory");
        Row row = new Row("ResourceStateHistory");
        row.set("RESOURCEID", resourceId);
        row.set("RESOURCESTATEID", stateId);
        row.set("PREVRESOURCESTATEID", open == null ? null : open.get("RESOURCESTATEID"));
        row.set("USERID", userId);
        row.set("LOANID", loanId);
        // This timestamp is taken separately from the close time, so the two can differ by a few
        // milliseconds.
        row.set("STARTTIME", System.currentTimeMillis());
        row.set("COMMENTS", comment);
        dataObject.addRow(row);
        DataAccessUtil.getInstance().update(dataObject);
        // The id is read from the row after the update has written it.
        return row.getLong("STATEHISTORYID");
    }

    /**
     * Records an owner change: the open owner history row is closed and, when the asset has a user,
     * department or parent asset, a new one is opened; taking a user or department ends the
     * asset's use by another asset.
     */
    public static void populateAssetOwnerHistory(Long resourceId, Object stateHistoryId, boolean isLease,
            Long loggedInUserId, Long userId, Long departmentId, Long usedByAssetId, Long stateId, String comment)
            throws Exception {
        DataObject dataObject = AssetUtil.getInstance().closeOpenRows("ResourceOwnerHistory", resourceId, System.currentTimeMillis());
        // Without a using asset, any open association is ended as well.
        if (usedByAssetId == null) {
            dataObject.merge(AssetUtil.getInstance().closeOpenRows("ResourceAssociationHistory", resourceId, System.currentTimeMillis()));
        }
        // With no user, department or using asset, the open owner row is closed and none replaces
        // it.
        if (userId != null || departmentId != null || usedByAssetId != null) {
            dataObject.addRow(ownerHistoryRow(resourceId,
                    getStateHistoryId(stateHistoryId, resourceId, stateId, loggedInUserId, comment), userId,
                    departmentId, isLease, loggedInUserId));
        }
        DataAccessUtil.getInstance().update(dataObject);
    }

    /**
     * Records that the asset is now used by another asset: the open owner and association history
     * rows are closed and new ones opened, the association row pointing at the new owner row.
     */
    public static void handleAssociationChange(Long resourceId, String assetToAssociateId, Long userId,
            Object stateHistoryId, String comment) throws Exception {
        DataObject dataObject = AssetUtil.getInstance().closeOpenRows("ResourceOwnerHistory", resourceId, System.currentTimeMillis());
        dataObject.merge(AssetUtil.getInstance().closeOpenRows("ResourceAssociationHistory", resourceId, System.currentTimeMillis()));
        // When no state history id is given, the fallback is the open state row and then a new row
        // for the resource's stored RESOURCESTATEID.
        Row owner = ownerHistoryRow(resourceId, getStateHistoryId(stateHistoryId, resourceId,
                (Long) value("Resources", "RESOURCEID", resourceId, "RESOURCESTATEID"), userId, comment), null, null,
                false, userId);
        dataObject.addRow(owner);
        Row association = new Row("ResourceAssociationHistory");
        association.set("RESOURCEID", resourceId);
        // A non-numeric asset id makes Long.valueOf throw before any write.
        association.set("ASSTTORESOURCEID", Long.valueOf(assetToAssociateId));
        association.set("RESOURCEOWNERID", owner.get("RESOURCEOWNERID"));
        association.set("STARTTIME", System.currentTimeMillis());
        dataObject.addRow(association);
        DataAccessUtil.getInstance().update(dataObject);
    }

    /**
     * Marks the loan entry of this resource as returned, with the current time. The asset's state
     * history is left alone.
     */
    public static void returnLoanedAssetWithoutChangingState(Long resourceId, Long loanId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("AssetLoanResources",
                eq("AssetLoanResources", "LOANID", loanId).and(eq("AssetLoanResources", "RESOURCEID", resourceId)));
        dataObject.set("AssetLoanResources", "ISRETURNED", true);
        dataObject.set("AssetLoanResources", "RETURNEDTIME", System.currentTimeMillis());
        DataAccessUtil.getInstance().update(dataObject);
    }

    /** The open rows (ENDTIME null) of the resource, with ENDTIME set to now but not yet written. */
    /** The given state history id, else the open one, else the id of a new row opened for stateId. */
    private static Object getStateHistoryId(Object stateHistoryId, Long resourceId, Long stateId, Long userId,
            String comment) throws Exception {
        if (stateHistoryId != null) {
            return stateHistoryId;
        }
        Object openId = DBUtilities.getInstance().getResultObject("ResourceStateHistory",
                eq("ResourceStateHistory", "RESOURCEID", resourceId).and(eq("ResourceStateHistory", "ENDTIME", null)),
                "STATEHISTORYID");
        // The fallback writes a new state history row as a side effect.
        return openId != null ? openId : handleStateChangeForOwnedAssets(null, resourceId, stateId, userId, comment);
    }

    /**
     * Builds the row without writing it, and callers add it to their own DataObject.
     */
    private static Row ownerHistoryRow(Long resourceId, Object stateHistoryId, Long userId, Long departmentId,
            boolean isLease, Long taskUserId) {
        Row row = new Row("ResourceOwnerHistory");
        row.set("RESOURCEID", resourceId);
        row.set("STATEHISTORYID", stateHistoryId);
        row.set("USERID", userId);
        row.set("DEPTID", departmentId);
        row.set("ISLEASED", isLease);
        row.set("STARTTIME", System.currentTimeMillis());
        row.set("TASKUSERID", taskUserId);
        return row;
    }

    /** userId 0 stands for the logged-in user. */
    public boolean isUserAllowedForSite(long userId, Long siteId) throws Exception {
        // When the user is not restricted, including a user with no row or a null flag, every site
        // is allowed.
        Long user = userId == 0L ? ServiceDeskUtil.getInstance().getUserId() : userId;
        if (!Boolean.TRUE.equals(value("SDUser", "USERID", user, "ISRESTRICTED"))) {
            return true;
        }
        // A null site is allowed only for users who hold the role named "Resources not in any
        // site".
        if (siteId == null) {
            Object roleId = value("AaaRole", "NAME", "Resources not in any site", "ROLE_ID");
            return DataAccessUtil.getInstance().get("AaaAuthorizedRole", eq("AaaAuthorizedRole", "USER_ID", user)
                    .and(eq("AaaAuthorizedRole", "ROLE_ID", roleId))).containsTable("AaaAuthorizedRole");
        }
        // Otherwise access needs a TechnicianSite row pairing the user with the site.
        return DataAccessUtil.getInstance().get("TechnicianSite",
                eq("TechnicianSite", "USERID", user).and(eq("TechnicianSite", "SITEID", siteId)))
                .containsTable("TechnicianSite");
    }

    public boolean isUserAllowedForDepartment(long userId, Long departmentId) throws Exception {
        // A department without a site goes through the null-site role check.
        return isUserAllowedForSite(userId, (Long) value("DepartmentDefinition", "DEPTID", departmentId, "SITEID"));
    }

    public boolean isUserAllowedForAsset(long userId, Long assetId) throws Exception {
        return isUserAllowedForSite(userId, (Long) value("ResourceLocation", "RESOURCEID", assetId, "SITEID"));
    }

    public boolean isLoggedUserAllowedForUser(Long userId) throws Exception {
        // The user's ORG_ID is used as the site, and the check runs for the logged-in user.
        return isUserAllowedForSite(0L, (Long) value("SDUser", "USERID", userId, "ORG_ID"));
    }
}
