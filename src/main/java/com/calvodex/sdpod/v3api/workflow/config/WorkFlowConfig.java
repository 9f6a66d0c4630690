package com.calvodex.sdpod.v3api.workflow.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Optional;

/**
 * The workflow configuration of an entity. The workflow type configured for an entity is the
 * GlobalConfig setting named after the entity in category "WorkFlow".
 */
public class WorkFlowConfig {

	public enum WorkFlowType {
		CUSTOM_TRIGGER
	}

	private final String parentEntity;

	public WorkFlowConfig(String parentEntity) {
		this.parentEntity = parentEntity;
	}

	public static boolean isWorkFlowConfigured(String entityName, WorkFlowType workFlowType) throws DataAccessException {
		return workFlowType.name().equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(entityName, "WorkFlow"));
	}

	public static Optional<WorkFlowConfig> getEntityDefaultConf(String entityName) {
		Field parentField = Entity.getByName(entityName).getParentField();
		return Optional.of(new WorkFlowConfig(parentField != null ? parentField.getRefEntityName() : null));
	}

	public String getParentEntity() {
		return parentEntity;
	}
}
