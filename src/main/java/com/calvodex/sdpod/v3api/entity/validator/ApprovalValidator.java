package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Checks approval and approval level requests before they are carried out; a refused request
 * raises SDPAPIException.
 */
public class ApprovalValidator {

	private final Entity entity;

	private ApprovalValidator(Entity entity) {
		this.entity = entity;
	}

	public static ApprovalValidator getInstance(Entity entity) {
		return new ApprovalValidator(entity);
	}

	public void validateDelete(String entityName, Long moduleId, String module, APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public void validateSendForRecommendation(APIRequest apiRequest, String module, Long approvalLevelId, Long moduleId) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** Returns the status id the approval takes. */
	public Long validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel, JSONObject approval) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** Returns the status id the level takes. */
	public Long validateApprovalLevelActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}
}
