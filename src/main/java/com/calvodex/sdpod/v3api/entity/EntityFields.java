package com.calvodex.sdpod.v3api.entity;

public class EntityFields {

	/** The field of entity named colName ("id" gives the identifier field), or null. */
	public static Field getFieldByName(Entity entity, String colName) {
		return "id".equals(colName) ? entity.getIdentifierField() : entity.getFields().get(colName);
	}
}
