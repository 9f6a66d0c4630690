/*
 * Decides who may act on a module's approvals, and supplies the module's tables, history entries
 * and list-query changes. Authorization rests on two checks. isTechnician reads the ISTECHNICIAN
 * flag of the user's SDUser row. canRead also admits a user named as APPROVERID among the
 * approvals that getApprovals returns for the level ids of the record in the "approval_module_id"
 * transient value. Reads and approve/reject go through canRead, while most write actions need a
 * technician. History and the cross-module list query rely on MultiLevelApprovalUtil and the
 * current request from APIContext.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approval handler of one module. Technicians manage approvals; approvers of a record may
 * read its approvals and act on their own.
 */
public class ApprovalModuleHandler implements MLAModuleHandler {

	/**
	 * Registry key of the module, such as "change". MultiLevelApprovalUtil also matches entity
	 * names by the prefix module + "_".
	 */
	public final String module;

	/**
	 * Table of the module's records, read for titles, descriptions and help desk ids.
	 */
	public final String recordTable;

	/**
	 * Record key column. It appears under the same name in recordTable and in the mapping table.
	 */
	public final String recordKey;

	/**
	 * Table that links the module's records to ApprovalLevel rows through APPROVAL_LEVEL_ID.
	 */
	private final String mappingTable;

	/**
	 * Of the registered modules only change sets this, to "stage_id".
	 */
	private final String stageColumn;

	public ApprovalModuleHandler(String module, String recordTable, String recordKey, String mappingTable, String stageColumn) {
		this.module = module;
		this.recordTable = recordTable;
		this.recordKey = recordKey;
		this.mappingTable = mappingTable;
		this.stageColumn = stageColumn;
	}

	/**
	 * Any flag value other than Boolean.TRUE, null included, counts as not a technician.
	 */
	private static boolean isTechnician(Long userId) throws Exception {
		return Boolean.TRUE.equals(DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL)).getFirstValue("SDUser", "ISTECHNICIAN"));
	}

	private boolean canRead(APIRequest apiRequest) throws Exception {
		if (isTechnician(apiRequest.userId)) {
			return true;
		}
		// The caller sets this value before authorization. It names the record whose levels are
		// checked.
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		DataObject levels = MultiLevelApprovalUtil.getInstance().getLevels(module, moduleId, null);
		ArrayList<Object> levelIds = new ArrayList<Object>();
		levels.getRows("ApprovalLevel").forEachRemaining(row -> levelIds.add(row.get("id")));
		// A record with no levels denies non-technicians at once, without querying approvals.
		return !levelIds.isEmpty() && MultiLevelApprovalUtil.getInstance().getApprovals(levelIds.toArray()).getRows("ApprovalDetails",
				new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), apiRequest.userId, QueryConstants.EQUAL)).hasNext();
	}

	private boolean canManage(APIRequest apiRequest) throws Exception {
		// On GET the record's approvers may read too. Any other operation needs a technician.
		return apiRequest.operation == EntityOperation.GET ? canRead(apiRequest) : isTechnician(apiRequest.userId);
	}

	public boolean approvalAuthorization(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		// approve and reject go to authorizeApprovalActions. Since a convenience operation name is
		// set there, they end up in canRead.
		if ("approve".equals(apiRequest.convenienceOperationName) || "reject".equals(apiRequest.convenienceOperationName)) {
			return authorizeApprovalActions(apiRequest);
		}
		return canManage(apiRequest);
	}

	public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		return canManage(apiRequest);
	}

	public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		return canRead(apiRequest);
	}

	public boolean authorizeApprovalHistory(APIRequest apiRequest) throws Exception {
		return canRead(apiRequest);
	}

	public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {
		return isTechnician(apiRequest.userId);
	}

	public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
		if (apiRequest.convenienceOperationName != null) {
			// approve and reject check the approver themselves, with their own message
			return canRead(apiRequest);
		}
		// For a direct action the user must be the approver stored on the ApprovalDetails row
		// whose APPROVALID is the request's entity id, and must not have the RESIGNED status.
		return apiRequest.userId.equals(DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), apiRequest.entityId, QueryConstants.EQUAL)).getFirstValue("ApprovalDetails", "APPROVERID"))
				&& !UserAdminUtil.getInstance().checkSDUserStatus(apiRequest.userId, "RESIGNED");
	}

	public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) {
		return false;
	}

	public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {
		return isTechnician(apiRequest.userId);
	}

	public boolean authorizeGetNotificationContent(APIRequest apiRequest) throws Exception {
		return isTechnician(apiRequest.userId);
	}

	public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
		return isTechnician(apiRequest.userId);
	}

	public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception {
		return canRead(apiRequest);
	}

	public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) {
		return false;
	}

	public void addHistoryForApprovalOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
		Row approval = newdo.getRow("ApprovalDetails");
		// Level and approver come from the new ApprovalDetails row, with the approver's first name
		// in the text. addHistory takes module and record from the current request's transient
		// values.
		util.addHistory(APIContext.getAPIRequest(), approval.getLong("approval_level_id"), (Long) id, operation, "Approval added for " + util.getUserName(approval.getLong("APPROVERID")));
	}

	public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {
		MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
		// The level id is the request's entity id or the id of an approval-level step on the
		// navigation path. Afterwards the whole pending-count cache is emptied, not just this
		// user's entries.
		util.addHistory(apiRequest, util.getApprovalLevelId(apiRequest.entity.getName()), apiRequest.entityId, "DELETE", "Approval deleted");
		util.clearPendingApprovalsCountCache();
	}

	public JSONObject transformHistoryDiffJson(JSONObject histDiff) {
		return histDiff;
	}

	public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) {
		return baseCrit;
	}

	public String getStageColumn() {
		return stageColumn;
	}

	public String getModuleMappingTable() {
		return mappingTable;
	}

	public boolean includeTobeSentApprovalsInListAll() {
		return false;
	}

	public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, HashMap<String, Join> modifiedJoins, String filterName, ArrayList<String> reqTablesCommon) {
		// The LEFT join keeps ApprovalLevel rows that have no row in this module's mapping table.
		// getModuleCriteriaForAllApprovals then requires APPROVAL_LEVEL_ID not to equal null, so
		// only this module's levels stay. The query is stored on the request, and modifiedJoins is
		// returned unchanged.
		query.addJoin(new Join("ApprovalLevel", mappingTable, new String[] {"id"}, new String[] {"APPROVAL_LEVEL_ID"}, "approval_level_ApprovalLevel", mappingTable, Join.LEFT_JOIN));
		APIContext.getAPIRequest().setTransientValue("modified_query_for_approvals", query);
		return modifiedJoins;
	}

	public Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String filterName) {
		// With filter "my_pending_approvals", both the current user as approver and the Pending or
		// Pending Clarification statuses are added. A null filter keeps only the module test.
		Criteria criteria = new Criteria(Column.getColumn(mappingTable, "APPROVAL_LEVEL_ID"), (Object) null, QueryConstants.NOT_EQUAL);
		if (filterName != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), APIContext.getAPIRequest().userId, QueryConstants.EQUAL));
		}
		if (MultiLevelApprovalUtil.getInstance().isPendingApprovalsFilter(filterName)) {
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), new Long[] {MultiLevelApprovalUtil.pending, MultiLevelApprovalUtil.pending_clarification}, QueryConstants.IN));
		}
		return criteria;
	}

	public void modifyMetaInfo(APIRequest apiRequest, JSONObject metaInfo) {
	}

	/** Every field but the one leading to the record that the request's path already gives. */
	public boolean includeFieldInMetainfo(Field field, InputData operationData, NavigationInfo parentInfo) {
		// The comparison is by reference, so a field is dropped only when it refers to the very
		// Entity object of the parent navigation step.
		return parentInfo == null || field.getRefEntity() != parentInfo.entity;
	}
}
