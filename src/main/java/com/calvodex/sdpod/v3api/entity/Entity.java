package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * An entity of the API as defined in the entity definitions file. An entity may extend another
 * (a module's approval level extends "approval_level"); it is then a descendant of it.
 */
public class Entity {

	private final String name;

	private final String pluralName;

	private final String group;

	private final Entity superEntity;

	public Entity(String name, String pluralName, String group, Entity superEntity) {
		this.name = name;
		this.pluralName = pluralName;
		this.group = group;
		this.superEntity = superEntity;
	}

	public static Entity getByName(String name) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public String getName() {
		return name;
	}

	public String getPluralName() {
		return pluralName;
	}

	public String getGroup() {
		return group;
	}

	/** True when this entity extends other, directly or through others; false for other itself. */
	public boolean isDescendantOf(Entity other) {
		for (Entity ancestor = superEntity; ancestor != null; ancestor = ancestor.superEntity) {
			if (ancestor == other) {
				return true;
			}
		}
		return false;
	}

	public Field getIdentifierField() {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public DefaultEntityHandler getHandlerInstance() {
		throw new UnsupportedOperationException("not yet implemented");
	}
}
