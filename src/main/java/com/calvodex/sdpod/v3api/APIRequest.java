package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One API call: the entity and record it addresses, the way to it from its parents, the operation,
 * the input, and the response being built. Transient values carry state between the steps of the
 * same request; they are never written out.
 */
public class APIRequest {

	public Entity entity;

	public Long entityId;

	public NavigationInfo navigationInfo;

	public EntityOperation operation;

	public String convenienceOperationName;

	public InputData inputData;

	public Long userId;

	public RequestPolicy requestPolicy = new RequestPolicy();

	public EntityOrRelationshipResponse er;

	private final APIRequest parentRequest;

	private final transient HashMap<String, Object> transientValues = new HashMap<String, Object>();

	public APIRequest() {
		this(null);
	}

	/** A request made while serving parentRequest. */
	public APIRequest(APIRequest parentRequest) {
		this.parentRequest = parentRequest;
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public boolean hasTransientValue(String key) {
		return transientValues.containsKey(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public String getEntityOrRelationshipName() {
		return entity.getName();
	}

	public boolean isSubRequest() {
		return parentRequest != null;
	}

	/** True when the request acts on several records: a list of ids, or an array of input objects. */
	public boolean isBulkOperation() {
		if (inputData == null) {
			return false;
		}
		if (inputData.getEntityIDs() != null) {
			return true;
		}
		JSONObject input = inputData.getInputJSON();
		return input != null && input.opt(entity.getPluralName()) instanceof JSONArray;
	}
}
