package com.calvodex.sdpod.v3api.handlerimpl;

public class PreDefaultEntityHandler {

	public enum DefaultOperations {
		ALLOWED_VALUES;

		/** The operation named by a convenience operation name, or null for any other name. */
		public static DefaultOperations getOperation(String operationName) {
			return "allowed_values".equals(operationName) ? ALLOWED_VALUES : null;
		}
	}
}
