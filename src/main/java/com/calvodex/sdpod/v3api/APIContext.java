package com.calvodex.sdpod.v3api;

/**
 * The API request being served on the current thread.
 */
public class APIContext {

	private static final ThreadLocal<APIRequest> CURRENT_REQUEST = new ThreadLocal<APIRequest>();

	public static APIRequest getAPIRequest() {
		return CURRENT_REQUEST.get();
	}

	/** Makes the request current on this thread; null clears it. */
	public static void setAPIRequest(APIRequest apiRequest) {
		if (apiRequest == null) {
			CURRENT_REQUEST.remove();
		} else {
			CURRENT_REQUEST.set(apiRequest);
		}
	}

	public static Long getLoggedInUserId() {
		return getAPIRequest().userId;
	}
}
