package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries out approval actions: send for recommendation, approve or reject an approval or a level,
 * reset levels, and the notification content of an approval.
 */
public class ApprovalListener {

	private static final ApprovalListener INSTANCE = new ApprovalListener();

	private ApprovalListener() {
	}

	public static ApprovalListener getInstance() {
		return INSTANCE;
	}

	public void handleSendForRecommendation(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long approvalLevelId, String module, Long moduleId) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public void handleApprovalActions(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long moduleId, String module, Long approvalLevelId, JSONObject approvalLevel, JSONObject approval, JSONArray approvals, Long approvalId, Long statusId) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public APIResult getNotificationContent(APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public void handleApprovalLevelActions(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long moduleId, String module, Long approvalLevelId, String convenienceOperation, JSONObject approvalLevel, Long statusId) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public void handleResetLevels(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long moduleId, String module) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}
}
