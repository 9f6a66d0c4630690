package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * A parsed API path: the entity, the record id (null for the list), the navigation to the parent
 * records and the convenience operation (null for none).
 */
public class URIParseResult {

	public Entity entity;

	public Long entityId;

	public NavigationInfo navigationInfo;

	public String convenienceOperationName;
}
