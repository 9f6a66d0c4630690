package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import java.sql.Savepoint;

import org.json.JSONObject;

public class SDPAPIUtil {

	/**
	 * Runs convenienceOperationName on the record at url as userId and returns the request, whose
	 * er holds the result. With subRequest the request is made as a sub-request of the current one.
	 * copyTransientValues and suppressErrors are ignored: every caller passes false. A failure is
	 * the request's outcome: its writes are undone and er holds the failure as data and message.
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
		Savepoint savepoint = DataAccess.setSavepoint();
		try {
			apiRequest.entity.getHandlerInstance().execute(apiRequest);
		} catch (Exception e) {
			DataAccess.rollback(savepoint);
			JSONObject failure = APIServlet.errorMessage(e);
			apiRequest.er = new EntityOrRelationshipResponse(apiRequest.entity.getResponseName());
			apiRequest.er.setData(failure);
			apiRequest.er.getMessages().add(failure);
		}
		return apiRequest;
	}
}
