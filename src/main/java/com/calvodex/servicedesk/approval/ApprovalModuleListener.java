/*
 * Builds a record's approval summary and scopes the approval history list to one record.
 * getApprovalSummary counts the record's levels, and the approvals getApprovals returns for them,
 * by status name. It then derives one overall status and names the first not-approved level as
 * current. statusName turns ids into names using the status table, which is read once per call.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ApprovalModuleListener implements MLAModuleListener {

	public APIResult getApprovalSummary(Long moduleId, String module, APIRequest apiRequest) throws Exception {
		MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
		DataObject statuses = DataAccess.get("ApprovalStatusDefinition", null);
		JSONObject levelCounts = new JSONObject();
		JSONObject approvalCounts = new JSONObject();
		ArrayList<Object> levelIds = new ArrayList<Object>();
		Iterator<Row> levels = util.getLevels(module, moduleId, null).getRows("ApprovalLevel");
		while (levels.hasNext()) {
			Row level = levels.next();
			levelIds.add(level.get("id"));
			// JSONObject.increment starts a missing key at 1, giving counts such as
			// {"Approved":2,"Pending":1}.
			levelCounts.increment(statusName(statuses, level.get("status_id")));
		}
		if (!levelIds.isEmpty()) {
			util.getApprovals(levelIds.toArray()).getRows("ApprovalDetails").forEachRemaining(row -> approvalCounts.increment(statusName(statuses, row.get("STATUSID"))));
		}
		// Precedence: any rejected level gives Rejected. Otherwise all levels approved gives
		// Approved, then any pending or pending-clarification level gives Pending, else To Be
		// Sent. Levels Approved, Approved, Pending give Pending, and no levels give To Be Sent.
		String status = statusName(statuses, MultiLevelApprovalUtil.to_be_sent);
		if (levelCounts.has(statusName(statuses, MultiLevelApprovalUtil.rejected))) {
			status = statusName(statuses, MultiLevelApprovalUtil.rejected);
		} else if (!levelIds.isEmpty() && levelCounts.optInt(statusName(statuses, MultiLevelApprovalUtil.approved)) == levelIds.size()) {
			status = statusName(statuses, MultiLevelApprovalUtil.approved);
		} else if (levelCounts.has(statusName(statuses, MultiLevelApprovalUtil.pending)) || levelCounts.has(statusName(statuses, MultiLevelApprovalUtil.pending_clarification))) {
			status = statusName(statuses, MultiLevelApprovalUtil.pending);
		}
		// This is null, so current_level becomes JSON null, when every level is approved or there
		// are none.
		Long currentLevelId = util.getCurrentLevelId(moduleId, module, null);
		JSONObject summary = new JSONObject().put("status", status).put("levels", levelCounts).put("approvals", approvalCounts)
				.put("current_level", currentLevelId != null ? new JSONObject().put("id", currentLevelId.toString()) : JSONObject.NULL);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("approval_summary");
		er.setData(summary);
		return new APIResult(er);
	}

	private static String statusName(DataObject statuses, Object statusId) {
		// The id must exist in the table, or next() throws NoSuchElementException.
		return (String) statuses.getRows("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL)).next().get("STATUSNAME");
	}

	public SelectQuery modifyApprovalHistoryListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) {
		// Module and record come from the request's transient values. The restriction is ANDed
		// onto any criteria the query already has.
		Criteria recordCrit = new Criteria(Column.getColumn("ApprovalHistory", "MODULE"), apiRequest.getTransientValue("approval_module"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalHistory", "MODULEID"), apiRequest.getTransientValue("approval_module_id"), QueryConstants.EQUAL));
		query.setCriteria(query.getCriteria() != null ? query.getCriteria().and(recordCrit) : recordCrit);
		return query;
	}
}
