package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-level approval across modules: the per-module registry, the approval status ids, and the
 * lookups the approval handler needs.
 */
public class MultiLevelApprovalUtil {

	/**
	 * Module name to its "approval_handler" (MLAModuleHandler), "approval_validator"
	 * (MLAModuleValidator) and "approval_listener" (MLAModuleListener).
	 */
	public static final HashMap<String, HashMap<String, Object>> allInstances = new HashMap<String, HashMap<String, Object>>();

	/** Approval status ids. */
	public static Long to_be_sent;

	public static Long pending;

	public static Long pending_clarification;

	private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();

	/** Modules registered in allInstances. */
	public final List<String> mla_supported_modules = new ArrayList<String>();

	private MultiLevelApprovalUtil() {
	}

	public static MultiLevelApprovalUtil getInstance() {
		return INSTANCE;
	}

	/** The module (entity name) of the record the approvals belong to, e.g. "change"; null when none. */
	public String getModule(String entityName, NavigationInfo navigationInfo) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** The module of the current request. */
	public String getModule() {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** The id of the record the approvals belong to, e.g. 10 in "/changes/10/approval_levels". */
	public Long getModuleId(String entityName, NavigationInfo navigationInfo) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** The level id of the current request, or null when it addresses no level. */
	public Long getApprovalLevelId(String entityName) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public String getApprovalEntityName(String module) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public boolean isBulkApprovalAction() {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public boolean isPendingApprovalsFilter(String filterName) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** Record id to portal id for the given records of module. */
	public Map<Long, Long> getModuleHelpdeskMap(ArrayList<Long> moduleIds, String module) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public void populateApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdsToTitle, HashMap<Long, String> approvalIdsToDesc, ArrayList<Long> approvalIds) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public void populateReleaseApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdsToTitle, HashMap<Long, String> approvalIdsToDesc, ArrayList<Long> approvalIds) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public void populateRequestApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdsToTitle, HashMap<Long, String> approvalIdsToDesc, ArrayList<Long> approvalIds) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public Long getCurrentLevelId(Long moduleId, String module, Long stageId) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public void deleteReminder(Long approvalId) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** The level with its "approvals" array. */
	public JSONObject getApprovalLevelWithApprovalsAPI(Long moduleId, String module, Long approvalLevelId, APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** The approver ids of the level, or null when it has none. */
	public Long[] getExistingApproversInLevel(Long approvalLevelId) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public Long getStageIdFromDB(Long approvalLevelId) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public JSONObject getModulePendingApprovalsCountForUser(Long userId, JSONArray filterNames) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public void updatePendingApprovalsCountInCache(String key, int count) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** Appends every column criteria refers to. */
	public void getCriteriaList(Criteria criteria, ArrayList<Column> columns) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public void setDefaultReqFieldsForAllApprovals(ListInfo listInfo) {
		throw new UnsupportedOperationException("not yet implemented");
	}
}
