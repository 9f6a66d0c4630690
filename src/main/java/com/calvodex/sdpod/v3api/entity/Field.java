package com.calvodex.sdpod.v3api.entity;

/**
 * A field of an entity: its API name, its column, and the entity it refers to, if any.
 */
public class Field {

	private final String name;

	private final String columnName;

	private final String refEntityName;

	public Field(String name, String columnName, String refEntityName) {
		this.name = name;
		this.columnName = columnName;
		this.refEntityName = refEntityName;
	}

	public String getName() {
		return name;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getRefEntityName() {
		return refEntityName;
	}

	/** The referenced entity, or null when the field refers to none. */
	public Entity getRefEntity() {
		return refEntityName != null ? Entity.getByName(refEntityName) : null;
	}
}
