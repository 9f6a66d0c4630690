package com.calvodex.sdpod.v3api;

/**
 * How a request is to be treated: whether its authorization is skipped and whether it came from
 * a client rather than from code.
 */
public class RequestPolicy {

	public boolean skipAuthorization;

	public boolean fromClient;
}
