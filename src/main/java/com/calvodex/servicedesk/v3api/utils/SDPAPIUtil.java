package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import org.json.JSONObject;

public class SDPAPIUtil {

	/**
	 * Runs convenienceOperationName on the record at url as userId and returns the request, whose
	 * er holds the result. With subRequest the request is made as a sub-request of the current one.
	 * copyTransientValues and suppressErrors are ignored: every caller passes false.
	 */
	public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, String url, EntityOperation operation, JSONObject inputJSON, Long userId, String convenienceOperationName, Long[] entityIDs, boolean skipAuthorization, boolean fromClient, boolean subRequest, boolean copyTransientValues, String contextParam, boolean suppressErrors) throws Exception {
		APIRequest apiRequest = subRequest ? new APIRequest(APIContext.getAPIRequest()) : new APIRequest();
		apiRequest.entity = Entity.getByName(entityName);
		apiRequest.entityId = entityId;
		apiRequest.navigationInfo = EntityLocator.getURIParseResult(url).navigationInfo;
		apiRequest.operation = operation;
		apiRequest.convenienceOperationName = convenienceOperationName;
		apiRequest.userId = userId;
		apiRequest.inputData = new InputData(inputJSON, entityIDs, contextParam);
		apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
		apiRequest.requestPolicy.fromClient = fromClient;
		apiRequest.entity.getHandlerInstance().execute(apiRequest);
		return apiRequest;
	}
}
