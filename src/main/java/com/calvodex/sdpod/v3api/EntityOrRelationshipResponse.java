package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * The named response of a request: its data and the messages gathered while serving it.
 */
public class EntityOrRelationshipResponse {

	private final String name;

	private Object data;

	private final EntityMessages messages = new EntityMessages();

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public void addMessages(EntityMessages entityMessages) {
		messages.addAll(entityMessages);
	}

	public EntityMessages getMessages() {
		return messages;
	}
}
