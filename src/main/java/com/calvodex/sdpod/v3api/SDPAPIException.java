package com.calvodex.sdpod.v3api;

/**
 * An API error: a status code, and where known the message key and the field or entity it
 * concerns.
 */
public class SDPAPIException extends Exception {

	private final int code;

	private final String messageKey;

	private final String field;

	public SDPAPIException(int code) {
		this(null, code, null);
	}

	public SDPAPIException(int code, String field) {
		this(null, code, field);
	}

	public SDPAPIException(String messageKey, int code, String field) {
		super(messageKey != null ? messageKey : String.valueOf(code));
		this.code = code;
		this.messageKey = messageKey;
		this.field = field;
	}

	public int getCode() {
		return code;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public String getField() {
		return field;
	}
}
