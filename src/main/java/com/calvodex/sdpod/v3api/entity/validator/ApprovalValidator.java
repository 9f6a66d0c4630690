/*
 * Checks that approval and approval-level actions fit the records' current states, and throws
 * SDPAPIException with a message key and code when they do not. Status ids are compared with
 * MultiLevelApprovalUtil's constants. Delete checks read the rows directly through DataAccess,
 * while sending and deciding work on the JSON of a level and its approvals.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalValidator {

	public static ApprovalValidator getInstance(Entity entity) {
		return new ApprovalValidator();
	}

	public void validateDelete(String entityName, Long moduleId, String module, APIRequest apiRequest) throws Exception {
		// An id from the path wins over the bulk ids, so the criteria gets either one Long or the
		// array of ids.
		Object ids = apiRequest.entityId != null ? apiRequest.entityId : apiRequest.inputData.getEntityIDs();
		// The entity name picks the table and its columns: levels use lower-case column names,
		// approvals upper-case ones.
		boolean level = entityName.contains("approval_level");
		String table = level ? "ApprovalLevel" : "ApprovalDetails";
		String statusColumn = level ? "status_id" : "STATUSID";
		Iterator<Row> rows = DataAccess.get(table, new Criteria(Column.getColumn(table, level ? "id" : "APPROVALID"), ids, QueryConstants.EQUAL)).getRows(table);
		while (rows.hasNext()) {
			Long statusId = rows.next().getLong(statusColumn);
			// Any one approved or rejected row fails the whole request.
			if (MultiLevelApprovalUtil.approved.equals(statusId) || MultiLevelApprovalUtil.rejected.equals(statusId)) {
				throw new SDPAPIException("api.mla.delete.action.taken", 4201, level ? "approval_level" : "approval");
			}
		}
	}

	public void validateSendForRecommendation(APIRequest apiRequest, String module, Long approvalLevelId, Long moduleId) throws Exception {
		MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
		JSONObject level = util.getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
		boolean toSend = false;
		JSONArray approvals = level.getJSONArray("approvals");
		for (int i = 0; i < approvals.length(); i++) {
			JSONObject approval = approvals.getJSONObject(i);
			// Becomes true once some approval is still to be sent. With an id in the path only
			// that approval counts; otherwise any approval in the level does.
			toSend |= MultiLevelApprovalUtil.to_be_sent.equals(approval.getJSONObject("status").getLong("id"))
					&& (apiRequest.entityId == null || apiRequest.entityId.equals(approval.getLong("id")));
		}
		if (!toSend) {
			throw new SDPAPIException("api.mla.nothing.to.send", 4000, "approval");
		}
		Iterator<Row> levels = util.getLevels(module, moduleId, util.getStageIdFromDB(approvalLevelId)).getRows("ApprovalLevel");
		while (levels.hasNext()) {
			Row earlier = levels.next();
			// Every level of the same stage with a lower level_order must already be approved. For
			// example, sending at order 3 fails while order 2 is still pending.
			if (earlier.getLong("level_order") < level.getLong("level_order") && !MultiLevelApprovalUtil.approved.equals(earlier.getLong("status_id"))) {
				throw new SDPAPIException("api.mla.previous.level.not.approved", 4000, "approval_level");
			}
		}
	}

	public Long validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel, JSONObject approval) throws Exception {
		return decision(apiRequest, approval, "api.mla.approval.not.pending", "approval");
	}

	public Long validateApprovalLevelActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception {
		return decision(apiRequest, approvalLevel, "api.mla.level.not.pending", "approval_level");
	}

	/**
	 * Shared by both actions: only a pending or pending-clarification status may be decided. The
	 * operation name then picks the new status, and any name other than "approve" means rejected.
	 */
	private static Long decision(APIRequest apiRequest, JSONObject pendingObject, String notPendingKey, String entityName) throws SDPAPIException {
		Long statusId = pendingObject.getJSONObject("status").getLong("id");
		if (!MultiLevelApprovalUtil.pending.equals(statusId) && !MultiLevelApprovalUtil.pending_clarification.equals(statusId)) {
			throw new SDPAPIException(notPendingKey, 4000, entityName);
		}
		return "approve".equals(apiRequest.convenienceOperationName) ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.rejected;
	}

	public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception {
		// No stage ids among the request's transient values means there is nothing to check.
		JSONArray stages = (JSONArray) apiRequest.getTransientValue("stageid");
		if (stages == null) {
			return;
		}
		// The validator registered for the request's approval module checks each stage id, and the
		// first invalid one fails the request.
		MLAModuleValidator validator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(apiRequest.getTransientValue("approval_module")).get("approval_validator");
		for (int i = 0; i < stages.length(); i++) {
			if (!validator.validateStageId(stages.getJSONObject(i).getLong("id"))) {
				throw new SDPAPIException("api.mla.change.stageid.not.valid", 4201, "approval_level");
			}
		}
	}
}
