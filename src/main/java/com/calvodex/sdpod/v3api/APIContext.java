/*
 * Holds the API request the current thread is serving, so code away from the servlet can read that
 * request and its user id.
 */
package com.calvodex.sdpod.v3api;

public class APIContext {

	private static final ThreadLocal<APIRequest> CURRENT_REQUEST = new ThreadLocal<APIRequest>();

	public static APIRequest getAPIRequest() {
		return CURRENT_REQUEST.get();
	}

	public static void setAPIRequest(APIRequest apiRequest) {
		CURRENT_REQUEST.set(apiRequest);
	}

	public static Long getLoggedInUserId() {
		// Throws NullPointerException when no request is set on the thread.
		return getAPIRequest().userId;
	}
}
