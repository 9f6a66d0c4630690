package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The way to a record from its parents: "/changes/10/approval_levels/20/approvals" gives, for the
 * approvals, the level 20 whose own navigation is the change 10.
 */
public class NavigationInfo {

	public final Entity entity;

	public final Long id;

	public final NavigationInfo parent;

	public NavigationInfo(Entity entity, Long id, NavigationInfo parent) {
		this.entity = entity;
		this.id = id;
		this.parent = parent;
	}
}
