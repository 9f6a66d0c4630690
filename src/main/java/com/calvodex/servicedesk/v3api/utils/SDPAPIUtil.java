package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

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
		APIRequest current = APIContext.getAPIRequest();
		APIRequest apiRequest = subRequest ? new APIRequest(current) : new APIRequest();
		if (copyTransientValues) {
			apiRequest.copyTransientValues(current);
		}
		apiRequest.entity = Entity.getByName(entityName);
		apiRequest.entityId = entityId;
		apiRequest.navigationInfo = EntityLocator.getURIParseResult(url).navigationInfo;
		apiRequest.operation = operation;
		apiRequest.convenienceOperationName = convenienceOperationName;
		apiRequest.userId = userId;
		apiRequest.inputData = new InputData(inputJSON, entityIDs, contextParam);
		apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
		apiRequest.requestPolicy.fromClient = fromClient;
		try {
			apiRequest.entity.getHandlerInstance().execute(apiRequest);
		} catch (Exception e) {
			if (!suppressErrors) {
				throw e;
			}
			apiRequest.er = apiRequest.er != null ? apiRequest.er : new EntityOrRelationshipResponse(entityName);
			apiRequest.er.getMessages().add(APIServlet.errorMessage(e));
		}
		return apiRequest;
	}
}
