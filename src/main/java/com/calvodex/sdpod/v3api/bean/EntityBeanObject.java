package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * A record of an entity as JSON. Referenced records are nested beans under the referring field's
 * name; a partial object carries only the summary of a referenced record.
 */
public class EntityBeanObject extends JSONObject {

	private boolean partialObject;

	public EntityBeanObject() {
	}

	public EntityBeanObject(JSONObject json) {
		super();
		for (String key : json.keySet()) {
			put(key, json.get(key));
		}
	}

	/** The "id" as a Long, also when it is held as a numeric string; null when absent. */
	public Long getId() {
		if (isNull("id")) {
			return null;
		}
		return Long.valueOf(get("id").toString());
	}

	public void setPartialObject(boolean partialObject) {
		this.partialObject = partialObject;
	}

	public EntityBeanObject put(Field field, EntityBeanObject value) {
		put(field.getName(), value);
		return this;
	}

	/** The nested bean under key; a nested plain JSONObject is replaced by a bean first. */
	public EntityBeanObject getEntityBeanObject(String key) {
		Object value = opt(key);
		if (value instanceof EntityBeanObject) {
			return (EntityBeanObject) value;
		}
		if (value instanceof JSONObject) {
			EntityBeanObject bean = new EntityBeanObject((JSONObject) value);
			put(key, bean);
			return bean;
		}
		return null;
	}

	public EntityBeanObject getEntityBeanObject(Field field) {
		return getEntityBeanObject(field.getName());
	}

	/** A new bean with the same keys; removing a key from the copy leaves this bean whole. */
	@Override
	public EntityBeanObject clone() {
		EntityBeanObject copy = new EntityBeanObject(this);
		copy.partialObject = partialObject;
		return copy;
	}
}
