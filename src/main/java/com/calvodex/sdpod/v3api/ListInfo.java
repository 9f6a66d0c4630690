package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.rule.SearchRule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list request: required fields ("fields_required"), the named filter
 * ("filter_by": {"name"}) and the search criteria ("search_criteria").
 */
public class ListInfo {

	private final JSONObject listInfoJSON;

	private List<String> requiredFields;

	public ListInfo(JSONObject listInfoJSON) {
		this.listInfoJSON = listInfoJSON;
		JSONArray fields = listInfoJSON.optJSONArray("fields_required");
		if (fields != null) {
			requiredFields = new ArrayList<String>();
			for (int i = 0; i < fields.length(); i++) {
				requiredFields.add(fields.getString(i));
			}
		}
	}

	/** The required field names, or null when the request names none. */
	public List<String> getRequiredFields() {
		return requiredFields;
	}

	public String getFilterName() {
		JSONObject filter = listInfoJSON.optJSONObject("filter_by");
		return filter != null ? filter.optString("name", null) : null;
	}

	public SearchRule getSearchRule() {
		return new SearchRule(listInfoJSON.opt("search_criteria"));
	}
}
