package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A field whose change affects an asset's bookings, named by its group and its field name.
 */
public class BookingFieldBean extends JSONObject {

	public BookingFieldBean(String groupName, String fieldName) {
		put("group_name", groupName);
		put("field_name", fieldName);
	}

	public String getGroupName() {
		return optString("group_name", null);
	}

	public String getFieldName() {
		return optString("field_name", null);
	}
}
