package com.calvodex.sdpod.v3api.workflow.config;

import java.util.Optional;

/**
 * The workflow configuration of an entity.
 */
public class WorkFlowConfig {

	public enum WorkFlowType {
		CUSTOM_TRIGGER
	}

	private final String parentEntity;

	public WorkFlowConfig(String parentEntity) {
		this.parentEntity = parentEntity;
	}

	public static boolean isWorkFlowConfigured(String entityName, WorkFlowType workFlowType) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	public static Optional<WorkFlowConfig> getEntityDefaultConf(String entityName) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** The name of the entity whose records own this entity's records, or null. */
	public String getParentEntity() {
		return parentEntity;
	}
}
