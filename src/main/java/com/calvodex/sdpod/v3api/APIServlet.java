/*
 * Maps HTTP methods to entity operations, fills an APIRequest from the parsed path and parameters,
 * and hands it to the entity's handler. Success and failure alike end the transaction, and the
 * result is written as JSON. errorMessage turns an exception into a status code and text, and
 * service uses that code to choose the HTTP status.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start of the REST API (/api/v3/*): parses the path into an API request, takes input_data
 * from the parameter or the body, runs it in one transaction (rolled back on failure), and writes the JSON result or failure.
 */
public class APIServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(APIServlet.class.getName());

	/**
	 * Only these four methods map to an operation, so any other method (for example PATCH) leaves
	 * the operation null for the handler.
	 */
	private static final Map<String, EntityOperation> OPERATIONS = Map.of("GET", EntityOperation.GET, "POST", EntityOperation.ADD,
			"PUT", EntityOperation.UPDATE, "DELETE", EntityOperation.DELETE);

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject result;
		// Becomes true only after execute returns, and DataAccess.end(done) uses it to choose
		// between commit and rollback.
		boolean done = false;
		try {
			DataAccess.begin();
			// String.valueOf turns a missing path info into the text "null" instead of passing
			// null.
			URIParseResult parsed = EntityLocator.getURIParseResult(String.valueOf(request.getPathInfo()));
			APIRequest apiRequest = new APIRequest();
			apiRequest.entity = parsed.entity;
			apiRequest.entityId = parsed.entityId;
			apiRequest.navigationInfo = parsed.navigationInfo;
			apiRequest.convenienceOperationName = parsed.convenienceOperationName;
			apiRequest.operation = OPERATIONS.get(request.getMethod());
			// The request is not consulted here; the user is whatever MDHThreadLocal holds for
			// this thread.
			apiRequest.userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			apiRequest.requestPolicy.fromClient = true;
			String input = request.getParameter("input_data");
			// The input_data parameter takes precedence over the body. The body is read line by
			// line and joined with newlines.
			input = input != null ? input : request.getReader().lines().collect(Collectors.joining("\n"));
			String ids = request.getParameter("ids");
			// Blank input gives null JSON. The ids parameter is split on commas and trimmed, so
			// "5, 7" gives [5, 7]. A non-number throws NumberFormatException, which errorMessage
			// reports as 4001 and which becomes HTTP 400.
			apiRequest.inputData = new InputData(input.isBlank() ? null : new JSONObject(input),
					ids != null ? Arrays.stream(ids.split(",")).map(String::trim).map(Long::valueOf).toArray(Long[]::new) : null, request.getParameter("for"));
			// The parsed entity's handler runs the request and returns the whole JSON response.
			result = parsed.entity.getHandlerInstance().execute(apiRequest);
			done = true;
		} catch (Exception e) {
			JSONObject message = errorMessage(e);
			int code = message.getInt("status_code");
			// Chooses the HTTP status from the message code: 4007 gives 404, 4201 gives 403, and
			// 4000 from a non-API exception gives 500. Any other code gives 400; for example, a
			// DataAccessException (4001) gives 400.
			response.setStatus(code == 4007 ? 404 : code == 4201 ? 403 : code == 4000 && !(e instanceof SDPAPIException) ? 500 : 400);
			// The outer status_code is 4000 for every failure, and the specific code appears only
			// inside messages.
			result = new JSONObject().put("response_status", new JSONObject().put("status_code", 4000).put("status", "failed")
					.put("messages", new JSONArray().put(message)));
		}
		try {
			// Runs after success and failure alike. If ending fails, an IOException is thrown and
			// no body is written.
			DataAccess.end(done);
		} catch (SQLException e) {
			throw new IOException(e);
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(result.toString());
	}

	/** The failure as a response message: status code, message and the field it concerns. */
	public static JSONObject errorMessage(Exception e) {
		JSONObject message = new JSONObject().put("type", "failed");
		if (e instanceof SDPAPIException) {
			SDPAPIException apiException = (SDPAPIException) e;
			// Without a message key, it falls back to sdp.api.error plus the code; for example,
			// code 4007 looks up sdp.api.error.4007.
			String key = apiException.getMessageKey() != null ? apiException.getMessageKey() : "sdp.api.error." + apiException.getCode();
			// Messages always come from the English bundle. When the key is absent, the
			// exception's own message is used.
			ResourceBundle bundle = ResourceBundle.getBundle("resources/ApplicationResources", Locale.ENGLISH);
			String text = bundle.containsKey(key) ? bundle.getString(key) : e.getMessage();
			return message.put("status_code", apiException.getCode()).put("message", text).put("field", apiException.getField());
		}
		if (e instanceof DataAccessException) {
			// ServiceDeskUtil maps the persistence code to a name and then to its text. A code
			// that is not listed keeps the exception's message.
			String name = ServiceDeskUtil.getInstance().getAdventNetErrorString(((DataAccessException) e).getErrorCode());
			return message.put("status_code", 4001).put("message", name != null ? ServiceDeskUtil.getInstance().getAdventNetErrorMsg(name) : e.getMessage());
		}
		if (e instanceof JSONException || e instanceof NumberFormatException) {
			// Malformed JSON input or a bad id both count as 4001, with the raw exception message.
			return message.put("status_code", 4001).put("message", e.getMessage());
		}
		// Only exceptions not handled above are logged with their stack trace. Their text is
		// String.valueOf(e), the class name followed by the message.
		LOGGER.log(Level.SEVERE, "API request failed", e);
		return message.put("status_code", 4000).put("message", String.valueOf(e));
	}
}
