/*
 * Singleton that reads an approval setting, passing parameter and category straight to
 * GlobalConfigUtil.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class ApprovalConfigUtil {

	private static final ApprovalConfigUtil INSTANCE = new ApprovalConfigUtil();

	private ApprovalConfigUtil() {
	}

	public static ApprovalConfigUtil getInstance() {
		return INSTANCE;
	}

	public String getApprovalConfigValue(String parameter, String category) throws DataAccessException {
		// This class keeps no cache of its own, so each call goes to GlobalConfigUtil.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}
}
