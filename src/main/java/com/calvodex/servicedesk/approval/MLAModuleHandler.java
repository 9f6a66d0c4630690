package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public interface MLAModuleHandler {

	boolean approvalAuthorization(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception;

	boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception;

	/** Metainfo, _total_count, _links and allowed values. */
	boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception;

	boolean authorizeApprovalHistory(APIRequest apiRequest) throws Exception;

	boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception;

	boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception;

	/** True when approvals already acted on may be deleted. */
	boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception;

	boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception;

	boolean authorizeGetNotificationContent(APIRequest apiRequest) throws Exception;

	boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception;

	boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception;

	boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception;

	void addHistoryForApprovalOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception;

	void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception;

	JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception;

	Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception;

	/** The column holding the stage of the module's levels, or null when the module has no stages. */
	String getStageColumn();

	String getModuleMappingTable();

	boolean includeTobeSentApprovalsInListAll();

	/**
	 * Adds the module's joins for the cross-module approval list. Returns modifiedJoins with the
	 * module's replacements (referenced table name to Join) and stores the adjusted query under
	 * the current request's transient value "modified_query_for_approvals".
	 */
	HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, HashMap<String, Join> modifiedJoins, String filterName, ArrayList<String> reqTablesCommon) throws Exception;

	/** Never null. */
	Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String filterName) throws Exception;

	void modifyMetaInfo(APIRequest apiRequest, JSONObject metaInfo) throws Exception;

	boolean includeFieldInMetainfo(Field field, InputData operationData, NavigationInfo parentInfo) throws Exception;
}
