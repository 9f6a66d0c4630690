/*
 * Serves API operations for approval and approval-level entities, passing module-specific work to
 * a handler, validator and listener that are looked up in MultiLevelApprovalUtil.allInstances by
 * module name. isAuthorized and handleOperation work out the module and its record id and store
 * them on the request as approval_module and approval_module_id. Later hooks such as
 * addHistoryForOperation, markAsDeleted and authorizeApprovalActions read those values back, so
 * they depend on one of the two having run first. The cross-module listing is flagged by the
 * FOR_ALL_APPROVALS transient value. For that listing, modifyListQuery rebuilds the query and
 * leaves values on the request, which converToJSONArray and getTotalCount then consume. Around
 * those queries the thread-local helpdesk and user are cleared and then restored in finally
 * blocks.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.ApprovalValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.ApprovalListener;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {
	
	/**
	 * Fills in missing navigation info for an approval-level read, so the default get can resolve
	 * the level under its parent record. This only happens when a current request exists, the
	 * entity descends from approval_level, no navigation info was given, and the workflow
	 * transient object asks for workflow values. The module and module id come from the current
	 * request's navigation. For example, module id 12 and level id 5 build "/<module
	 * plural>/12/approval_levels/5", which is parsed for its navigation info. Any exception is
	 * printed and swallowed, and super.get then runs with whatever navigation info the request
	 * has.
	 */
	@Override
	public EntityBeanObject get(APIRequest apiRequest) throws Exception {
		try {
			APIRequest currentAPIRequest = APIContext.getAPIRequest();
			if (currentAPIRequest != null && apiRequest.entity.isDescendantOf(Entity.getByName("approval_level")) && apiRequest.navigationInfo == null) {
				WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(currentAPIRequest);
				if (workFlowTransientObject.fetchValueForWorkFlow.isPresent()) {
					String module = MultiLevelApprovalUtil.getInstance().getModule(currentAPIRequest.entity.getName(), currentAPIRequest.navigationInfo);
					Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(currentAPIRequest.entity.getName(), currentAPIRequest.navigationInfo);
					if(module != null) {
						String url = "/" + Entity.getByName(module).getPluralName() + "/" + moduleId + "/" + "approval_levels" + "/" + apiRequest.entityId;
						  URIParseResult parseResult = EntityLocator.getURIParseResult(url);
						  apiRequest.navigationInfo = parseResult.navigationInfo;
					}
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.get(apiRequest);
	}

	/**
	 * Shared logger for authorization tracing and for failures in the metainfo, URL, count and
	 * cache paths.
	 */
	private static final Logger LOGGER = Logger.getLogger(ApprovalHandler.class.getName());
	
	/**
	 * Writes history only for requests that go through authorization; when authorization is
	 * skipped it records nothing and returns null. The module comes from the approval_module
	 * transient value, so isAuthorized or handleOperation must have stored it, or toString fails.
	 * When an approval is added, the module handler writes its own approval history first, and
	 * then the default history is added as well.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		String entityName = entity.getName();
		if(!APIContext.getAPIRequest().requestPolicy.skipAuthorization) {
			String module = APIContext.getAPIRequest().getTransientValue("approval_module").toString();
			MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
			if((entity.isDescendantOf(Entity.getByName("approval")) || entityName.equals("approval")) && operation.equalsIgnoreCase(EntityOperation.ADD.toString())) {
				mlaModuleHandler.addHistoryForApprovalOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
			}
			return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		}
		return null;
	}
		
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray approvalJSONs = new JSONArray();
		if(APIContext.getAPIRequest().getTransientValue("FOR_ALL_APPROVALS") != null) {
			HashMap<Long,String> approvalIdstoTitle = new HashMap<Long, String>();
			HashMap<Long,String> approvalIdstoDesc = new HashMap<Long, String>();
			// The global setting for which user types see service cost defaults to "Approvers"
			// when unset, and is left on the request for the row conversion.
			String service_cost_viewable = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView","ServiceCost");
			service_cost_viewable = service_cost_viewable != null ? service_cost_viewable : "Approvers";  
			apiRequest.setTransientValue("service_cost_viewable", service_cost_viewable);
			
			// The caller's helpdesk and user are saved here and put back in finally, even when
			// conversion throws, so the request's scope is unchanged afterwards.
			Long helpdeskId = MDHThreadLocal.getHelpdesk();
			Long threadLocaluserId = MDHThreadLocal.getUserId();
	        try {
	        	MDHThreadLocal.loadHelpdeskDetails(null);
	        	MDHThreadLocal.setUserId(null); 
	        	// On mssql, modifyListQuery has already fetched the page of ids and limited the
	        	// criteria to them. An empty id list therefore means an empty page, and the method
	        	// returns at once. The range is cleared because paging was already applied to the
	        	// id fetch. Afterwards the criteria saved by modifyListQuery are put back in place
	        	// of the id list.
	        	if (ConnectionUtil.getActiveDBServer().equals("mssql")) {
					Object approvalIds = apiRequest.getTransientValue("approval_ids_list");
					if(approvalIds!= null && ((ArrayList<Long>)approvalIds).isEmpty()) {
						return approvalJSONs;
					}
					query.setRange(null);
					approvalJSONs = super.converToJSONArray(apiRequest, query, listInfo);
					query.setCriteria((Criteria) apiRequest.getTransientValue("original_approval_list_criteria"));
				}else {
					approvalJSONs = super.converToJSONArray(apiRequest, query, listInfo);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				throw e;
			}
			finally {
				MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
				MDHThreadLocal.setUserId(threadLocaluserId);
			}
			
			// Module_Id_Map maps a module name to the record ids seen in this page. For each
			// supported module with ids, the module's id-to-helpdesk map is merged into one map
			// keyed by record id.
			HashMap<String, ArrayList<Long>> moduleIdMap = (HashMap<String, ArrayList<Long>>) apiRequest.getTransientValue("Module_Id_Map");
			
			List<String> modules = MultiLevelApprovalUtil.getInstance().mla_supported_modules;
			HashMap<Long, Long> modulePortalMap = new HashMap<Long,Long>() ;
			for(int i = 0; i < modules.size(); i++) {
				if(moduleIdMap != null && moduleIdMap.containsKey(modules.get(i))) {
		        	ArrayList<Long> moduleIdsList = moduleIdMap.get(modules.get(i));
		        	if(moduleIdsList != null && moduleIdsList.size() > 0) {
		        		modulePortalMap.putAll(MultiLevelApprovalUtil.getInstance().getModuleHelpdeskMap(moduleIdsList, modules.get(i)));
		        	}
				}
			}
			// Each approval reads its module from associated_entity and the record id from
			// approval_level.<module>.id. For example, associated_entity "change" reads
			// approval_level.change.id. That id then gives the portal id and portal name. An id
			// with no entry yields a null portal id.
			for(int j = 0; j < approvalJSONs.length(); j++) {
				JSONObject approvalJSON = approvalJSONs.getJSONObject(j);
				String module = approvalJSON.getString("associated_entity");
				Long moduleId = approvalJSON.getJSONObject("approval_level").getJSONObject(module).getLong("id");
				
				Long portalId = modulePortalMap.get(moduleId);
				String portalName = MDHSettings.getInstance().getHelpdeskName(portalId);
				approvalJSON.put("portal_id", portalId);
				approvalJSON.put("portal_name", portalName);
			}
			
			// Titles and descriptions are loaded only when approval.notification_details is among
			// the required fields. Release and request approvals use their own loaders, and every
			// other module shares the general one. All three fill the same two maps keyed by
			// approval id.
			if(listInfo != null  && listInfo.getRequiredFields() != null
					&& listInfo.getRequiredFields().contains("approval.notification_details")) {
				
				ArrayList<Long> approvalIds = new ArrayList<Long>();
				ArrayList<Long> releaseApprovalIDs = new ArrayList<Long>();
				ArrayList<Long> requestApprovalIDs = new ArrayList<Long>();
				for(int i = 0; i < approvalJSONs.length(); i++) {
					JSONObject approvalJSON = approvalJSONs.getJSONObject(i);
					Long approvalId = approvalJSON.getLong("id");
					String module = approvalJSON.getString("associated_entity");
					if(module.equals("release")) {
						releaseApprovalIDs.add(approvalId);
					}
					else if(module.equals("request")) {
						requestApprovalIDs.add(approvalId);
					}
					else {
						approvalIds.add(approvalId);
					}
				}
				if(approvalIds.size() > 0) {
					MultiLevelApprovalUtil.getInstance().populateApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, approvalIds);
				}
				if(releaseApprovalIDs.size() > 0) {
					MultiLevelApprovalUtil.getInstance().populateReleaseApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, releaseApprovalIDs);
				}
				if(requestApprovalIDs.size() > 0) {
					MultiLevelApprovalUtil.getInstance().populateRequestApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, requestApprovalIDs);
				}
				// An approval id missing from the maps gives null, and org.json's put with a null
				// value removes the key rather than storing null.
				for(int i = 0; i < approvalJSONs.length(); i++) {
					JSONObject approvalJSON = approvalJSONs.getJSONObject(i);
					Long approvalId = approvalJSON.getLong("id");
					approvalJSON.put("title", approvalIdstoTitle.get(approvalId));
					approvalJSON.put("description", approvalIdstoDesc.get(approvalId));
				}
			}
		}
		 else {
			// For approval-level lists where is_current is needed, the current level is worked out
			// from the module, the record id and the stageid value set by getStageId. This applies
			// when no field list was given or when the list names is_current. The result is stored
			// as CURRENT_APPROVAL_LEVEL_ID before super converts the rows.
			if(entity.getName().contains("approval_level") && (listInfo == null || listInfo.getRequiredFields() == null || listInfo.getRequiredFields().contains("is_current"))) {
				String module = MultiLevelApprovalUtil.getInstance().getModule();
				Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entity.getName(), apiRequest.navigationInfo);
				Long currentLevelId = MultiLevelApprovalUtil.getInstance().getCurrentLevelId(moduleId, module, (Long) apiRequest.getTransientValue("stageid"));
				apiRequest.setTransientValue("CURRENT_APPROVAL_LEVEL_ID", currentLevelId);
			}
			approvalJSONs = super.converToJSONArray(apiRequest, query, listInfo);
		}
		return approvalJSONs;
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffList = super.getDiff(olddo, newdo);
		if(!APIContext.getAPIRequest().requestPolicy.skipAuthorization) {
			if(entity.getName().contains("approval_level") && APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE)) {
				FieldDiff idDiff = new FieldDiff("id",null, newdo.getRow("ApprovalLevel").get("id").toString());
				String oldName = olddo.getRow("ApprovalLevel").get("name").toString();
				String newName = newdo.getRow("ApprovalLevel").get("name").toString();
				if(oldName.equals(newName)){
					FieldDiff nameDiff = new FieldDiff("name", null, olddo.getRow("ApprovalLevel").get("name").toString());
					diffList.add(nameDiff);
				}
				diffList.add(idDiff);
			}
		}
		return diffList;
	}
	
	@Override
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
		// Each request gets its deletion history and each id loses its reminder.
		// A failure there is printed, and the deletion stands.
		super.markAsDeleted(entity, ids, reqList);
		// The module is read from the transient value for every entity, so approval_module must be
		// set before any deletion reaches this point.
		String entityName = entity.getName();
		String module = APIContext.getAPIRequest().getTransientValue("approval_module").toString();
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		// Only approval entities get this extra work; deleting approval levels stops after the
		// default marking.
		if("approval".equals(entityName) || entity.isDescendantOf(Entity.getByName("approval"))) {
			try {
				for(APIRequest req : reqList) mlaModuleHandler.addHistoryForApprovalDeletion(req);
				for(Long id : ids) MultiLevelApprovalUtil.getInstance().deleteReminder(id);
			}
			catch(Exception e) {
				e.printStackTrace();
			}		
		}
	}
	
	/**
	 * Besides deciding access, records approval_module and approval_module_id on the request for
	 * the later hooks. The order of checks matters: cross-module lists, then child clarification
	 * and comment operations, then the module lookup, then the skip rules, then the default check,
	 * and last the per-module and per-field rules.
	 */
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		String entityName = apiRequest.getEntityOrRelationshipName();
		LOGGER.log(Level.INFO, "APIHandler isAuth is called for entity >>> {0} ::: isGetList :::: {1}", new String[]{entityName, String.valueOf(authInfo.isGetList)});
		// The cross-module list sets FOR_ALL_APPROVALS. The module is the first key of the input's
		// entity object. For example, {"entity":{"change":{"id":42}}} gives module "change" and id
		// 42, and optLong gives 0 when id is absent. An unknown module fails with 4001, and a
		// known one is decided by that module handler's approvalAuthorization.
		if(entityName.equals("all_modules_approval") && apiRequest.navigationInfo == null) {
			apiRequest.setTransientValue("FOR_ALL_APPROVALS", "true");
			JSONObject input_data = apiRequest.inputData.getInputJSON();
			String module = null;
			Long moduleId = null;
			if(input_data != null) {	 
				JSONObject entity_json = input_data.optJSONObject("entity");
	    		if(entity_json != null &&  !entity_json.equals(JSONObject.NULL)) {
	    			Set<String> keys = entity_json.keySet();
	    			module = keys.iterator().next();
	    			moduleId= entity_json.optJSONObject(module).optLong("id");
	    			apiRequest.setTransientValue("approval_module", module);
	    			apiRequest.setTransientValue("approval_module_id", moduleId);
	    		}
	    		if(module != null){
	    			if(MultiLevelApprovalUtil.allInstances.get(module) == null) throw new SDPAPIException(4001, "entity");
	    			MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
					return mlaModuleHandler.approvalAuthorization(authInfo, jsonArray, beanObject, apiRequest);
	    		}
			}
	    	// A request that named a module has already returned above, so module is always null
	    	// here. An entity_approvals request without an entity object therefore fails with
	    	// 4012, and any other cross-module request is allowed.
	    	if("entity_approvals".equals(apiRequest.inputData.getContextParam())){
				if(module == null || moduleId == null) {
					throw new SDPAPIException(4012, "entity");
				}
			}
			return true;
		}
		// Child operations on clarifications and comments, or through a field referring to
		// approval_clarification, pass without module checks.
		if(authInfo != null && authInfo.childOperation && (entityName.equals("clarification") || entityName.equals("comment") || authInfo.referringField.getRefEntityName().contains("approval_clarification"))) {
			return true;
		}
		String module;
		Long moduleId;
		// Approval history takes its module and id from the input keys entity and entity_id;
		// optString and optLong give an empty string and 0 when these are absent. Approval, user
		// and orguser entities resolve the module through navigation info. Any other entity is
		// itself the module, and the requested id is the module id.
		if(entityName.equals("approval_history")) {
			JSONObject input_data = apiRequest.inputData.getInputJSON();
			module = input_data.optString("entity");
			moduleId = input_data.optLong("entity_id");
		}
		else if(entityName.contains("approval") || "user".equals(entityName) || "orguser".equals(entityName)) {
			module = MultiLevelApprovalUtil.getInstance().getModule(entityName,apiRequest.navigationInfo);
			moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
		}
		else {
			module = entityName;
			moduleId = apiRequest.entityId;
		}
		apiRequest.setTransientValue("approval_module", module);
		apiRequest.setTransientValue("approval_module_id", moduleId);
		// Requests that skip authorization, and sub-requests on approval entities, pass only after
		// the module has been recorded, so later hooks still find it.
		if(apiRequest.requestPolicy.skipAuthorization ||
				(apiRequest.isSubRequest() && (entity.isDescendantOf(Entity.getByName("approval")) || entityName.equals("approval") || entityName.equals("approvals")))) {
			return true;
		}
		boolean isAuthorized = super.isAuthorized(authInfo, jsonArray, beanObject, apiRequest);
		if (!isAuthorized) {
		    return isAuthorized;
		}
		LOGGER.log(Level.INFO, "is isSubRequest ::: {0}", apiRequest.isSubRequest());
		LOGGER.log(Level.INFO, "is isBulkOperation :::{0} ", apiRequest.isBulkOperation());
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		String convenienceOperation = apiRequest.convenienceOperationName;
		// Metainfo, total count, links and allowed-values requests are decided only by the module
		// handler, and the field rules below are skipped.
		if("metainfo".equals(convenienceOperation) || "_total_count".equals(convenienceOperation) || "_links".equals(convenienceOperation)
				|| PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {
			return mlaModuleHandler.authorizeOtherConvenienceOperations(authInfo, beanObject, apiRequest);
		}
		else {
			if(entityName.equals("approval_history")) {
				return mlaModuleHandler.authorizeApprovalHistory(apiRequest);
			}
			// getStageId runs before the field checks so the stageid value is present for the
			// module handler's decisions.
			getStageId(mlaModuleHandler, mlaModuleValidator, entityName, apiRequest, beanObject);
			EntityOperation operation = apiRequest.operation;
			// For client adds and updates of a level, sending action_taken_by or action_taken_on
			// is refused outright. Sending status or comments makes an update a level action
			// decided by authorizeApprovalLevelActions, while an add with them is refused. Any
			// other level request goes to approvalLevelAuthorization.
			if(entityName.contains("approval_level") || entityName.contains("approval_levels")) {
				if(apiRequest.requestPolicy.fromClient && (EntityOperation.UPDATE.equals(operation) || EntityOperation.ADD.equals(operation))) {
					if(beanObject.has("action_taken_by") || beanObject.has("action_taken_on")) {
						return false;
					}
					else if (beanObject.has("status") || beanObject.has("comments")) {
						if(EntityOperation.UPDATE.equals(operation)) {
							return mlaModuleHandler.authorizeApprovalLevelActions(apiRequest);
						}
						else if(EntityOperation.ADD.equals(operation)) {
							return false;
						}
					}
				}	
				isAuthorized = mlaModuleHandler.approvalLevelAuthorization(authInfo, jsonArray, beanObject, apiRequest);
			}
			else {
				// Approvals check the current input bean rather than beanObject, and more fields
				// are refused here: sent_by, sent_on, key and obo_approver. An update carrying
				// status or comments is treated as an approval action, and an add carrying them is
				// refused.
				EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
					if(apiRequest.requestPolicy.fromClient && (EntityOperation.UPDATE.equals(operation) || EntityOperation.ADD.equals(operation))) {
					if(currentBean.has("action_taken_by") || currentBean.has("action_taken_on") || currentBean.has("sent_by") || currentBean.has("sent_on") || currentBean.has("key")) {
						return false;
					}
					else if (currentBean.has("obo_approver")) {
						return false;
					}
					else if (currentBean.has("status") || currentBean.has("comments")) {
						if(EntityOperation.UPDATE.equals(operation)) {
							return mlaModuleHandler.authorizeApprovalActions(apiRequest);
						}
						else if(EntityOperation.ADD.equals(operation)) {
							return false;
						}
					}
				}
				isAuthorized = mlaModuleHandler.approvalAuthorization(authInfo, jsonArray, beanObject, apiRequest);
			}
			// Only a delete of the entity itself, not of a relationship under it, gets the extra
			// step. If the module allows deleting approvals that already have actions, the result
			// is returned. Otherwise validateDelete runs on the level or approval before the
			// result is returned.
			if(apiRequest.operation.equals(EntityOperation.DELETE) && entityName.equals(apiRequest.getEntityOrRelationshipName())) {
				if(mlaModuleHandler.authorizeDeleteOnActionTakens(apiRequest)) {
					return isAuthorized;
				}
				else {
					ApprovalValidator.getInstance(entity).validateDelete(entityName, moduleId, module, apiRequest);
				}
			}
			return isAuthorized;
		}
    }
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception{
		APIResult result = new APIResult(apiRequest.er);
		String convenienceOperation = apiRequest.convenienceOperationName;
		if(convenienceOperation.equals("_links") || convenienceOperation.equals("_total_count") || convenienceOperation.equals("metainfo")) {
			return super.handleOperation(apiRequest);
		}
		else if(convenienceOperation.equals("module_approval_count")) {
			return getModulePendingApprovalsCountForUser(apiRequest);
		}
		else if(MultiLevelApprovalUtil.getInstance().isBulkApprovalAction()) {
			handleBulkApprovalAction(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else {
			// The module and record id come from navigation info and are stored for later hooks.
			// The approval level id is read from the entity name, and stageid is stored with no
			// bean to check.
			String entityName = entity.getName();
			String module = MultiLevelApprovalUtil.getInstance().getModule(entityName,apiRequest.navigationInfo);
			Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
			apiRequest.setTransientValue("approval_module", module);
			apiRequest.setTransientValue("approval_module_id", moduleId);
            MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
            MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
            MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
            Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
            getStageId(mlaModuleHandler, mlaModuleValidator, entityName, apiRequest, null);
            if(entity.isDescendantOf(Entity.getByName("approval")) || entityName.equals("approval") || entityName.equals("approvals")) {
				// Sending a notification requires the module's recommendation permission unless
				// authorization is skipped, followed by validation and then the listener. The
				// result carries an empty message set.
				if("send_notification".equals(convenienceOperation)) {
					if(!apiRequest.requestPolicy.skipAuthorization && !mlaModuleHandler.authorizeSendForRecommendation(apiRequest)) {
						throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
					}
					ApprovalValidator.getInstance(apiRequest.entity).validateSendForRecommendation(apiRequest, module, approvalLevelId, moduleId);
					ApprovalListener.getInstance().handleSendForRecommendation(mlaModuleHandler,mlaModuleListener,apiRequest,approvalLevelId,module,moduleId);
					result.er.addMessages(new EntityMessages());
				}
				else if("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation)) {
					Long approvalId = apiRequest.entityId;
					JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId,module,approvalLevelId,apiRequest);
					JSONArray approvals = approvalLevel.getJSONArray("approvals");
					JSONObject approval = new JSONObject();
					for(int i=0; i< approvals.length(); i++) {
						Long currentId = approvals.getJSONObject(i).getLong("id");
						if(currentId.equals(approvalId)) {
							approval = approvals.getJSONObject(i);
							break;
						}
					}
					authorizeApprovalActions(apiRequest, approval);
					Long statusId = ApprovalValidator.getInstance(apiRequest.entity).validateApprovalActions(apiRequest, approvalLevel, approval);
					ApprovalListener.getInstance().handleApprovalActions(mlaModuleHandler,mlaModuleListener,apiRequest,moduleId,module,approvalLevelId,approvalLevel,approval,approvals,approvalId,statusId);
					result.er.addMessages(new EntityMessages());
				}
				else if("get_notification_content".equals(convenienceOperation)) {
					if(!apiRequest.requestPolicy.skipAuthorization && !mlaModuleHandler.authorizeGetNotificationContent(apiRequest)) {
						throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
					}
	        		result =  ApprovalListener.getInstance().getNotificationContent(apiRequest);
	        	}
			}
			else if(entityName.contains("approval_level")) {
				// Level approve and reject check the module's level-action permission unless
				// authorization is skipped. The validator then derives a status id from the loaded
				// level, and the listener acts on the whole level.
				if("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation)) {
					if(!apiRequest.requestPolicy.skipAuthorization && !mlaModuleHandler.authorizeApprovalLevelActions(apiRequest)) {
						throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
					}
					JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId,module,approvalLevelId,apiRequest);
					Long statusId = ApprovalValidator.getInstance(apiRequest.entity).validateApprovalLevelActions(apiRequest, approvalLevel);
					ApprovalListener.getInstance().handleApprovalLevelActions(mlaModuleHandler,mlaModuleListener,apiRequest,moduleId,module,approvalLevelId,convenienceOperation,approvalLevel,statusId);
					result.er.addMessages(new EntityMessages());
				}
				else if("reset_levels".equals(convenienceOperation)) {
					if(!apiRequest.requestPolicy.skipAuthorization && !mlaModuleHandler.authorizeResetApprovalLevels(apiRequest)) {
						throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
					}
					ApprovalValidator.getInstance(apiRequest.entity).validateResetApprovalLevels(apiRequest);
					ApprovalListener.getInstance().handleResetLevels(mlaModuleHandler, mlaModuleListener, apiRequest, moduleId, module);
					result.er.addMessages(new EntityMessages());
				}
				else if("approval_summary".equals(convenienceOperation)) {
					if(!apiRequest.requestPolicy.skipAuthorization && !mlaModuleHandler.authorizeApprovalSummary(apiRequest)) {
						throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval_level");
					}
					result = mlaModuleListener.getApprovalSummary(moduleId, module, apiRequest);
				} 
			}
			return new APIResult(result.er);
		}
	}
	
	
	public ApprovalHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * Runs one approve or reject call per entry of the input's approval array, using the request's
	 * operation name and the shared comments. For purchase, each entry names its own
	 * parent_module. For change, the change thread-local is reset first through a bridge loaded by
	 * reflection. Each result's data is stored at its entry's index, and its messages are added to
	 * this request. An exception is rethrown as RuntimeException, which stops the remaining
	 * entries while earlier ones stay done.
	 */
	public void handleBulkApprovalAction(APIRequest apiRequest) {
		try {
			APIRequest updateReq = null;
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			JSONArray approvalInputArray = inputJSON.getJSONArray("approval");
			JSONObject[] dataArray = new JSONObject[approvalInputArray.length()];
			for(int i=0; i<approvalInputArray.length(); i++) {
				JSONObject approvalJSON = approvalInputArray.getJSONObject(i);
				JSONObject approvalCommentJSON = new JSONObject();
				String module = (inputJSON.getString("module").equals("purchase"))? approvalJSON.getString("parent_module") : inputJSON.getString("module") ;
				Long moduleId = approvalJSON.getLong("module_id");
				Long approvalLevelId = approvalJSON.getLong("approval_level_id");
				Long approvalId = approvalJSON.getLong("id");
				approvalCommentJSON.put("approval", new JSONObject().put("comments", inputJSON.getString("comments")));
				if(module.equals("change")) {	
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					sdpBridge.resetChangeThreadLocal();
				}
				Long portal_id = approvalJSON.getLong("portal_id");
				
				// The URL is built by adding "s" to the module name. For example, module "change",
				// record 7, level 3, approval 9 and operation "approve" give
				// "/changes/7/approval_levels/3/approvals/9/approve".
				String approvalUrl = "/" + module + "s" + "/" + moduleId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals" + "/" + approvalId + "/" + apiRequest.convenienceOperationName;
				// Each call runs under the entry's portal_id. The caller's helpdesk is restored in
				// finally, so a failing entry does not leave the wrong portal set.
				Long helpdeskId = MDHThreadLocal.getHelpdesk();
				try {
					// the action runs in the portal the approval belongs to
					MDHThreadLocal.setHelpdeskId(portal_id);
					updateReq = SDPAPIUtil.invokeConvenienceOperation(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, approvalUrl, EntityOperation.UPDATE, approvalCommentJSON,
					apiRequest.userId, apiRequest.convenienceOperationName, null, false, false, false, false, null, false);
				}
				catch(Exception e) {
					e.printStackTrace();
					throw e;
				}
				finally {
					MDHThreadLocal.setHelpdeskId(helpdeskId);
				}
				dataArray[i] = (JSONObject) updateReq.er.getData();
				apiRequest.er.addMessages(updateReq.er.getMessages());
			}
			apiRequest.er.setData(dataArray);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		String entityName = entity.getName();
		String module = MultiLevelApprovalUtil.getInstance().getModule(entityName, apiRequest.navigationInfo);
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		if(entityName.contains("approval_level")){
			Long statusId = Long.parseLong(entityDO.getRow("ApprovalLevel").get("status_id").toString());
			if(MultiLevelApprovalUtil.to_be_sent.equals(statusId) || mlaModuleHandler.allowRemovalOfInProgressOrCompletedApprovalLevel(apiRequest)) {
				super.handleDelete(entityDO, apiRequest, entityJSON);
			}
		}
		else {
			Long statusId = Long.parseLong(entityDO.getRow("ApprovalDetails").get("STATUSID").toString());
			if(MultiLevelApprovalUtil.to_be_sent.equals(statusId) || 
					(MultiLevelApprovalUtil.pending.equals(statusId) && "true".equals(ApprovalConfigUtil.getInstance().getApprovalConfigValue("DeletePendingApprovals", "Approvals")))) {
				super.handleDelete(entityDO, apiRequest, entityJSON);
			}
		}
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest) throws Exception {
		if(referEnt.getName().equals("orguser") && baseCrit.toString().contains("AaaUser.USER_ID IN ('" +ServiceDeskUtil.getInstance().getSystemUser()+"'")) {
			baseCrit =  new Criteria(Column.getColumn("AaaUser", "USER_ID"), ServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.EQUAL);
			return baseCrit;
		}
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		if("approver".equals(referringField.getName()) && !apiRequest.operation.equals(EntityOperation.UPDATE) && !apiRequest.isSubRequest() ) {
			String entityName = apiRequest.getEntityOrRelationshipName();
			Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
			if(approvalLevelId != null) {
				// users already in the level are not offered again
				Long[] existingApprovers = MultiLevelApprovalUtil.getInstance().getExistingApproversInLevel(approvalLevelId);
				if(existingApprovers != null) {
					Criteria existingApproversCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), existingApprovers, QueryConstants.NOT_IN);
					baseCrit = (baseCrit != null) ? baseCrit.and(existingApproversCrit) : existingApproversCrit;
				}
			}
		}
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		baseCrit = mlaModuleHandler.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input,SelectQuery sq) throws Exception {
		 Criteria criteria = null;
	 	APIRequest apiRequest = APIContext.getAPIRequest();
    	// With a filter on the cross-module list, criteria are built without portal or user scope.
    	// An exception is printed and rethrown.
    	if (apiRequest.getTransientValue("FOR_ALL_APPROVALS") != null && apiRequest.inputData.getListInfo().getFilterName() != null) {
			// The saved helpdesk and user are put back in finally, so the caller's scope returns
			// even when super throws.
			Long helpdeskId = MDHThreadLocal.getHelpdesk();
			Long threadLocaluserId = MDHThreadLocal.getUserId();
		       try {    	    	  
		        	  MDHThreadLocal.setHelpdeskId(null);
		        	  MDHThreadLocal.setUserId(null);
		        	  criteria = super.getSearchCriteria(input, sq);
		         }catch(Exception e) {
		        	 		e.printStackTrace();
		        	 		throw e;
		         }   
		         finally {
		        	 MDHThreadLocal.setHelpdeskId(helpdeskId);
		        	 MDHThreadLocal.setUserId(threadLocaluserId);
		         }
    			return criteria;
    	}
    	else {
    		criteria = super.getSearchCriteria(input, sq);
    	}
    	return criteria;
	}
	
	 @Override
	 public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		 super.applyScopingRulesForSelectQuery(query, apiRequest);
		 String entityName = apiRequest.getEntityOrRelationshipName();
		 if(entityName.equals("all_modules_approval") && apiRequest.navigationInfo == null) {
			 apiRequest.setTransientValue("FOR_ALL_APPROVALS", "true");
		 }
	 }
	
    /**
     * Stores stageid on the request, and only does so when the module handler has a stage column.
     * For a reset_levels request, the value is the input array approval_level.stage, and the
     * method returns early. An added level must carry a valid stage.id, or it fails with "not
     * passed" or "not valid". Otherwise the stage is parsed from a level list's search rule, or
     * read from the database for the level.
     */
    private void getStageId(MLAModuleHandler mlaModuleHandler, MLAModuleValidator mlaModuleValidator, String entityName, APIRequest apiRequest, EntityBeanObject beanObject) throws Exception {
    	String stageColumn = mlaModuleHandler.getStageColumn();
    	if(stageColumn!= null) {
    	Long stageId = null;
		if(entityName.contains("approval_level") && (apiRequest.operation == EntityOperation.ADD || "reset_levels".equals(apiRequest.convenienceOperationName))) {
			if(apiRequest.operation != EntityOperation.ADD) {
				apiRequest.setTransientValue("stageid", apiRequest.inputData.getInputJSON().getJSONObject("approval_level").getJSONArray("stage"));
				return;
			}
			stageId = beanObject.optJSONObject("stage") != null ? beanObject.getJSONObject("stage").getLong("id") : null;
			if(stageId == null) {
				throw new SDPAPIException("api.mla.change.stageid.not.passed", 4201, "approval_level");
			}
			else if(!mlaModuleValidator.validateStageId(stageId)) {
				throw new SDPAPIException("api.mla.change.stageid.not.valid", 4201, "approval_level");
			}
		}
		else if(entityName.contains("approval_level") && apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null && !"get_notification_content".equals(apiRequest.convenienceOperationName) && !"approval_summary".equals(apiRequest.convenienceOperationName)) {
			// list requests carry the stage in the search criteria
			List<Expression> expressions = apiRequest.inputData.getListInfo().getSearchRule().getExpressions();
			Iterator<Expression> iter = expressions.iterator();
			while(iter.hasNext()) {
				Expression exp = iter.next();
				String str = exp.toString();
				if(str.contains("stage.id =")) {
					Pattern p = Pattern.compile("\\d+");
					Matcher m = p.matcher(str.substring(str.indexOf("stage.id =")));
			    	if(m.find()) {
			    		String stage = m.group(0);
			    		stageId = Long.parseLong(stage);
			    	}
				}
			}
		}
		else if(!"get_notification_content".equals(apiRequest.convenienceOperationName) && !"approval_summary".equals(apiRequest.convenienceOperationName) && (!entityName.contains("user") || !"allowed_values".equals(apiRequest.convenienceOperationName))) {
			Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
			if(approvalLevelId == null && beanObject != null) {
				approvalLevelId = beanObject.getId();
			}
			stageId = MultiLevelApprovalUtil.getInstance().getStageIdFromDB(approvalLevelId);
		}
		apiRequest.setTransientValue("stageid", stageId);    	}
    }
    
    private APIResult getModulePendingApprovalsCountForUser(APIRequest apiRequest) throws Exception {
    	// The include parameter supplies the filter names. The counts come back under a response
    	// named module_approval_count.
    	JSONArray filterNames =  new JSONArray(apiRequest.inputData.getInclude());
    	JSONObject modulePendingApprovalsCountObj = MultiLevelApprovalUtil.getInstance().getModulePendingApprovalsCountForUser(apiRequest.userId, filterNames);
    	EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("module_approval_count");
    	er.setData(modulePendingApprovalsCountObj);
    	APIResult ar = new APIResult(er);
    	return ar;
    }
   
    /**
     * A resigned user other than the system user is refused even when authorization is skipped,
     * because that check comes first. After that, only the approval's own approver may act, and
     * the module handler has the final say.
     */
    private void authorizeApprovalActions(APIRequest apiRequest, JSONObject approval) throws Exception {
    	if(!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && UserAdminUtil.getInstance().checkSDUserStatus(apiRequest.userId, "RESIGNED")) {
			throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
		}
    	if(apiRequest.requestPolicy.skipAuthorization) {
    		return;
    	}
    	Long userId = apiRequest.userId;
    	if(!userId.equals(approval.getJSONObject("approver").getLong("id"))) {
    		throw new SDPAPIException("api.mla.not.authorized.take.action", 4201, "approval");
    	}
    	String module = apiRequest.getTransientValue("approval_module").toString();
    	MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
    	boolean isAuthorized = mlaModuleHandler.authorizeApprovalActions(apiRequest);
		if (!isAuthorized) {
			throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
		}
    }
    
    @Override
    protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
    	super.putInPartialObject(obj, colName, value);
      	Field field = EntityFields.getFieldByName(entity,colName);
      	Entity refEntity = field.getRefEntity();
      	if(refEntity != null && value != null && !colName.equals("status")) {
      		EntityBeanObject refEntityBeanObj = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(refEntity, (Long) value);
      		refEntityBeanObj.setPartialObject(true);
      		obj.put(field, refEntityBeanObj);
      	}
    }
    
    @Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
    	histDiff = super.transformHistoryDiffJson(histDiff);
    	String module = MultiLevelApprovalUtil.getInstance().getModule();
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		return mlaModuleHandler.transformHistoryDiffJson(histDiff);
	}
    
    	@Override
		protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
		query = super.modifyListQuery(input, query, apiRequest);
		String entityName = apiRequest.getEntityOrRelationshipName();
		String filterName =  input.getFilterName();
		if(APIContext.getAPIRequest().getTransientValue("FOR_ALL_APPROVALS") != null) {
			// Listing one record's approvals always leaves out deleted rows. It also leaves out
			// to-be-sent rows, unless the module handler asks to include them; when no module is
			// known they stay excluded.
			if("entity_approvals".equals(apiRequest.inputData.getContextParam())) {
				Criteria crit = query.getCriteria();
				Criteria is_deleted_crit = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"),false,QueryConstants.EQUAL);
				Criteria not_tobesend_crit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),MultiLevelApprovalUtil.to_be_sent,QueryConstants.NOT_EQUAL);
				Criteria default_crit = is_deleted_crit.and(not_tobesend_crit);
				String module = (String) apiRequest.getTransientValue("approval_module");
				if( module != null ) {
					MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
					boolean include_tobesent = mlaModuleHandler.includeTobeSentApprovalsInListAll();
					default_crit = include_tobesent ? is_deleted_crit :  is_deleted_crit.and(not_tobesend_crit);
				}
				Criteria  final_crit = crit != null ? crit.and(default_crit) : default_crit;
				query.setCriteria(final_crit);
			}
			else {
			// all_my_approvals leaves out to-be-sent approvals. No filter limits the list to the
			// current user's approvals that are not to be sent. Other filters add nothing here,
			// and every case leaves out deleted rows.
			query = removeUnwantedJoins(query); 
			Criteria baseCriteria = query.getCriteria();
			if( "all_my_approvals".equals(filterName) ) {
		    	Criteria apprStsCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),MultiLevelApprovalUtil.to_be_sent,QueryConstants.NOT_EQUAL);
				baseCriteria = (baseCriteria != null) ? baseCriteria.and(apprStsCrit) : apprStsCrit;
		    }
		    else if(filterName == null) {
		    	Criteria loggedin_user_crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"),apiRequest.userId,QueryConstants.EQUAL);
		    	Criteria not_tobesend_crit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),MultiLevelApprovalUtil.to_be_sent,QueryConstants.NOT_EQUAL);
		        baseCriteria = (baseCriteria != null) ? baseCriteria.and(loggedin_user_crit.and(not_tobesend_crit)) : loggedin_user_crit.and(not_tobesend_crit);
			}
			
			Criteria is_deleted_crit = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"),false,QueryConstants.EQUAL);
			baseCriteria = (baseCriteria != null) ? baseCriteria.and(is_deleted_crit) : is_deleted_crit;
			query.setCriteria(baseCriteria);
				
			HashMap<String, Join> modifiedJoins = new HashMap();
			ArrayList<Criteria> moduleCriterias = new ArrayList<Criteria>();
			// Module names map to the names used for the enabled check: purchase_request and
			// purchase_order to "Purchase", change and release to "ChangeModule", request to
			// "Requests". Other modules keep their own name.
			for(String module : MultiLevelApprovalUtil.getInstance().mla_supported_modules) {
				String moduleName = module;
				if(module.equals("purchase_request") || module.equals("purchase_order")) {
					moduleName = "Purchase";
				}
				else if(module.equals("change") || module.equals("release")) {
					moduleName = "ChangeModule";
				}
				else if(module.equals("request")) {
					moduleName = "Requests";
				}
				// module specific pending filters only cover their own module
				if( filterName != null && filterName.contains("pending") && !"my_pending_approvals".equals(filterName) ) {
					if((!moduleName.equals("Purchase") && !filterName.contains(module)) || (moduleName.equals("Purchase") && !filterName.contains(moduleName.toLowerCase()))) {
						continue;
					}
				}
				MLAModuleHandler moduleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
				ArrayList<String> reqTablesCommon = new ArrayList<String>(Arrays.asList("ApprovalDetails","ApprovalLevel","ApprovalStatusDefinition"));
				// The handler adds its joins to the shared map. The query is then taken from the
				// request's modified_query_for_approvals value, so later steps work on whatever is
				// stored there.
				modifiedJoins = moduleHandler.getModuleModifiedJoinForAllApprovals(query, modifiedJoins, filterName, reqTablesCommon);
				query = (SelectQuery) apiRequest.getTransientValue("modified_query_for_approvals");
				if(ServiceDeskUtil.getInstance().isModuleEnabled(moduleName)) {
					moduleCriterias.add(moduleHandler.getModuleCriteriaForAllApprovals(baseCriteria, filterName));
				}
			}
			// The new query starts from ApprovalDetails and keeps the old joins in order. A
			// module-supplied join replaces any join to the same table. The ApprovalLevel join
			// becomes a left join on approval_level_id. For pending filters, that join also
			// requires the level to be pending or pending clarification.
			SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
			ArrayList<Join> joins = (ArrayList<Join>) query.getJoins();
			for (Join join : joins) {
				String refTable = join.getReferencedTableName();
				if (modifiedJoins.containsKey(refTable)) {
					modifiedSql.addJoin(modifiedJoins.get(refTable));
				} else if (refTable.equals("ApprovalLevel")) {
							Criteria joinCrit = new Criteria(
							Column.getColumn("ApprovalDetails", "approval_level_id"),
							Column.getColumn("approval_level_ApprovalLevel", "id"),
							QueryConstants.EQUAL);
							
							if(MultiLevelApprovalUtil.getInstance().isPendingApprovalsFilter(filterName)){
								Criteria apprLvlStsCrit = new Criteria(Column.getColumn("approval_level_ApprovalLevel","status_id"),MultiLevelApprovalUtil.pending,QueryConstants.EQUAL);
								apprLvlStsCrit = apprLvlStsCrit.or(new Criteria(Column.getColumn("approval_level_ApprovalLevel","status_id"),MultiLevelApprovalUtil.pending_clarification,QueryConstants.EQUAL));
								 joinCrit = joinCrit.and(apprLvlStsCrit);
							}	
							modifiedSql.addJoin(new Join(
									join.getBaseTableName(), join.getBaseTableAlias(),
									join.getReferencedTableName(), join.getReferencedTableAlias(),
									joinCrit, Join.LEFT_JOIN));
							} else {
							modifiedSql.addJoin(join);
				}
			}
			// The module criteria are ORed onto a starting IN criterion on an empty id list, and
			// the combined condition is then ANDed with the query's criteria. The page range comes
			// from getRange(input, true).
			Criteria allModuleNotNullCriteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), new Long[0], QueryConstants.IN);
			for (Criteria moduleCriteria : moduleCriterias) {
				allModuleNotNullCriteria = moduleCriteria.or(allModuleNotNullCriteria);
			}
			Criteria origCrit = query.getCriteria().and(allModuleNotNullCriteria);
			modifiedSql.setCriteria(origCrit);
			modifiedSql.addGroupByColumns(query.getGroupByColumns());
			modifiedSql.addSortColumns(query.getSortColumns());
			modifiedSql.setRange(getRange(input, true));
			// on mssql the page of ids is fetched first and the list query is restricted to those ids
			if (ConnectionUtil.getActiveDBServer().equals("mssql")) {
				modifiedSql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
				// A clone of the full query is kept for getTotalCount, and the full criteria are
				// kept so converToJSONArray can put them back. The ids are then fetched without
				// portal or user scope, keyed by the entity's primary-key column. Key 0 is removed
				// from them.
				apiRequest.setTransientValue("original_approval_list_query", modifiedSql.clone());
				apiRequest.setTransientValue("original_approval_list_criteria", query.getCriteria().and(allModuleNotNullCriteria));
				ArrayList<Long> approvalIds = new ArrayList<Long>();
				Long helpdeskId = MDHThreadLocal.getHelpdesk();
				Long threadLocaluserId = MDHThreadLocal.getUserId();
				try {    	    	  
		        	  MDHThreadLocal.setHelpdeskId(null);
		        	  MDHThreadLocal.setUserId(null);
					String pkColumn = apiRequest.entity.getIdentifierField().getColumnName();
					Map<Long, Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(modifiedSql, pkColumn);
					resultObj.remove(0L);
					approvalIds = new ArrayList<Long>(resultObj.keySet());
					apiRequest.setTransientValue("approval_ids_list", approvalIds);
				}
				catch (QueryConstructionException qex) {
					LOGGER.log(Level.SEVERE, qex.getMessage(), qex);
					if (qex.getMessage().contains("Improper value")) {
						throw new SDPAPIException(4001);
					}
					else {
						throw new SDPAPIException(4004);
					}
				}
				finally {
					MDHThreadLocal.setHelpdeskId(helpdeskId);
 		        	MDHThreadLocal.setUserId(threadLocaluserId);
				}
				// The list query is now limited to the fetched ids. An empty list leads
				// converToJSONArray to return an empty page.
				modifiedSql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"),approvalIds.toArray(),QueryConstants.IN));
			}
			modifiedSql.addSelectColumns(query.getSelectColumns());
			query = modifiedSql;
		}
		} else if (entityName.equals("approval_history")) {
			String module = MultiLevelApprovalUtil.getInstance().getModule();
			MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
			query = mlaModuleListener.modifyApprovalHistoryListQuery(input, query, apiRequest);
		} else if (entity.getName().contains("approval")) {
			String module = MultiLevelApprovalUtil.getInstance().getModule();
			MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
			// This runs only when a module handler exists and the query has joins; the base table
			// is taken from the first join. The join from ApprovalLevel to the module's mapping
			// table becomes a left join on the first column pair. All other parts of the query are
			// copied unchanged.
			if (mlaModuleHandler != null && ((SelectQueryImpl) query).getJoins().size() != 0) {
				String queryBaseTable = ((Join) ((SelectQueryImpl) query).getJoins().get(0)).getBaseTableName();
				SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable(queryBaseTable));
				ArrayList<Join> joins = (ArrayList<Join>) query.getJoins();
				String moduleMappingTable = mlaModuleHandler.getModuleMappingTable();
				for (Join join : joins) {
					if (join.getBaseTableName().equals("ApprovalLevel") && join.getReferencedTableName().equals(moduleMappingTable)) {
					Criteria joinCrit = new Criteria(
							Column.getColumn(join.getBaseTableAlias(), join.getBaseTableColumn(0)),
							Column.getColumn(join.getReferencedTableAlias(), join.getReferencedTableColumn(0)),
							QueryConstants.EQUAL);
					modifiedSql.addJoin(new Join(join.getBaseTableName(), join.getBaseTableAlias(),
					join.getReferencedTableName(),
					join.getReferencedTableAlias(), joinCrit, Join.LEFT_JOIN));
					}
					else {
					modifiedSql.addJoin(join);
					}
				}
				modifiedSql.addSelectColumns(query.getSelectColumns());
				modifiedSql.setCriteria(query.getCriteria());
				modifiedSql.addGroupByColumns(query.getGroupByColumns());
				modifiedSql.addSortColumns(query.getSortColumns());
				modifiedSql.setRange(query.getRange());
				query = modifiedSql;
			}
		}
		return query;
	}
    	
	@Override
	public long getTotalCount(SelectQuery qry) throws SDPAPIException{
		long count = 0l;
        APIRequest apiRequest = APIContext.getAPIRequest();
    	if (apiRequest.getTransientValue("FOR_ALL_APPROVALS") != null && apiRequest.inputData.getListInfo().getFilterName() != null) {
    		Long helpdeskId = MDHThreadLocal.getHelpdesk();          
            Long threadLocaluserId = MDHThreadLocal.getUserId();    	   
	         try{  
	        	  MDHThreadLocal.setHelpdeskId(null);
	        	  MDHThreadLocal.setUserId(null);
	        	  
	 	         if(apiRequest.getTransientValue("original_approval_list_query") != null){
	 	        	 qry = (SelectQuery) apiRequest.getTransientValue("original_approval_list_query");
	 		     }
		         count = super.getTotalCount(qry);
	         }catch(Exception e){
	  			LOGGER.log(Level.SEVERE,"Exception while setting helpdeskid, userid",e);
	  			throw e;
	  		}
	 		finally {
	        	 MDHThreadLocal.setHelpdeskId(helpdeskId);
	        	 MDHThreadLocal.setUserId(threadLocaluserId);
	         }
	 		try {
				String filterName = apiRequest.inputData.getListInfo().getFilterName();
				Boolean has_scrit = apiRequest.inputData.getInputJSON().getJSONObject("list_info").has("search_criteria");
				if (MultiLevelApprovalUtil.getInstance().isPendingApprovalsFilter(filterName) && !has_scrit) {
					MultiLevelApprovalUtil.getInstance().updatePendingApprovalsCountInCache(filterName + '_' + apiRequest.userId, Math.toIntExact(count));
				}
	 		}
	 		catch(Exception e) {
	 			LOGGER.log(Level.SEVERE,"Exception while updating Pending approvals count in cache",e);
	 		}
	 	} 
	 	else {
	 		count = super.getTotalCount(qry);
	  	}
		return count ;
	}
	
	/**
	 * Drops joins to a few optional release and purchase-order tables unless a criteria, select,
	 * group-by or sort column uses them. Column aliases are mapped to table names through the
	 * joins. The rest of the query is copied onto a new ApprovalDetails query.
	 */
	protected SelectQuery removeUnwantedJoins(SelectQuery sql) throws Exception {
		ArrayList<Join> joins = (ArrayList<Join>) sql.getJoins();
		
		HashSet<String> unwantedTables = new HashSet(Arrays.asList("ReleaseToDescription","ReleaseToClosureCode","ReleaseToDefaultDescFields","POVendorCurrency"));
				
		HashMap<String,String> tableAliasToTable = new HashMap<String,String>();
		for(Join join : joins) {
			tableAliasToTable.put(join.getBaseTableAlias(), join.getBaseTableName());
			tableAliasToTable.put(join.getReferencedTableAlias(), join.getReferencedTableName());
		}
		HashSet<String> requiredTables = new HashSet<String>();
		
		Criteria criteria = sql.getCriteria();
		ArrayList<Column> criteriaColumns = new ArrayList<Column>();
		if(criteria != null) {
			MultiLevelApprovalUtil.getInstance().getCriteriaList(criteria, criteriaColumns);
			for(Column critCol : criteriaColumns) {
				requiredTables.add(tableAliasToTable.get(critCol.getTableAlias()));
			}
		}
		
		List<Column> selectColumns =  sql.getSelectColumns();
		for(Column selectCol : selectColumns) {
			requiredTables.add(tableAliasToTable.get(selectCol.getTableAlias()));
		}
		
		List<Column> groupByColumns = sql.getGroupByColumns();
		for(Column gbCol : groupByColumns) {
			requiredTables.add(tableAliasToTable.get(gbCol.getTableAlias()));
		}
		
		List<SortColumn> orderByColumns = sql.getSortColumns();
		for(SortColumn sortCol : orderByColumns) {
			requiredTables.add(tableAliasToTable.get(sortCol.getTableAlias()));
		}
		
		SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		
		for(Join join: joins) {
			String refTable = join.getReferencedTableName();
			if(unwantedTables.contains(refTable) && !requiredTables.contains(refTable)) {
				continue;
			}
			modifiedSql.addJoin(join);
		}
		modifiedSql.setCriteria(criteria);
		modifiedSql.addSelectColumns(selectColumns);
		modifiedSql.addGroupByColumns(groupByColumns);
		modifiedSql.addSortColumns(orderByColumns);
		modifiedSql.setRange(sql.getRange());
		
		return modifiedSql;
	}
	   
    @Override
   	protected void addSelectColumnsToSelectQuery(SelectQuery query,ListInfo input) throws Exception{
    	// The filtered cross-module listing first sets its default required fields on the input,
    	// and super then adds the select columns for them.
    	if(APIContext.getAPIRequest().getTransientValue("FOR_ALL_APPROVALS") != null && APIContext.getAPIRequest().inputData.getListInfo().getFilterName() != null) {
    		MultiLevelApprovalUtil.getInstance().setDefaultReqFieldsForAllApprovals(input);
    	}
    	super.addSelectColumnsToSelectQuery(query, input);
   	}
    	
    @Override
	protected JSONObject getMetaInfoFor(APIRequest aRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(aRequest);
		String module = MultiLevelApprovalUtil.getInstance().getModule(entity.getName(), aRequest.navigationInfo);
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		String forStr = aRequest.inputData.getContextParam();
		if ((forStr != null) && (forStr.equals("approval_custom_trigger.criteria") || forStr.equals("approval_level_custom_trigger.criteria")) && WorkFlowConfig.isWorkFlowConfigured(entity.getName(), WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER)){
			WorkFlowRuleUtil.getInstance(entity.getName()).ifPresent(workFlowUtil -> {
				try{
					workFlowUtil.getMetaInfoForParentEntity(aRequest,Entity.getByName(entity.getName()),metaInfo);
				}
				catch(Exception ex){
					LOGGER.log(Level.SEVERE,"Exception while getting MetaInfoForParentEntity",ex);
				}
				});
		}
		mlaModuleHandler.modifyMetaInfo(aRequest, metaInfo);
		return metaInfo;
	}
    
    @Override
	protected boolean includeFieldInMetainfo(Field field, InputData operationData, NavigationInfo parentInfo) {
		// The module handler decides whether a field is included. If the module lookup or the
		// handler throws, the error is logged and the default rule decides.
		try {
			APIContext.getAPIRequest();
			String module = MultiLevelApprovalUtil.getInstance().getModule(entity.getName(), parentInfo);
			MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
			return mlaModuleHandler.includeFieldInMetainfo(field, operationData, parentInfo);	
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while including fieldInMetainfo", e);
		}
		return super.includeFieldInMetainfo(field, operationData, parentInfo);
	}

	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData operation) {
		// Extra child fields are allowed: the listed sub-fields of user and orguser references,
		// the name under status, and the approver under approvals. Everything else is left to the
		// default rule.
		ArrayList<String> userSubFieldsList = new ArrayList<String>();
		userSubFieldsList.add("employee_id");
		userSubFieldsList.add("email_id");
		userSubFieldsList.add("secondary_emailids");
		userSubFieldsList.add("is_vipuser");
		userSubFieldsList.add("jobtitle");
		userSubFieldsList.add("cost_per_hour");
		userSubFieldsList.add("is_technician");
		userSubFieldsList.add("name");
		
		if((f.getRefEntity().getName().equals("user") || f.getRefEntity().getName().equals("orguser")) && userSubFieldsList.contains(childfield.getName())) {
			return true;
		}
		else if(f.getName().equals("status") && childfield.getName().equals("name") ) {
			return true;
		}
		else if(f.getName().equals("approvals") && childfield.getName().equals("approver")) {
			return true;
		}
		return super.includeChildFields(f, childfield, operation);
	}
	
	@Override
	public String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean) {
		String url = "";
		try {
			APIRequest apiRequest = APIContext.getAPIRequest();
			String module = MultiLevelApprovalUtil.getInstance().getModule(apiRequest.entity.getName(), apiRequest.navigationInfo);
			if (module != null) {
			url = "/" + Entity.getByName(module).getPluralName();
			if (bean != null) {
				if (entity.isDescendantOf(Entity.getByName("approval_level"))) {
					EntityBeanObject moduleBean = bean.getEntityBeanObject(module);
					if (moduleBean != null) {
						url += "/" + moduleBean.getId();
					}
					url = url + "/" + "approval_levels";
				}
				else if (entity.isDescendantOf(Entity.getByName("approval"))) {
					EntityBeanObject approvalLevelBean = bean.getEntityBeanObject("approval_level");
					if (approvalLevelBean != null) {
						EntityBeanObject parentBean = approvalLevelBean.getEntityBeanObject(module);
						if (parentBean != null) {
							url += "/" + parentBean.getId();
						}
						url = url + "/" + "approval_levels" + "/" + approvalLevelBean.getId();	
					}
					url = url + "/" + "approvals";
				}
				if (bean.getId() != null) {
					url = url + "/" + bean.getId();
				}
			}
			else {
				url = url + "/" + "approval_levels";
				if(entity.isDescendantOf(Entity.getByName("approval"))) {
					url = url + "/" + "approvals";	
				}
			}
			if(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
				url += "/_metainfo";
			}
		}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while getting approvals APIURL path", e);
		}
		return url;
	}
	
	/**
	 * Only descendants of approval_level or approval have a base entity name; for any other entity
	 * this returns null.
	 */
	@Override
	public  String getBaseEntityName() {
		if(entity.isDescendantOf(Entity.getByName("approval_level")))
			return "approval_level";
		if(entity.isDescendantOf(Entity.getByName("approval")))
			return "approval";
		return null;
	}
	
	@Override
	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
		Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance(entity.getName());
		if(util.isPresent())
		{
			String value = util.get().getLinkToReplace(fieldName,entityObj);
			if(value != null)
				return value;
		}
		return super.generateLink(id,fieldName,entityObj);
	}
	@Override
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception
	{
		// The name is split at its first dot, so "change.title" gives "change" and "title". If the
		// first part is a field that refers to the workflow's parent entity, the parent entity's
		// handler resolves the rest on the referenced bean. Otherwise the default lookup handles
		// the whole name.
		String[] fields = colName.split("\\.",2);
		Field field = APIFrameworkUtil.getFieldForXPath(entity, fields[0]);
		WorkFlowConfig entityConfig = (WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(entity.getName()).get();
		if(entityConfig != null && entityConfig.getParentEntity() != null && fields.length > 1 && field != null && field.getRefEntity()!= null && field.getRefEntity().getName().equals(entityConfig.getParentEntity()))
		{
			Entity parentEntity = Entity.getByName(entityConfig.getParentEntity());
			if(parentEntity!= null)
			{
				DefaultEntityHandler handler = (DefaultEntityHandler) parentEntity.getHandlerInstance();
				EntityBeanObject parentBean = entityObj.getEntityBeanObject(field);
				return handler.getValueToReplace(fields[1],parentBean,encode);
			}
		}
		return super.getValueToReplace(colName,entityObj,encode);
	}
	
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The && binds tighter, so either a bulk add or a call marked as coming from
		// sendForRecommendation uses the level cached on the request. A cached level with the same
		// id is cloned without its approvals. On a miss the level is loaded and cached for the
		// next call, and the cached value must be an EntityBeanObject.
		if(apiRequest.isBulkOperation() && apiRequest.operation.equals(EntityOperation.ADD) ||
				(apiRequest.getTransientValue("from") != null && apiRequest.getTransientValue("from").equals("sendForRecommendation"))) {
			// reuse the approval level cached on the request instead of reloading it
			EntityBeanObject eobj = null;
			if(apiRequest.getTransientValue("approval_level") != null) {
				JSONObject levelJSON = (JSONObject) apiRequest.getTransientValue("approval_level");
				if(levelJSON.getLong("id") == id) {
					EntityBeanObject eObjClone = (EntityBeanObject) levelJSON;
					eobj = (EntityBeanObject) eObjClone.clone();
					eobj.remove("approvals");
				}
			}
			if(eobj == null) {
				eobj = super.getPartialData(id);
				apiRequest.setTransientValue("approval_level", eobj);
			}
			return eobj;
		}
		else {
			return super.getPartialData(id);
		}
	}

}
