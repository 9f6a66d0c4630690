package com.calvodex.sdpod.v3api;

/**
 * One changed field of a record, as written to its history.
 */
public class FieldDiff {

	public final String field;

	public final String oldValue;

	public final String newValue;

	public FieldDiff(String field, String oldValue, String newValue) {
		this.field = field;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
}
