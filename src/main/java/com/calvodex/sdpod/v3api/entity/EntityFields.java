package com.calvodex.sdpod.v3api.entity;

/**
 * Looks up the fields of entities.
 */
public class EntityFields {

	public static Field getFieldByName(Entity entity, String colName) {
		throw new UnsupportedOperationException("not yet implemented");
	}
}
