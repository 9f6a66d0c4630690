/*
 * Generic engine behind every entity's API. execute checks the parent chain, authorizes, then
 * dispatches by operation and convenience name to list, get, add, update, delete, history, allowed
 * values or handleOperation, and wraps the result with a success status. Records are read through
 * recordQuery, which joins the base table with the definition's tables; toBean turns them into
 * beans, and fillRows writes beans back. Add, update and delete fire the entity listener before
 * and after the write and each write an EntityHistory row. Search rules become Criteria through
 * toCriteria and columnFor, which map condition names to QueryConstants comparators.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.SearchRule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves get, list, add, update, delete, history, metainfo, allowed values and total count for
 * any entity, and fires the entity's listeners around its writes. Entity handlers extend it and
 * override the steps they change.
 */
public class DefaultEntityHandler {

	/**
	 * The position of each condition is the index of its comparator in COMPARATORS, so both lists
	 * must keep the same order and length.
	 */
	private static final List<String> CONDITIONS = Arrays.asList("is", "is not", "contains", "starts with", "greater than", "lesser than", "in", "not in");

	/**
	 * Matched to CONDITIONS by index. "starts with" uses LIKE, and toCriteria adds a trailing * to
	 * its value.
	 */
	private static final int[] COMPARATORS = {QueryConstants.EQUAL, QueryConstants.NOT_EQUAL, QueryConstants.CONTAINS, QueryConstants.LIKE,
			QueryConstants.GREATER_THAN, QueryConstants.LESS_THAN, QueryConstants.IN, QueryConstants.NOT_IN};

	/**
	 * Entity.getHandlerInstance keeps one handler per entity, so this instance is shared by every
	 * request for the entity and must hold no per-request state.
	 */
	protected Entity entity;

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/** Authorizes and serves the request as the current one; the result is left in apiRequest.er. */
	public JSONObject execute(APIRequest apiRequest) throws Exception {
		// The request that was current before is restored in finally, so a nested execute leaves
		// the outer request in place, also when it throws.
		APIRequest outer = APIContext.getAPIRequest();
		APIContext.setAPIRequest(apiRequest);
		try {
			// Each parent in the path must exist and belong to its own parent, nearest first. For
			// "/changes/10/approval_levels/20/approvals" this checks level 20 under change 10,
			// then change 10.
			for (NavigationInfo nav = apiRequest.navigationInfo; nav != null; nav = nav.parent) {
				nav.entity.getHandlerInstance().requireRecord(nav.id, nav.parent);
			}
			EntityOperation operation = apiRequest.operation;
			String name = apiRequest.convenienceOperationName;
			JSONObject input = apiRequest.inputData.getInputJSON();
			JSONObject response = new JSONObject();
			// A default response named after the record; the branches below replace it when they
			// name their data otherwise.
			apiRequest.er = new EntityOrRelationshipResponse(entity.getResponseName());
			// Plain add and update take either an array under the plural name (bulk) or one object
			// under the response name.
			if (name == null && (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE)) {
				JSONArray inputs = input.optJSONArray(entity.getPluralName());
				JSONArray results = new JSONArray();
				// Without an array, a one-element array is built from the single object, or from
				// an empty object when that is missing. A single request therefore always handles
				// one bean.
				for (Object one : inputs != null ? inputs : new JSONArray().put(input.optJSONObject(entity.getResponseName(), new JSONObject()))) {
					// Each item is authorized on its own just before it is written, and an
					// exception stops the remaining items.
					EntityBeanObject bean = copy(entity.newBean(), (JSONObject) one);
					apiRequest.inputData.setCurrentBeanObject(bean);
					authorize(apiRequest, bean);
					results.put(operation == EntityOperation.ADD ? add(apiRequest, bean) : update(apiRequest, bean));
				}
				// Bulk input answers under the plural with an array; single input answers with one
				// bean under the response name.
				apiRequest.er = new EntityOrRelationshipResponse(inputs != null ? entity.getPluralName() : entity.getResponseName());
				apiRequest.er.setData(inputs != null ? results : results.get(0));
			} else {
				EntityBeanObject bean = null;
				// Convenience operations on add or update still get the input bean, so
				// authorization and handleOperation can read it.
				if (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE) {
					bean = copy(entity.newBean(), input.optJSONObject(entity.getResponseName(), new JSONObject()));
					apiRequest.inputData.setCurrentBeanObject(bean);
				}
				// Authorized once here, also for GET and DELETE, with a null bean.
				authorize(apiRequest, bean);
				// allowedValues replaces er with the referenced records and returns only their row
				// count for list_info.
				if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES == PreDefaultEntityHandler.DefaultOperations.getOperation(name)) {
					response.put("list_info", allowedValues(apiRequest));
				} else if ("history".equals(name) && apiRequest.entityId != null) {
					requireRecord(apiRequest.entityId, apiRequest.navigationInfo);
					apiRequest.er = new EntityOrRelationshipResponse(name);
					apiRequest.er.setData(history(apiRequest.entityId));
				} else if (name != null) {
					// An overriding handleOperation can serve more names, and the er it returns
					// replaces the default one.
					apiRequest.er = handleOperation(apiRequest).er;
				} else if (operation == EntityOperation.GET && apiRequest.entityId == null) {
					// No id means a list: list sets er to the records and returns the paging data.
					response.put("list_info", list(apiRequest));
				} else if (operation == EntityOperation.GET) {
					apiRequest.er.setData(get(apiRequest));
				} else {
					// Only DELETE is left here. er keeps no data, so the response carries only the
					// status.
					delete(apiRequest);
				}
			}
			// Nothing is written under the name when er has no data, as after a delete.
			if (apiRequest.er.getData() != null) {
				response.put(apiRequest.er.getName(), JSONObject.wrap(apiRequest.er.getData()));
			}
			JSONObject status = new JSONObject().put("status_code", 2000).put("status", "success");
			// Messages gathered on er go into the status only when there are any.
			if (!apiRequest.er.getMessages().isEmpty()) {
				status.put("messages", new JSONArray(apiRequest.er.getMessages()));
			}
			return response.put("response_status", status);
		} finally {
			APIContext.setAPIRequest(outer);
		}
	}

	private void authorize(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
		AuthInfo authInfo = new AuthInfo();
		// Counts as a list read only for a plain GET with no id and no operation name;
		// _total_count and other names do not.
		authInfo.isGetList = apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null && apiRequest.convenienceOperationName == null;
		if (!isAuthorized(authInfo, null, bean, apiRequest)) {
			// A false from isAuthorized, including one from an overriding handler, becomes this
			// 4201 error.
			throw new SDPAPIException("sdp.api.unauthorized", 4201, entity.getName());
		}
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String name = apiRequest.convenienceOperationName;
		// _total_count answers under list_info; every other name answers under its own name.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name.equals("_total_count") ? "list_info" : name);
		if (name.equals("metainfo")) {
			er.setData(getMetaInfoFor(apiRequest));
		} else if (name.equals("_total_count")) {
			// Counts with the request's list query, so search, parent and deleted filters apply
			// but the paging range does not.
			er.setData(new JSONObject().put("total_count", getTotalCount(listQuery(apiRequest))));
		} else if (name.equals("_links")) {
			// Without an id only the self link of the list is given.
			EntityBeanObject bean = apiRequest.entityId != null ? get(apiRequest) : null;
			JSONObject links = new JSONObject().put("self", generateLink(apiRequest.entityId, null, bean));
			for (Field field : bean != null ? entity.getFields().values() : Collections.<Field>emptyList()) {
				// A link is made for each reference field the record holds as an object; null
				// references are skipped.
				if (field.getRefEntity() != null && bean.optJSONObject(field.getName()) != null) {
					links.put(field.getName(), generateLink(apiRequest.entityId, field.getName(), bean));
				}
			}
			er.setData(links);
		} else {
			throw new SDPAPIException("sdp.api.not.found", 4007, name);
		}
		return new APIResult(er);
	}

	public boolean isAuthorized(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		// A request flagged to skip authorization is allowed outright, even without a user.
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		JSONObject roles = entity.definition.optJSONObject("roles");
		// The role needed is looked up by the lower-cased operation name, so roles {"delete": "X"}
		// requires role X for DELETE. An operation not listed needs only a logged-in user.
		String role = roles != null ? roles.optString(apiRequest.operation.name().toLowerCase(), null) : null;
		return apiRequest.userId != null && (role == null || ServiceDeskUtil.getInstance().isUserContainsRole(role));
	}

	public EntityBeanObject get(APIRequest apiRequest) throws Exception {
		return toBean(requireRecord(apiRequest.entityId, apiRequest.navigationInfo));
	}

	/**
	 * Builds the short form of a record used where it is referenced: its id as a string plus the
	 * fields listed under "partial". When there is no such list and the entity has a name field,
	 * that field alone is used.
	 */
	public EntityBeanObject getPartialData(Long id) throws Exception {
		DataObject record = readRecord(id);
		EntityBeanObject obj = new EntityBeanObject();
		obj.put("id", String.valueOf(id));
		JSONArray partial = entity.definition.optJSONArray("partial");
		for (Object name : partial != null ? partial : new JSONArray(entity.getFields().containsKey("name") ? List.of("name") : List.of())) {
			Field field = entity.getFields().get(name);
			// A missing record still gives an object, with only its id.
			if (record != null) {
				putInPartialObject(obj, field.getName(), record.getFirstValue(field.getTableAlias(), field.getColumnName()));
			}
		}
		// clone keeps this flag on copies.
		obj.setPartialObject(true);
		return obj;
	}

	/** Puts the stored value of a field in its JSON form: referenced records as partial objects. */
	protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
		Field field = EntityFields.getFieldByName(entity, colName);
		// Datetimes become {"value": text} and other Longs become strings, so 1700 becomes "1700".
		// A null is stored as JSONObject.NULL so that the key is still present.
		if (value != null && field.getRefEntity() != null) {
			value = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), ((Number) value).longValue());
		} else if (value != null && "datetime".equals(field.getType())) {
			value = new JSONObject().put("value", value.toString());
		} else if (value instanceof Long) {
			value = value.toString();
		}
		obj.put(colName, value != null ? value : JSONObject.NULL);
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Only a list asked in the entity_approvals context with an approval module id set is
		// narrowed, by MultiLevelApprovalUtil; other requests are left as they are.
		if ("entity_approvals".equals(apiRequest.inputData.getContextParam()) && apiRequest.getTransientValue("approval_module_id") != null) {
			MultiLevelApprovalUtil.getInstance().applyEntityApprovalsScope(query, apiRequest);
		}
	}

	/**
	 * The default turns list_info's search_criteria into criteria on this entity's columns.
	 */
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		return toCriteria(input.getSearchRule());
	}

	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		// Only the id is selected, because converToJSONArray rereads each record in full.
		query.addSelectColumn(column(entity.getIdentifierField()));
	}

	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
		// sort_field defaults to id and is resolved like a search field. Any sort_order other than
		// "desc" (in any case) sorts ascending.
		query.addSortColumn(new SortColumn(columnFor(input.json.optString("sort_field", "id")), !"desc".equalsIgnoreCase(input.json.optString("sort_order"))));
		return query;
	}

	protected Range getRange(ListInfo input, boolean withDefaultRowCount) {
		// start_index defaults to 1; row_count defaults to 100 for lists and to 0 otherwise.
		return new Range(input.json.optInt("start_index", 1), input.json.optInt("row_count", withDefaultRowCount ? 100 : 0));
	}

	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray beans = new JSONArray();
		// Each listed id costs one more read, because the row only gives the id and the bean needs
		// the full record.
		for (Iterator<Row> rows = DataAccess.get(query).getRows(entity.getTableName()); rows.hasNext();) {
			beans.put(toBean(readRecord(rows.next().getLong(entity.getIdentifierField().getColumnName()))));
		}
		// When FOR_ALL_APPROVALS is set, MultiLevelApprovalUtil adds module ids using the beans
		// built above.
		if (apiRequest.getTransientValue("FOR_ALL_APPROVALS") != null) {
			MultiLevelApprovalUtil.getInstance().setModuleIdMap(apiRequest, beans);
		}
		return beans;
	}

	public long getTotalCount(SelectQuery qry) throws SDPAPIException {
		// The query is cloned so that dropping its range here leaves the caller's query unchanged.
		SelectQuery query = (SelectQuery) qry.clone();
		query.setRange(null);
		try {
			return DataAccess.get(query).size(entity.getTableName());
		} catch (DataAccessException e) {
			// Database errors are reported as a 4000 API error, with the database message as the
			// key.
			throw new SDPAPIException(e.getMessage(), 4000, entity.getName());
		}
	}

	/** Deletes the record read into entityDO, or sets its deleted column, with the listener's events. */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// The before event gets the old bean, no new bean and an empty diff; the same event object
		// is fired again after the write.
		EntityEvent event = fire(new EntityEvent(EventType.DELETE, apiRequest, entityJSON, null, new LinkedHashMap<String, FieldDiff>()), false);
		// A definition with a deleted column makes the delete soft.
		String deleted = entity.definition.optString("deleted", null);
		JSONObject tables = entity.definition.getJSONObject("tables");
		// The entity's own tables are visited first and the base table last.
		List<String> aliases = new ArrayList<String>(tables.keySet());
		aliases.add(entity.getTableName());
		for (String alias : aliases) {
			Object on = tables.opt(alias);
			for (Iterator<Row> rows = entityDO.getRows(alias); rows.hasNext();) {
				Row row = rows.next();
				// A soft delete sets the flag only on base-table rows (the alias with no join
				// entry) and keeps every other row. A hard delete removes the base row, rows
				// joined by a string key and rows of a join array longer than two entries, and
				// keeps rows joined by a two-entry array.
				if (deleted != null && on == null) {
					row.set(deleted, true);
					entityDO.updateRow(row);
				} else if (deleted == null && (on == null || on instanceof String || ((JSONArray) on).length() > 2)) {
					entityDO.deleteRow(row);
				}
			}
		}
		// All changes to the record go to the database in one update call.
		DataAccess.update(entityDO);
		// The deletion's history is written before the after event.
		markAsDeleted(entity, new Long[] {entityJSON.getId()}, Collections.singletonList(apiRequest));
		fire(event, true);
	}

	/** Records the deletion of the records in their history. */
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
		try {
			// The navigation of the first request is used for every id.
			for (Long id : ids) {
				addHistoryForOperation(id, EntityOperation.DELETE.toString(), null, null, null, reqList.get(0).navigationInfo, null, null);
			}
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			// Other failures are reported as a 4000 error under the entity's name, while
			// SDPAPIException passes through unchanged.
			throw new SDPAPIException(e.getMessage(), 4000, entity.getName());
		}
	}

	/** The fields whose stored values differ between the two reads of a record (olddo null on add). */
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffs = new ArrayList<FieldDiff>();
		for (Field field : entity.getFields().values()) {
			// Only fields with a column are compared. Values are compared as text, so 5 and "5"
			// count as equal, and null only equals null.
			if (field.getColumnName() != null) {
				// On add there is no old read, so every field with a value shows as changed from
				// null.
				Object oldValue = olddo != null ? olddo.getFirstValue(field.getTableAlias(), field.getColumnName()) : null;
				Object newValue = newdo.getFirstValue(field.getTableAlias(), field.getColumnName());
				if (!Objects.equals(Objects.toString(oldValue, null), Objects.toString(newValue, null))) {
					diffs.add(new FieldDiff(field.getName(), Objects.toString(oldValue, null), Objects.toString(newValue, null)));
				}
			}
		}
		return diffs;
	}

	/** Writes an EntityHistory row for the operation, with the differing fields; returns them. */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Delete passes no new read, so its history row gets no diff rows.
		List<FieldDiff> diffs = newdo != null ? getDiff(olddo, newdo) : new ArrayList<FieldDiff>();
		DataObject historyDO = DataAccess.constructDataObject();
		Row history = new Row("EntityHistory");
		history.set("ENTITYNAME", entity.getName());
		history.set("ENTITYID", id);
		history.set("OPERATION", operation);
		history.set("DESCRIPTION", desc);
		// The operator is the logged-in user and the time is the moment of writing.
		history.set("OPERATORID", APIContext.getLoggedInUserId());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		historyDO.addRow(history);
		// The history row is added before the diff rows are built, because they read its
		// HISTORYID.
		DataAccess.add(historyDO);
		DataObject diffDO = DataAccess.constructDataObject();
		for (FieldDiff diff : diffs) {
			Row row = new Row("EntityHistoryDiff");
			row.set("HISTORYID", history.get("HISTORYID"));
			row.set("FIELDNAME", diff.field);
			row.set("PREVVALUE", diff.oldValue);
			row.set("CURRENTVALUE", diff.newValue);
			diffDO.addRow(row);
		}
		// Called also when there are no diffs and the object holds no rows.
		DataAccess.add(diffDO);
		return diffs;
	}

	/** Shows the ids of a referenced field's history values as partial objects of its entity. */
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		// Entries for fields that are unknown or refer to no entity are returned as they are.
		Field field = EntityFields.getFieldByName(entity, histDiff.getString("field"));
		Entity ref = field != null ? field.getRefEntity() : null;
		for (String key : ref != null ? List.of("previous_value", "current_value") : List.<String>of()) {
			// The stored text of the id is parsed, so "42" becomes the partial object of record
			// 42; text that is not numeric throws.
			if (histDiff.has(key)) {
				histDiff.put(key, APIFrameworkUtil.getRefEntityPartialData(ref, Long.valueOf(histDiff.getString(key))));
			}
		}
		return histDiff;
	}

	protected JSONObject getMetaInfoFor(APIRequest aRequest) throws Exception {
		JSONObject fields = new JSONObject();
		for (Field field : entity.getFields().values()) {
			// References also list the fields their partial objects carry, under "fields".
			if (includeFieldInMetainfo(field, aRequest.inputData, aRequest.navigationInfo)) {
				JSONObject meta = new JSONObject().put("name", field.getName()).put("type", field.getType()).put("entity", field.getRefEntityName());
				if (field.getRefEntity() != null) {
					JSONObject children = new JSONObject();
					for (Field child : field.getRefEntity().getFields().values()) {
						if (includeChildFields(field, child, aRequest.inputData)) {
							children.put(child.getName(), new JSONObject().put("name", child.getName()).put("type", child.getType()));
						}
					}
					meta.put("fields", children);
				}
				fields.put(field.getName(), meta);
			}
		}
		return new JSONObject().put("name", entity.getResponseName()).put("plural_name", entity.getPluralName()).put("fields", fields);
	}

	/** Every field but the one leading to the parent the request is made under. */
	protected boolean includeFieldInMetainfo(Field field, InputData operationData, NavigationInfo parentInfo) {
		// Under a parent the path already fixes the parent field, so it is left out; at top level
		// every field is shown.
		return parentInfo == null || field != entity.getParentField();
	}

	/** The fields of a referenced record that its partial object carries. */
	protected boolean includeChildFields(Field f, Field childfield, InputData operation) {
		JSONArray partial = f.getRefEntity().definition.optJSONArray("partial");
		// Without a partial list only name is shown, which matches getPartialData's default.
		return partial != null ? partial.toList().contains(childfield.getName()) : childfield.getName().equals("name");
	}

	/** The allowed values of a reference: the referenced entity's fixed criteria and the request's search criteria. */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// baseCrit holds the referenced entity's fixed criteria. The search criteria are turned
		// into criteria by the referenced handler, so their fields name its columns. The other
		// arguments serve overriding handlers.
		return and(baseCrit, referEnt.getHandlerInstance().toCriteria(apiRequest.inputData.getListInfo().getSearchRule()));
	}

	/** The API path of the record, or of the record a reference field points to. */
	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
		try {
			// A reference field gives the referenced record's path; any other field name, or null,
			// gives this record's path.
			Field field = fieldName != null ? entity.getFields().get(fieldName) : null;
			return field != null && field.getRefEntity() != null
					? field.getRefEntity().getHandlerInstance().recordPath(entityObj.getJSONObject(fieldName).getLong("id")) : recordPath(id);
		} catch (Exception e) {
			// Checked exceptions from the lookups are rethrown unchecked, so callers need not
			// declare them.
			throw new IllegalStateException(e);
		}
	}

	/** The text of a field path such as "user.name"; a record gives its name, a date its value. */
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
		Object value = entityObj;
		// Each dot part steps into the nested object, and a missing step or a non-object gives
		// null. For example, "user.name" on {"user":{"name":"A"}} gives "A".
		for (String part : colName.split("\\.")) {
			value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
		}
		if (value instanceof JSONObject) {
			// An object left at the end gives its name, or else its value, as for a record or a
			// date.
			value = ((JSONObject) value).has("name") ? ((JSONObject) value).opt("name") : ((JSONObject) value).opt("value");
		}
		// A missing value and JSON null both give an empty string. With encode the text is
		// URL-encoded as UTF-8, so a space becomes "+".
		String text = value == null || value == JSONObject.NULL ? "" : value.toString();
		return encode ? URLEncoder.encode(text, StandardCharsets.UTF_8) : text;
	}

	private String recordPath(Long id) throws Exception {
		Field parent = entity.getParentField();
		// The path nests under the parent record's path, read from the stored parent column. A
		// top-level entity, a null id or a record with no parent value starts at /api/v3, as in
		// "/api/v3/changes/10/approval_levels/20".
		Object parentId = parent != null && id != null ? readRecord(id).getFirstValue(parent.getTableAlias(), parent.getColumnName()) : null;
		// The recursion climbs one parent per level and reads each parent record once.
		String path = parentId != null ? parent.getRefEntity().getHandlerInstance().recordPath(((Number) parentId).longValue()) : "/api/v3";
		return path + "/" + entity.getPluralName() + (id != null ? "/" + id : "");
	}

	private JSONObject list(APIRequest apiRequest) throws Exception {
		ListInfo input = apiRequest.inputData.getListInfo();
		SelectQuery query = listQuery(apiRequest);
		JSONArray beans = converToJSONArray(apiRequest, query, input);
		apiRequest.er = new EntityOrRelationshipResponse(entity.getPluralName());
		apiRequest.er.setData(beans);
		// row_count reports the number of records returned, not the number requested.
		JSONObject listInfo = new JSONObject().put("start_index", input.json.optInt("start_index", 1)).put("row_count", beans.length());
		// The count query runs only when get_total_count is true.
		return input.json.optBoolean("get_total_count") ? listInfo.put("total_count", getTotalCount(query)) : listInfo;
	}

	private SelectQuery listQuery(APIRequest apiRequest) throws Exception {
		ListInfo input = apiRequest.inputData.getListInfo();
		// Lists join the referenced records, so search and sort fields can reach into them.
		SelectQuery query = recordQuery(true);
		addSelectColumnsToSelectQuery(query, input);
		// The request's search rule and the entity's fixed criteria must both hold, and either may
		// be absent.
		Criteria criteria = and(getSearchCriteria(input, query), toCriteria(new SearchRule(entity.definition.opt("criteria"))));
		Field parent = entity.getParentField();
		// Under a parent path only that parent's records are listed.
		if (parent != null && apiRequest.navigationInfo != null) {
			criteria = and(criteria, new Criteria(column(parent), apiRequest.navigationInfo.id, QueryConstants.EQUAL));
		}
		// Soft-deleted rows are left out.
		if (entity.definition.has("deleted")) {
			criteria = and(criteria, new Criteria(Column.getColumn(entity.getTableName(), entity.definition.getString("deleted")), false, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		// Scoping runs after the criteria are set, so it can narrow them further.
		applyScopingRulesForSelectQuery(query, apiRequest);
		query.setRange(getRange(input, true));
		// The range is set before modifyListQuery, so overrides see it; getTotalCount drops it
		// again.
		return modifyListQuery(input, query, apiRequest);
	}

	private JSONObject allowedValues(APIRequest apiRequest) throws Exception {
		// The input's "field" names the reference whose choices are listed; a field that refers to
		// no entity is refused with 4001.
		Field field = EntityFields.getFieldByName(entity, apiRequest.inputData.getInputJSON().optString("field"));
		if (field == null || field.getRefEntity() == null) {
			throw new SDPAPIException("sdp.api.invalid.value", 4001, "field");
		}
		Entity refEntity = field.getRefEntity();
		DefaultEntityHandler refHandler = refEntity.getHandlerInstance();
		SelectQuery query = refHandler.recordQuery(true);
		query.addSelectColumn(column(refEntity.getIdentifierField()));
		// For an existing record, the field's current stored value is handed to the criteria hook,
		// and the record must exist.
		Object current = apiRequest.entityId != null ? requireRecord(apiRequest.entityId, apiRequest.navigationInfo).getFirstValue(field.getTableAlias(), field.getColumnName()) : null;
		query.setCriteria(modifyCriteriaForReferEntityAllowedValues(refHandler.toCriteria(new SearchRule(refEntity.definition.opt("criteria"))), refEntity,
				apiRequest.entityId, field, null, current, (ArrayList<Join>) query.getJoins(), apiRequest));
		// Choices are always sorted by ascending id and paged like lists.
		query.addSortColumn(new SortColumn(column(refEntity.getIdentifierField()), true));
		query.setRange(getRange(apiRequest.inputData.getListInfo(), true));
		JSONArray values = new JSONArray();
		for (Iterator<Row> rows = DataAccess.get(query).getRows(refEntity.getTableName()); rows.hasNext();) {
			// Each choice is given in partial form, read record by record.
			values.put(refHandler.getPartialData(rows.next().getLong(refEntity.getIdentifierField().getColumnName())));
		}
		apiRequest.er = new EntityOrRelationshipResponse(refEntity.getPluralName());
		apiRequest.er.setData(values);
		// Only the count goes to list_info; the values themselves go under the referenced entity's
		// plural.
		return new JSONObject().put("row_count", values.length());
	}

	private EntityBeanObject add(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
		Field parent = entity.getParentField();
		// Under a parent path the parent reference comes from the path and overrides any given in
		// the input.
		if (parent != null && apiRequest.navigationInfo != null) {
			bean.put(parent.getName(), new JSONObject().put("id", apiRequest.navigationInfo.id));
		}
		DataObject newdo = DataAccess.constructDataObject();
		// This first build of the rows only serves to compute the diff for the before event.
		fillRows(newdo, bean, null);
		EntityEvent event = fire(new EntityEvent(EventType.ADD, apiRequest, null, bean, diffMap(getDiff(null, newdo))), false);
		// The rows are built again after the before event, so changes the listener makes to the
		// bean are written.
		newdo = DataAccess.constructDataObject();
		fillRows(newdo, bean, null);
		Row baseRow = newdo.getFirstRow(entity.getTableName());
		DataObject baseDO = DataAccess.constructDataObject();
		// The base row is added alone first, so that the id the other tables' rows refer to is
		// known.
		baseDO.addRow(baseRow);
		DataAccess.add(baseDO);
		Long id = baseRow.getLong(entity.getIdentifierField().getColumnName());
		newdo = DataAccess.constructDataObject();
		// The added base row is marked for update, and the side tables' new rows get the new id in
		// their join column.
		newdo.updateRow(baseRow);
		fillRows(newdo, bean, id);
		DataAccess.update(newdo);
		// The id goes on the bean as a string, as the history step and the after event see it.
		bean.put("id", String.valueOf(id));
		addHistoryForOperation(id, EntityOperation.ADD.toString(), null, newdo, null, apiRequest.navigationInfo, null, bean);
		fire(event, true);
		// The answer is read back from the database, so it shows stored values rather than the
		// input.
		return toBean(readRecord(id));
	}

	private EntityBeanObject update(APIRequest apiRequest, EntityBeanObject input) throws Exception {
		Long id = apiRequest.entityId;
		// The record must exist under the path's parent; this first read is the old state for the
		// diff and the history.
		DataObject olddo = requireRecord(id, apiRequest.navigationInfo);
		EntityBeanObject oldBean = toBean(olddo);
		// The new bean starts from the old one and every given key overrides it. Keys left out
		// keep their values, and a key given as null clears its column.
		EntityBeanObject newBean = copy(copy(entity.newBean(), oldBean), input);
		// A fresh read is filled, so olddo stays untouched for the diff.
		DataObject newdo = readRecord(id);
		fillRows(newdo, newBean, id);
		EntityEvent event = fire(new EntityEvent(EventType.UPDATE, apiRequest, oldBean, newBean, diffMap(getDiff(olddo, newdo))), false);
		// Rebuilt after the before event, so listener changes to newBean are written.
		newdo = readRecord(id);
		fillRows(newdo, newBean, id);
		DataAccess.update(newdo);
		addHistoryForOperation(id, EntityOperation.UPDATE.toString(), null, newdo, olddo, apiRequest.navigationInfo, oldBean, newBean);
		fire(event, true);
		return toBean(readRecord(id));
	}

	private void delete(APIRequest apiRequest) throws Exception {
		// Bulk ids win over the path id.
		Long[] ids = apiRequest.inputData.getEntityIDs() != null ? apiRequest.inputData.getEntityIDs() : new Long[] {apiRequest.entityId};
		List<DataObject> records = new ArrayList<DataObject>();
		// Every record is checked before any is deleted, so one missing id fails the request with
		// nothing deleted.
		for (Long id : ids) {
			records.add(requireRecord(id, apiRequest.navigationInfo));
		}
		EntityListener listener = entity.getListener();
		// A bulk delete gets one initiation event before the per-record events.
		if (listener != null && apiRequest.isBulkOperation()) {
			listener.bulkInitiationEvent(new EntityEvent(EventType.DELETE, apiRequest, null, null, null));
		}
		for (DataObject record : records) {
			handleDelete(record, apiRequest, toBean(record));
		}
	}

	private JSONArray history(Long id) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("EntityHistory"));
		// The left join keeps history rows that have no diff, such as those of deletes.
		query.addJoin(new Join("EntityHistory", "EntityHistoryDiff", new String[] {"HISTORYID"}, new String[] {"HISTORYID"}, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("EntityHistory", "ENTITYNAME"), entity.getName(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("EntityHistory", "ENTITYID"), id, QueryConstants.EQUAL)));
		// Oldest first, by history id.
		query.addSortColumn(new SortColumn(Column.getColumn("EntityHistory", "HISTORYID"), true));
		DataObject historyDO = DataAccess.get(query);
		JSONArray entries = new JSONArray();
		for (Iterator<Row> rows = historyDO.getRows("EntityHistory"); rows.hasNext();) {
			Row row = rows.next();
			JSONArray diffs = new JSONArray();
			// The diff rows are matched to their history row in memory, from the single read.
			for (Iterator<Row> diffRows = historyDO.getRows("EntityHistoryDiff", new Criteria(Column.getColumn("EntityHistoryDiff", "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL)); diffRows.hasNext();) {
				Row diff = diffRows.next();
				diffs.put(transformHistoryDiffJson(new JSONObject().put("field", diff.get("FIELDNAME")).put("previous_value", diff.get("PREVVALUE")).put("current_value", diff.get("CURRENTVALUE"))));
			}
			// The operator id is given as a string or null, and the time as a datetime value
			// object.
			entries.put(new JSONObject().put("operation", row.get("OPERATION")).put("description", row.get("DESCRIPTION")).put("operator", Objects.toString(row.get("OPERATORID"), null))
					.put("time", new JSONObject().put("value", row.get("OPERATIONTIME").toString())).put("diff", diffs));
		}
		return entries;
	}

	/** The base table joined with the entity's tables and, for lists, with each referenced record as <field>_<table>. */
	private SelectQuery recordQuery(boolean withRefs) {
		String base = entity.getTableName();
		SelectQuery query = new SelectQueryImpl(Table.getTable(base));
		JSONObject tables = entity.definition.getJSONObject("tables");
		List<String> joined = new ArrayList<String>(List.of(base));
		// As many passes as there are tables let a table join onto one joined in an earlier pass,
		// whatever order the definition lists them in.
		for (int pass = 0; pass < tables.length(); pass++) {
			for (String alias : tables.keySet()) {
				Object on = tables.get(alias);
				// A string means that table's column of that name equals the record id. An array
				// gives [base column, table column], and the base column may carry an "alias."
				// prefix to join onto another table.
				String baseColumn = on instanceof String ? entity.getIdentifierField().getColumnName() : ((JSONArray) on).getString(0);
				String baseAlias = baseColumn.contains(".") ? baseColumn.substring(0, baseColumn.indexOf('.')) : base;
				if (!joined.contains(alias) && joined.contains(baseAlias)) {
					// Only the table named by "requires" is an inner join, so records without a
					// row in it are not found; the rest are left joins.
					query.addJoin(new Join(baseAlias, alias, new String[] {baseColumn.substring(baseColumn.indexOf('.') + 1)},
							new String[] {on instanceof String ? (String) on : ((JSONArray) on).getString(1)}, baseAlias, alias,
							alias.equals(entity.definition.optString("requires")) ? Join.INNER_JOIN : Join.LEFT_JOIN));
					joined.add(alias);
				}
			}
		}
		// Each stored reference is joined under the alias <field>_<table>, so two fields referring
		// to the same entity do not clash; columnFor relies on these aliases.
		for (Field field : withRefs ? entity.getFields().values() : Collections.<Field>emptyList()) {
			Entity ref = field.getRefEntity();
			if (ref != null && field.getColumnName() != null) {
				query.addJoin(new Join(field.getTableAlias(), ref.getTableName(), new String[] {field.getColumnName()},
						new String[] {ref.getIdentifierField().getColumnName()}, field.getTableAlias(), field.getName() + "_" + ref.getTableName(), Join.LEFT_JOIN));
			}
		}
		return query;
	}

	/** The rows of the record in the base table and the entity's tables, or null when there is none. */
	DataObject readRecord(Long id) throws Exception {
		SelectQuery query = recordQuery(false);
		// Soft-deleted records count as absent.
		Criteria criteria = new Criteria(column(entity.getIdentifierField()), id, QueryConstants.EQUAL);
		if (entity.definition.has("deleted")) {
			criteria = criteria.and(new Criteria(Column.getColumn(entity.getTableName(), entity.definition.getString("deleted")), false, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		DataObject record = DataAccess.get(query);
		// Null when no base row matched.
		return record.containsTable(entity.getTableName()) ? record : null;
	}

	/** The record, which must exist and, when reached under a parent, belong to it. */
	DataObject requireRecord(Long id, NavigationInfo nav) throws Exception {
		DataObject record = id != null ? readRecord(id) : null;
		Field parent = entity.getParentField();
		// A record reached under a parent must store that parent's id. Both are compared as text,
		// and a mismatch reads as not found.
		if (record == null || parent != null && nav != null
				&& !String.valueOf(nav.id).equals(String.valueOf(record.getFirstValue(parent.getTableAlias(), parent.getColumnName())))) {
			// The error names the id, or the entity when no id was given.
			throw new SDPAPIException("sdp.api.not.found", 4007, id != null ? String.valueOf(id) : entity.getName());
		}
		return record;
	}

	private EntityBeanObject toBean(DataObject record) throws Exception {
		EntityBeanObject bean = entity.newBean();
		// id is always a string, also when it is stored as a number.
		bean.put("id", String.valueOf(record.getFirstValue(entity.getTableName(), entity.getIdentifierField().getColumnName())));
		for (Field field : entity.getFields().values()) {
			if (field.getColumnName() != null) {
				// Fields with no column never appear in the bean.
				putInPartialObject(bean, field.getName(), record.getFirstValue(field.getTableAlias(), field.getColumnName()));
			}
		}
		JSONObject flags = entity.definition.optJSONObject("flags");
		// Each flag names a transient value. When the request holds that value, the bean gets true
		// if its id matches it and false otherwise. Without a current request no flags are set.
		for (String flag : flags != null && APIContext.getAPIRequest() != null ? flags.keySet() : Collections.<String>emptySet()) {
			if (APIContext.getAPIRequest().hasTransientValue(flags.getString(flag))) {
				bean.put(flag, bean.getString("id").equals(String.valueOf(APIContext.getAPIRequest().getTransientValue(flags.getString(flag)))));
			}
		}
		return bean;
	}

	/**
	 * Sets the bean's values on the rows of the base table and of the entity's own tables; a row of
	 * those is added when one of its fields gets a value and deleted when all of them are cleared; a row
	 * of a table that no field maps to is always kept.
	 */
	private void fillRows(DataObject dobj, EntityBeanObject bean, Long id) throws Exception {
		JSONObject tables = entity.definition.getJSONObject("tables");
		// Only tables joined by a string key are written; tables joined by an array are never
		// touched here.
		List<String> aliases = new ArrayList<String>(List.of(entity.getTableName()));
		for (String alias : tables.keySet()) {
			if (tables.get(alias) instanceof String) {
				aliases.add(alias);
			}
		}
		for (String alias : aliases) {
			Row row = dobj.getFirstRow(alias);
			Row target = row != null ? row : new Row(alias);
			// The base row is always kept, as is a row of a table that no field maps to. Otherwise
			// keep turns true once any field gets a value.
			boolean keep = alias.equals(entity.getTableName()) || entity.getFields().values().stream().noneMatch(field -> alias.equals(field.getTableAlias()));
			for (Field field : entity.getFields().values()) {
				// Only keys present in the bean are written; an absent key leaves the column as it
				// is.
				if (alias.equals(field.getTableAlias()) && field.getColumnName() != null && bean.has(field.getName())) {
					Object value = bean.get(field.getName());
					// An object gives its id for a reference and its value otherwise, and a
					// reference id given as a string is parsed, so {"id":"7"} is stored as 7.
					value = value instanceof JSONObject ? ((JSONObject) value).opt(field.getRefEntity() != null ? "id" : "value") : value;
					value = value == JSONObject.NULL ? null : field.getRefEntity() != null && value instanceof String ? Long.valueOf((String) value) : value;
					keep |= value != null;
					// A column is set only when its text differs from the stored one, so unchanged
					// values are not marked as changed.
					if (row == null || !Objects.toString(value).equals(Objects.toString(row.get(field.getColumnName())))) {
						target.set(field.getColumnName(), value);
					}
				}
			}
			if (row == null && keep) {
				if (!alias.equals(entity.getTableName())) {
					// A new side-table row gets the record id in its join column; in the builds
					// made before the id exists, id is null.
					target.set(tables.getString(alias), id);
				}
				dobj.addRow(target);
			} else if (row != null && !keep) {
				// A row whose fields were all cleared is removed.
				dobj.deleteRow(row);
			} else if (row != null) {
				// An existing row is marked for update, even when nothing in it changed.
				dobj.updateRow(row);
			}
		}
	}

	private Criteria toCriteria(SearchRule rule) throws SDPAPIException {
		Criteria criteria = null;
		for (Expression expression : rule.getExpressions()) {
			// The condition's position picks its comparator, and an unknown condition fails with
			// 4001.
			int index = CONDITIONS.indexOf(expression.condition);
			Object value = expression.value;
			// Arrays become object arrays for "in" and "not in". An object gives its id, or else
			// its value, so {"id":5} compares with 5.
			value = value instanceof JSONArray ? ((JSONArray) value).toList().toArray()
					: value instanceof JSONObject ? ((JSONObject) value).opt(((JSONObject) value).has("id") ? "id" : "value") : value;
			if (index < 0) {
				throw new SDPAPIException("sdp.api.invalid.value", 4001, expression.condition);
			}
			// JSON null becomes a null value, and "starts with" adds a trailing *, so "lap"
			// becomes "lap*". All expressions must hold together.
			criteria = and(criteria, new Criteria(columnFor(expression.field), value == JSONObject.NULL ? null : index == 3 ? value + "*" : value, COMPARATORS[index]));
		}
		return criteria;
	}

	/** The column of "field", "field.id", or "field.<field of the referenced record>" (joined as <field>_<table>). */
	private Column columnFor(String path) throws SDPAPIException {
		// Split into at most two parts, so a deeper path such as "a.b.c" looks up "b.c" as one
		// field name and is refused.
		String[] parts = path.split("\\.", 2);
		Field field = EntityFields.getFieldByName(entity, parts[0]);
		Entity ref = field != null ? field.getRefEntity() : null;
		Field sub = parts.length > 1 && ref != null ? EntityFields.getFieldByName(ref, parts[1]) : null;
		// A sub-field must live in the referenced entity's base table, since only that table is
		// joined for references. A field without a column cannot be searched.
		if (field == null || field.getColumnName() == null || parts.length > 1 && (sub == null || !ref.getTableName().equals(sub.getTableAlias()))) {
			throw new SDPAPIException("sdp.api.invalid.value", 4001, path);
		}
		// "field.id" uses the stored reference column itself and needs no join.
		return parts.length == 1 || parts[1].equals("id") ? column(field) : Column.getColumn(field.getName() + "_" + ref.getTableName(), sub.getColumnName());
	}

	private static Column column(Field field) {
		return Column.getColumn(field.getTableAlias(), field.getColumnName());
	}

	private static Criteria and(Criteria criteria, Criteria other) {
		// A null first criteria lets chains start from nothing.
		return criteria != null ? criteria.and(other) : other;
	}

	private static EntityBeanObject copy(EntityBeanObject target, JSONObject source) {
		// Shallow: nested objects are shared between source and target.
		for (String key : source.keySet()) {
			target.put(key, source.get(key));
		}
		return target;
	}

	private static Map<String, FieldDiff> diffMap(List<FieldDiff> diffs) {
		Map<String, FieldDiff> map = new LinkedHashMap<String, FieldDiff>();
		for (FieldDiff diff : diffs) {
			// A later diff of the same field replaces an earlier one.
			map.put(diff.field, diff);
		}
		return map;
	}

	private EntityEvent fire(EntityEvent event, boolean after) throws Exception {
		EntityListener listener = entity.getListener();
		// No listener means no events; after picks afterDBEvent, otherwise beforeDBEvent is
		// called.
		if (listener != null && after) {
			listener.afterDBEvent(event);
		} else if (listener != null) {
			listener.beforeDBEvent(event);
		}
		// The same event object is returned, so the after call gets what the before call saw and
		// changed.
		return event;
	}
}
