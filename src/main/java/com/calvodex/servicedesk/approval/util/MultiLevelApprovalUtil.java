/*
 * Registry and helpers for multi-level approvals across five modules. Class initialization
 * registers each module's handler, validator and listener in allInstances and loads five status
 * ids by name, and getHandler depends on that registry. Approvals hang off ApprovalLevel rows,
 * which the module's mapping table ties to a record, so most methods find a record's levels first,
 * then their ApprovalDetails rows. Module and record ids usually come from the "approval_module"
 * and "approval_module_id" transient values. Pending-approval counts per filter and user are held
 * in memory.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.ApprovalModuleHandler;
import com.calvodex.servicedesk.approval.ApprovalModuleListener;
import com.calvodex.servicedesk.approval.ApprovalModuleValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiLevelApprovalUtil {

	private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();

	/**
	 * Maps a module name to its three roles, keyed "approval_handler", "approval_validator" and
	 * "approval_listener". Only the static block fills it.
	 */
	public static final HashMap<String, HashMap<String, Object>> allInstances = new HashMap<String, HashMap<String, Object>>();

	/**
	 * Looked up by STATUSNAME when the class initializes. Status columns of levels and approvals
	 * are compared against these ids.
	 */
	public static Long to_be_sent;

	public static Long pending;

	public static Long pending_clarification;

	public static Long approved;

	public static Long rejected;

	/**
	 * Registration order, which getModule's prefix search and populateApprovalTitleAndDescMaps
	 * follow.
	 */
	public final List<String> mla_supported_modules = new ArrayList<String>();

	/**
	 * Keys are filterName + "_" + userId, for example "my_pending_approvals_42". Hashtable
	 * synchronizes each single call.
	 */
	private final Hashtable<String, Integer> pendingApprovalsCount = new Hashtable<String, Integer>();

	static {
		// INSTANCE and allInstances are declared above this block, and static initializers run in
		// text order, so both exist when register uses them. Moving the block above them would
		// throw NullPointerException during class initialization.
		register(new ApprovalModuleHandler("change", "ChangeDetails", "CHANGEID", "ChangeToApprovalLevel", "stage_id"));
		register(new ApprovalModuleHandler("release", "ReleaseDetails", "RELEASEID", "ReleaseToApprovalLevel", null));
		register(new ApprovalModuleHandler("request", "WorkOrder", "WORKORDERID", "WorkOrderToApprovalLevel", null));
		register(new ApprovalModuleHandler("purchase_request", "PurchaseRequest", "PURCHASEREQUESTID", "PurchaseRequestToApprovalLevel", null));
		register(new ApprovalModuleHandler("purchase_order", "PurchaseOrder", "PURCHASEORDERID", "PurchaseOrderToApprovalLevel", null));
		try {
			DataObject statuses = DataAccess.get("ApprovalStatusDefinition", null);
			to_be_sent = statusId(statuses, "To Be Sent");
			pending = statusId(statuses, "Pending");
			pending_clarification = statusId(statuses, "Pending Clarification");
			approved = statusId(statuses, "Approved");
			rejected = statusId(statuses, "Rejected");
		} catch (DataAccessException e) {
			// A failed status lookup aborts class initialization, so the class cannot be used
			// afterwards.
			throw new ExceptionInInitializerError(e);
		}
	}

	private static void register(ApprovalModuleHandler handler) {
		HashMap<String, Object> roles = new HashMap<String, Object>();
		roles.put("approval_handler", handler);
		roles.put("approval_validator", new ApprovalModuleValidator());
		roles.put("approval_listener", new ApprovalModuleListener());
		allInstances.put(handler.module, roles);
		INSTANCE.mla_supported_modules.add(handler.module);
	}

	private static Long statusId(DataObject statuses, String name) {
		// A missing status name makes next() throw. Inside the static block that also fails class
		// initialization.
		return (Long) statuses.getRows("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), name, QueryConstants.EQUAL)).next().get("STATUSID");
	}

	private MultiLevelApprovalUtil() {
	}

	public static MultiLevelApprovalUtil getInstance() {
		return INSTANCE;
	}

	public static ApprovalModuleHandler getHandler(String module) {
		// The module must be registered. For an unknown name allInstances returns null and the
		// chained get throws NullPointerException.
		return (ApprovalModuleHandler) allInstances.get(module).get("approval_handler");
	}

	public String getModule(String entityName, NavigationInfo navigationInfo) {
		// The outermost navigation step is the record. For /changes/7/approval_levels/3 the root
		// is change with id 7, and it wins when its entity name is a registered module.
		NavigationInfo record = root(navigationInfo);
		if (record != null && allInstances.containsKey(record.entity.getName())) {
			return record.entity.getName();
		}
		for (String module : mla_supported_modules) {
			// Fallback by name prefix: "change_approval_level" gives "change".
			// "purchase_request_approval" matches only purchase_request, because "request_" is not
			// its prefix. The result is null when nothing matches.
			if (entityName.startsWith(module + "_")) {
				return module;
			}
		}
		return null;
	}

	public String getModule() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		String module = (String) apiRequest.getTransientValue("approval_module");
		// A module set on the request wins over one derived from entity name and navigation.
		return module != null ? module : getModule(apiRequest.entity.getName(), apiRequest.navigationInfo);
	}

	public Long getModuleId(String entityName, NavigationInfo navigationInfo) {
		NavigationInfo record = root(navigationInfo);
		// Id of the outermost navigation step, or null without navigation. entityName plays no
		// part.
		return record != null ? record.id : null;
	}

	private static NavigationInfo root(NavigationInfo navigationInfo) {
		while (navigationInfo != null && navigationInfo.parent != null) {
			navigationInfo = navigationInfo.parent;
		}
		return navigationInfo;
	}

	public Long getApprovalLevelId(String entityName) {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Substring test: for "change_approval_level" the request's own entity id is returned.
		// Otherwise navigation is walked from the innermost step outward, and the first
		// approval-level step's id is used.
		if (entityName.contains("approval_level")) {
			return apiRequest.entityId;
		}
		for (NavigationInfo info = apiRequest.navigationInfo; info != null; info = info.parent) {
			if (info.entity.getName().contains("approval_level")) {
				return info.id;
			}
		}
		return null;
	}

	public String getApprovalEntityName(String module) {
		// "change" gives "change_approval".
		return module + "_approval";
	}

	public boolean isBulkApprovalAction() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		return "all_modules_approval".equals(apiRequest.entity.getName())
				&& ("approve".equals(apiRequest.convenienceOperationName) || "reject".equals(apiRequest.convenienceOperationName));
	}

	public boolean isPendingApprovalsFilter(String filterName) {
		// Any name ending in "pending_approvals" matches, for example "my_pending_approvals". Null
		// does not.
		return filterName != null && filterName.endsWith("pending_approvals");
	}

	public void setModuleIdMap(APIRequest apiRequest, JSONArray approvals) {
		HashMap<String, ArrayList<Long>> moduleIdMap = new HashMap<String, ArrayList<Long>>();
		for (int i = 0; i < approvals.length(); i++) {
			String module = approvals.getJSONObject(i).getString("associated_entity");
			// Groups record ids by module. Approvals on change records 10 and 11 and release
			// record 4 give {"change":[10,11],"release":[4]}. Duplicates are kept, and a missing
			// key makes org.json throw JSONException.
			moduleIdMap.computeIfAbsent(module, key -> new ArrayList<Long>()).add(approvals.getJSONObject(i).getJSONObject("approval_level").getJSONObject(module).getLong("id"));
		}
		apiRequest.setTransientValue("Module_Id_Map", moduleIdMap);
	}

	public Map<Long, Long> getModuleHelpdeskMap(ArrayList<Long> moduleIds, String module) throws Exception {
		ApprovalModuleHandler handler = getHandler(module);
		HashMap<Long, Long> portals = new HashMap<Long, Long>();
		// Ids without a row in the record table are absent from the map.
		Iterator<Row> rows = DataAccess.get(handler.recordTable, new Criteria(Column.getColumn(handler.recordTable, handler.recordKey), moduleIds.toArray(), QueryConstants.IN)).getRows(handler.recordTable);
		while (rows.hasNext()) {
			Row row = rows.next();
			portals.put(row.getLong(handler.recordKey), row.getLong("HELPDESKID"));
		}
		return portals;
	}

	public void populateApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdsToTitle, HashMap<Long, String> approvalIdsToDesc, ArrayList<Long> approvalIds) throws Exception {
		for (String module : mla_supported_modules) {
			// Of the registered modules this covers change, purchase_request and purchase_order.
			// Release and request have their own methods below.
			if (!module.equals("release") && !module.equals("request")) {
				populateTitles(approvalIdsToTitle, approvalIdsToDesc, approvalIds, module, null);
			}
		}
	}

	/** Release descriptions are kept in full in ReleaseToDescription. */
	public void populateReleaseApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdsToTitle, HashMap<Long, String> approvalIdsToDesc, ArrayList<Long> approvalIds) throws Exception {
		populateTitles(approvalIdsToTitle, approvalIdsToDesc, approvalIds, "release", "ReleaseToDescription");
	}

	public void populateRequestApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdsToTitle, HashMap<Long, String> approvalIdsToDesc, ArrayList<Long> approvalIds) throws Exception {
		populateTitles(approvalIdsToTitle, approvalIdsToDesc, approvalIds, "request", null);
	}

	private void populateTitles(HashMap<Long, String> titles, HashMap<Long, String> descs, ArrayList<Long> approvalIds, String module, String fullDescTable) throws Exception {
		ApprovalModuleHandler handler = getHandler(module);
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		// The inner join on this module's mapping table drops approvals whose level belongs to
		// another module. Each call therefore fills only its own module's entries, even when given
		// mixed ids.
		query.addJoin(new Join("ApprovalDetails", handler.getModuleMappingTable(), new String[] {"approval_level_id"}, new String[] {"APPROVAL_LEVEL_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
		query.addSelectColumn(Column.getColumn(handler.getModuleMappingTable(), "*"));
		query.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalIds.toArray(), QueryConstants.IN));
		DataObject approvals = DataAccess.get(query);
		// Returning here skips the record queries, which would otherwise get an IN over no values.
		if (approvals.isEmpty()) {
			return;
		}
		HashMap<Long, Long> levelToRecord = new HashMap<Long, Long>();
		Iterator<Row> rows = approvals.getRows(handler.getModuleMappingTable());
		while (rows.hasNext()) {
			Row row = rows.next();
			// Each level maps to its record through the record key column, which carries the same
			// name in the mapping table and the record table.
			levelToRecord.put(row.getLong("APPROVAL_LEVEL_ID"), row.getLong(handler.recordKey));
		}
		Criteria recordCrit = new Criteria(Column.getColumn(handler.recordTable, handler.recordKey), levelToRecord.values().toArray(), QueryConstants.IN);
		DataObject records = DataAccess.get(handler.recordTable, recordCrit);
		DataObject fullDescs = fullDescTable != null ? DataAccess.get(fullDescTable, new Criteria(Column.getColumn(fullDescTable, handler.recordKey), levelToRecord.values().toArray(), QueryConstants.IN)) : null;
		rows = approvals.getRows("ApprovalDetails");
		while (rows.hasNext()) {
			Row approval = rows.next();
			Long recordId = levelToRecord.get(approval.getLong("approval_level_id"));
			Criteria crit = new Criteria(Column.getColumn(handler.recordTable, handler.recordKey), recordId, QueryConstants.EQUAL);
			// Each record must exist in the record table, or next() throws.
			Row record = records.getRows(handler.recordTable, crit).next();
			titles.put(approval.getLong("APPROVALID"), record.getString("TITLE"));
			Iterator<Row> fullDesc = fullDescs != null ? fullDescs.getRows(fullDescTable, crit) : null;
			// A row in the full-description table wins. Otherwise the record's DESCRIPTION is
			// used.
			descs.put(approval.getLong("APPROVALID"), fullDesc != null && fullDesc.hasNext() ? fullDesc.next().getString("FULLDESCRIPTION") : record.getString("DESCRIPTION"));
		}
	}

	public DataObject getLevels(String module, Long moduleId, Long stageId) throws DataAccessException {
		ApprovalModuleHandler handler = getHandler(module);
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
		query.addJoin(new Join("ApprovalLevel", handler.getModuleMappingTable(), new String[] {"id"}, new String[] {"APPROVAL_LEVEL_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
		// moduleId is matched on the mapping table's record key. A stage id narrows further by
		// ApprovalLevel.stage_id.
		Criteria criteria = new Criteria(Column.getColumn(handler.getModuleMappingTable(), handler.recordKey), moduleId, QueryConstants.EQUAL);
		if (stageId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalLevel", "stage_id"), stageId, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		// Ascending level_order puts the first level first, which getCurrentLevelId relies on.
		query.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level_order"), true));
		return DataAccess.get(query);
	}

	public Long getCurrentLevelId(Long moduleId, String module, Long stageId) throws Exception {
		Iterator<Row> levels = getLevels(module, moduleId, stageId).getRows("ApprovalLevel");
		while (levels.hasNext()) {
			Row level = levels.next();
			// Returns the first level whose status is not Approved. Statuses Approved, Pending, To
			// Be Sent give the second level, and the result is null when all are approved or there
			// are none.
			if (!approved.equals(level.getLong("status_id"))) {
				return level.getLong("id");
			}
		}
		return null;
	}

	public void deleteReminder(Long approvalId) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, QueryConstants.EQUAL));
	}

	public DataObject getApprovals(Object levelIds) throws DataAccessException {
		// Approvals with ISDELETED true are left out.
		return DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelIds, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL)));
	}

	public JSONObject getApprovalLevelWithApprovalsAPI(Long moduleId, String module, Long approvalLevelId, APIRequest apiRequest) throws Exception {
		// The level must belong to the given record, or next() throws NoSuchElementException.
		Row level = getLevels(module, moduleId, null).getRows("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), approvalLevelId, QueryConstants.EQUAL)).next();
		JSONObject levelJSON = new JSONObject().put("level_order", level.get("level_order")).put("status", new JSONObject().put("id", level.get("status_id")));
		JSONArray approvals = new JSONArray();
		Iterator<Row> rows = getApprovals(approvalLevelId).getRows("ApprovalDetails");
		while (rows.hasNext()) {
			Row row = rows.next();
			approvals.put(new JSONObject().put("id", row.get("APPROVALID")).put("approver", new JSONObject().put("id", row.get("APPROVERID")))
					.put("status", new JSONObject().put("id", row.get("STATUSID"))));
		}
		return levelJSON.put("approvals", approvals);
	}

	public Long[] getExistingApproversInLevel(Long approvalLevelId) throws Exception {
		ArrayList<Long> approvers = new ArrayList<Long>();
		Iterator<Row> rows = getApprovals(approvalLevelId).getRows("ApprovalDetails");
		while (rows.hasNext()) {
			approvers.add(rows.next().getLong("APPROVERID"));
		}
		// Returns null rather than an empty array when the level has no non-deleted approvals.
		return approvers.isEmpty() ? null : approvers.toArray(new Long[0]);
	}

	public Long getStageIdFromDB(Long approvalLevelId) throws Exception {
		// A null level id returns null without a query.
		return approvalLevelId == null ? null : (Long) DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), approvalLevelId, QueryConstants.EQUAL)).getFirstValue("ApprovalLevel", "stage_id");
	}

	public JSONObject getModulePendingApprovalsCountForUser(Long userId, JSONArray filterNames) throws Exception {
		JSONObject counts = new JSONObject();
		for (int i = 0; i < filterNames.length(); i++) {
			String filterName = filterNames.getString(i);
			// On a miss the count comes from a "_total_count" GET on /all_modules_approvals, run
			// as the given user with that filter, and read from total_count.
			Integer count = pendingApprovalsCount.get(filterName + "_" + userId);
			if (count == null) {
				JSONObject input = new JSONObject().put("list_info", new JSONObject().put("filter_by", new JSONObject().put("name", filterName)));
				APIRequest countRequest = SDPAPIUtil.invokeConvenienceOperation("all_modules_approval", null, "/all_modules_approvals", EntityOperation.GET, input, userId, "_total_count", null, false, false, true, false, null, false);
				count = ((JSONObject) countRequest.er.getData()).getInt("total_count");
			}
			counts.put(filterName, count);
		}
		return counts;
	}

	public void applyEntityApprovalsScope(SelectQuery query, APIRequest apiRequest) {
		String module = (String) apiRequest.getTransientValue("approval_module");
		// The module must be set on the request, since getHandler fails for null. The restriction
		// is ANDed onto any existing criteria.
		Criteria recordCrit = new Criteria(Column.getColumn("ApprovalLevelModule", "MODULE"), module, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalLevelModule", getHandler(module).recordKey), apiRequest.getTransientValue("approval_module_id"), QueryConstants.EQUAL));
		query.setCriteria(query.getCriteria() != null ? query.getCriteria().and(recordCrit) : recordCrit);
	}

	public void updatePendingApprovalsCountInCache(String key, int count) {
		// The caller chooses the key. getModulePendingApprovalsCountForUser reads keys of the form
		// filterName + "_" + userId.
		pendingApprovalsCount.put(key, count);
	}

	public void clearPendingApprovalsCountCache() {
		// Drops the counts of every user and filter.
		pendingApprovalsCount.clear();
	}

	public void getCriteriaList(Criteria criteria, ArrayList<Column> columns) {
		// Appends to the caller's list instead of returning a new one.
		columns.addAll(criteria.getColumns());
	}

	public void setDefaultReqFieldsForAllApprovals(ListInfo listInfo) {
		if (listInfo.getRequiredFields() == null) {
			// The default applies only when no fields were asked for. List.of is immutable, so
			// later code cannot add to it.
			listInfo.setRequiredFields(List.of("approval_level", "associated_entity", "approver", "status", "sent_on", "approval.notification_details"));
		}
	}

	public void addHistory(APIRequest apiRequest, Long approvalLevelId, Long approvalId, String operation, String description) throws DataAccessException {
		Row row = new Row("ApprovalHistory");
		// Module and record come from the request's transient values, so these must be set first.
		// The row is inserted at once, with OPERATIONTIME in epoch milliseconds.
		row.set("MODULE", apiRequest.getTransientValue("approval_module"));
		row.set("MODULEID", apiRequest.getTransientValue("approval_module_id"));
		row.set("APPROVALLEVELID", approvalLevelId);
		row.set("APPROVALID", approvalId);
		row.set("OPERATION", operation);
		row.set("DESCRIPTION", description);
		row.set("OPERATORID", apiRequest.userId);
		row.set("OPERATIONTIME", System.currentTimeMillis());
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
	}

	public String getUserName(Long userId) throws DataAccessException {
		// Only the first name is returned.
		return (String) DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstValue("AaaUser", "FIRST_NAME");
	}
}
