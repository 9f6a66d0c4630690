package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.rule.SearchRule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list request: required fields ("fields_required"), the named filter
 * ("filter_by": {"name"}), the search criteria ("search_criteria"), sort_field, sort_order,
 * start_index, row_count and get_total_count.
 */
public class ListInfo {

	public final JSONObject json;

	public ListInfo(JSONObject json) {
		this.json = json;
	}

	/** The required field names, or null when the request names none. */
	public List<String> getRequiredFields() {
		JSONArray fields = json.optJSONArray("fields_required");
		List<String> names = fields != null ? new ArrayList<String>() : null;
		for (int i = 0; fields != null && i < fields.length(); i++) {
			names.add(fields.getString(i));
		}
		return names;
	}

	public void setRequiredFields(List<String> fields) {
		json.put("fields_required", new JSONArray(fields));
	}

	public String getFilterName() {
		JSONObject filter = json.optJSONObject("filter_by");
		return filter != null ? filter.optString("name", null) : null;
	}

	public SearchRule getSearchRule() {
		return new SearchRule(json.opt("search_criteria"));
	}
}
