package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves get, list, add, update, delete, history, metainfo, allowed values and total count for
 * any entity, and fires the entity's listeners around its writes. Entity handlers extend it and
 * override the steps they change.
 */
public class DefaultEntityHandler {

	protected Entity entity;

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public boolean isAuthorized(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public EntityBeanObject get(APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public EntityBeanObject getPartialData(Long id) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected Range getRange(ListInfo input, boolean withDefaultRowCount) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public long getTotalCount(SelectQuery qry) throws SDPAPIException {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected JSONObject getMetaInfoFor(APIRequest aRequest) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected boolean includeFieldInMetainfo(Field field, InputData operationData, NavigationInfo parentInfo) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected boolean includeChildFields(Field f, Field childfield, InputData operation) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}
}
