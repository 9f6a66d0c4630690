package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.AssetBean;

import java.util.ArrayList;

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

    public static void removeRecentItems(ArrayList<Long> resourceIds) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static void removeAuditHistory(ArrayList<Long> resourceIds) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * Refuses a state change that brings the asset into the licensed asset count when no
     * licence is left.
     */
    public static void checkLicense(AssetBean oldBean, AssetBean newBean) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static Long getComponentID(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * Changes the state of an owned asset, tied to its active loan (none when loanId is null);
     * returns the id of the new state history row.
     */
    public static Long handleStateChangeForOwnedAssets(Long loanId, Long resourceId, Long stateId, Long userId,
            String comment) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static Long getAssetStateId(String stateName) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static void populateAssetOwnerHistory(Long resourceId, Object stateHistoryId, boolean isLease,
            Long loggedInUserId, Long userId, Long departmentId, Long usedByAssetId, Long stateId, String comment)
            throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static void handleAssociationChange(Long resourceId, String assetToAssociateId, Long userId,
            Object stateHistoryId, String comment) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static void returnLoanedAssetWithoutChangingState(Long resourceId, Long loanId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void deleteInstalledSoftwares(ArrayList<Long> workstationIds) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /** userId 0 stands for the logged-in user. */
    public boolean isUserAllowedForSite(long userId, Long siteId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isUserAllowedForDepartment(long userId, Long departmentId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isUserAllowedForAsset(long userId, Long assetId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isLoggedUserAllowedForUser(Long userId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
