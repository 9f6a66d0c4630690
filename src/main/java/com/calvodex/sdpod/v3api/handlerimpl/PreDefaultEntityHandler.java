package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * Operations every entity handler serves before any entity-specific work.
 */
public class PreDefaultEntityHandler {

	public enum DefaultOperations {
		ALLOWED_VALUES("allowed_values");

		private final String operationName;

		DefaultOperations(String operationName) {
			this.operationName = operationName;
		}

		/** The operation named by a convenience operation name, or null for any other name. */
		public static DefaultOperations getOperation(String operationName) {
			for (DefaultOperations operation : values()) {
				if (operation.operationName.equals(operationName)) {
					return operation;
				}
			}
			return null;
		}
	}
}
