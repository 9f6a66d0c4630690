package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

/**
 * A write on one record, as passed to the entity's listeners: the record before the write
 * (read-only), the record being written (null on delete), the differing fields keyed by field
 * name, and the request.
 */
public class EntityEvent {

	private final EventType type;

	public EntityBeanObject old_ro_beanobj;

	public EntityBeanObject new_beanobj;

	public Map<String, FieldDiff> differingValues;

	public APIRequest request;

	public EntityEvent(EventType type, APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues) {
		this.type = type;
		this.request = request;
		this.old_ro_beanobj = oldBean;
		this.new_beanobj = newBean;
		this.differingValues = differingValues;
	}

	public EventType getType() {
		return type;
	}
}
