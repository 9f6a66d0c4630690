package com.calvodex.sdpod.v3api.rule;

public class Expression {

	public final String field;

	public final String condition;

	public final Object value;

	public Expression(String field, String condition, Object value) {
		this.field = field;
		this.condition = condition;
		this.value = value;
	}

	/** Reads like SQL: field "stage.id", condition "is", value 5 give "stage.id = 5". */
	@Override
	public String toString() {
		return field + " " + ("is".equals(condition) ? "=" : condition) + " " + value;
	}
}
