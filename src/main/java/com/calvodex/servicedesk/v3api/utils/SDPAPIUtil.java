package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

import org.json.JSONObject;

/**
 * Runs API operations from code.
 */
public class SDPAPIUtil {

	/**
	 * Runs convenienceOperationName on the record at url as userId and returns the request, whose
	 * er holds the result. entityIDs and contextParam fill the request's InputData;
	 * skipAuthorization and fromClient its RequestPolicy. With subRequest the request is made as
	 * a sub-request of the current one; with copyTransientValues it starts with the current
	 * request's transient values; with suppressErrors a failure is put into the response's
	 * messages instead of being thrown.
	 */
	public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, String url, EntityOperation operation, JSONObject inputJSON, Long userId, String convenienceOperationName, Long[] entityIDs, boolean skipAuthorization, boolean fromClient, boolean subRequest, boolean copyTransientValues, String contextParam, boolean suppressErrors) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}
}
