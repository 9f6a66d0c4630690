package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity: its API name, the table alias and column it is stored in (none for an
 * input-only field), its type, and the entity it refers to, if any.
 */
public class Field {

	private final String name;

	private final String tableAlias;

	private final String columnName;

	private final String refEntityName;

	private final String type;

	public Field(String name, String tableAlias, JSONObject definition) {
		this.name = name;
		this.tableAlias = definition.optString("table", tableAlias);
		this.columnName = definition.optString("column", null);
		this.refEntityName = definition.optString("ref", null);
		this.type = definition.optString("type", null);
	}

	public String getName() {
		return name;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getType() {
		return type;
	}

	public String getRefEntityName() {
		return refEntityName;
	}

	/** The referenced entity, or null when the field refers to none. */
	public Entity getRefEntity() {
		return refEntityName != null ? Entity.getByName(refEntityName) : null;
	}
}
