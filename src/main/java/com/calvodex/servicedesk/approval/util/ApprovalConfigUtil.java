package com.calvodex.servicedesk.approval.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Approval settings, such as whether pending approvals may be deleted. They are kept in
 * GlobalConfig like every other setting.
 */
public class ApprovalConfigUtil {

	private static final ApprovalConfigUtil INSTANCE = new ApprovalConfigUtil();

	private ApprovalConfigUtil() {
	}

	public static ApprovalConfigUtil getInstance() {
		return INSTANCE;
	}

	/** The value of setting parameter in category, or null when it is not set. */
	public String getApprovalConfigValue(String parameter, String category) throws DataAccessException {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}
}
