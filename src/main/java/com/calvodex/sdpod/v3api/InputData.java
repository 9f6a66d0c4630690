package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input of a request: the input_data JSON, the ids of a bulk request, the context it is asked
 * for, and the bean currently being processed.
 */
public class InputData {

	private final JSONObject inputJSON;

	private final Long[] entityIDs;

	private final String contextParam;

	private final ListInfo listInfo;

	private EntityBeanObject currentBeanObject;

	public InputData(JSONObject inputJSON, Long[] entityIDs, String contextParam) {
		this.inputJSON = inputJSON != null ? inputJSON : new JSONObject();
		this.entityIDs = entityIDs;
		this.contextParam = contextParam;
		this.listInfo = new ListInfo(this.inputJSON.optJSONObject("list_info", new JSONObject()));
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public Long[] getEntityIDs() {
		return entityIDs;
	}

	public String getContextParam() {
		return contextParam;
	}

	public ListInfo getListInfo() {
		return listInfo;
	}

	/** Values of the input's "include" array, or null when there is none. */
	public List<Object> getInclude() {
		JSONArray include = inputJSON.optJSONArray("include");
		return include != null ? include.toList() : null;
	}

	public EntityBeanObject getCurrentBeanObject() {
		return currentBeanObject;
	}

	public void setCurrentBeanObject(EntityBeanObject currentBeanObject) {
		this.currentBeanObject = currentBeanObject;
	}
}
