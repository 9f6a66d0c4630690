package com.calvodex.servicedesk.asset.loan.util;

import org.json.JSONArray;

public class AssetLoanUtil {

    private static AssetLoanUtil instance;

    private AssetLoanUtil() {
    }

    public static synchronized AssetLoanUtil getInstance() {
        if (instance == null) {
            instance = new AssetLoanUtil();
        }
        return instance;
    }

    /** The id of the resource's active loan, or null. */
    public Long getActiveLoanId(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void addLoan(JSONArray resourceIds, Long stateId, Long loanStart, Long loanEnd, Long userId,
            Long siteId, String comment) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /** Closes the loan when none of its assets is still out; does nothing for null. */
    public void checkAndCloseLoan(Long loanId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void handleLoanChange(Long[] resourceIds, Long stateId, String userId, String departmentId,
            String siteId, boolean isLoan, long loanStart, long loanEnd, Long technicianId, String comment,
            long changeTime, boolean isUpdate) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
