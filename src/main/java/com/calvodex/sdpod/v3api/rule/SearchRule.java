package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The conditions of a list request's search_criteria: one object or an array of objects, each
 * with "field", "condition" and "value".
 */
public class SearchRule {

	private final List<Expression> expressions = new ArrayList<Expression>();

	public SearchRule(Object searchCriteria) {
		if (searchCriteria instanceof JSONObject) {
			add((JSONObject) searchCriteria);
		} else if (searchCriteria instanceof JSONArray) {
			JSONArray criteria = (JSONArray) searchCriteria;
			for (int i = 0; i < criteria.length(); i++) {
				add(criteria.getJSONObject(i));
			}
		}
	}

	private void add(JSONObject criterion) {
		expressions.add(new Expression(criterion.getString("field"), criterion.getString("condition"), criterion.get("value")));
	}

	public List<Expression> getExpressions() {
		return expressions;
	}
}
