/*
 * Gives typed access to an asset record's JSON. A referenced record is read through the "id" of
 * its nested object. The association-change flag is held in a Java field outside the JSON map.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An asset record. Referenced records (product, product_type, state, user, department, site,
 * used_by_asset) are objects carrying an "id"; loan_start and loan_end carry a "value" in
 * milliseconds.
 */
public class AssetBean extends EntityBeanObject {

	/**
	 * Kept outside the JSON map, so it is not written out with the record's keys.
	 */
	private boolean associationChange;

	/**
	 * Null when the key is absent, is not an object, or has a null id. The id may be a number or a
	 * numeric string, so {"id":"42"} gives 42. A non-numeric id throws NumberFormatException.
	 */
	private Long getRefId(String key) {
		JSONObject ref = optJSONObject(key);
		if (ref == null || ref.isNull("id")) {
			return null;
		}
		return Long.valueOf(ref.get("id").toString());
	}

	public JSONObject getProductType() {
		return optJSONObject("product_type");
	}

	public Long getProductID() {
		return getRefId("product");
	}

	/**
	 * Same value as getProductID, under a second spelling.
	 */
	public Long getProductId() {
		return getProductID();
	}

	public Long getAssetStateId() {
		return getRefId("state");
	}

	public String getStateComment() {
		return optString("state_comment", null);
	}

	public JSONObject getUser() {
		return optJSONObject("user");
	}

	public Long getUserID() {
		return getRefId("user");
	}

	public JSONObject getDepartment() {
		return optJSONObject("department");
	}

	public Long getDepartmentID() {
		return getRefId("department");
	}

	public Long getSiteID() {
		return getRefId("site");
	}

	public Long getUsedByAssetID() {
		return getRefId("used_by_asset");
	}

	public void setUsedByAssetID(Object usedByAsset) {
		put("used_by_asset", usedByAsset);
	}

	public void setAssociationChange(boolean associationChange) {
		this.associationChange = associationChange;
	}

	public JSONObject getLoanStart() {
		return optJSONObject("loan_start");
	}

	public JSONObject getLoanEnd() {
		return optJSONObject("loan_end");
	}

	public boolean isLoanable() {
		return optBoolean("is_loanable");
	}
}
