/*
 * Workflow helpers bound to one entity name. getInstance hands out an instance only when the
 * entity has a "WorkFlow" GlobalConfig value. The instance adds parent-entity metadata and asks
 * the entity's handler for the record link. The per-request transient object is created lazily and
 * stored on the request, so every later lookup in that request gets the same one.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Optional;

import org.json.JSONObject;

public class WorkFlowRuleUtil {

	private final String entityName;

	private WorkFlowRuleUtil(String entityName) {
		this.entityName = entityName;
	}

	public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
		WorkFlowTransientObject workFlowObject = (WorkFlowTransientObject) apiRequest.getTransientValue("workflow_transient_object");
		if (workFlowObject == null) {
			workFlowObject = new WorkFlowTransientObject();
			apiRequest.setTransientValue("workflow_transient_object", workFlowObject);
		}
		return workFlowObject;
	}

	/**
	 * Any non-null setting counts, not only CUSTOM_TRIGGER. A DataAccessException becomes an
	 * unchecked IllegalStateException.
	 */
	public static Optional<WorkFlowRuleUtil> getInstance(String entityName) {
		try {
			return GlobalConfigUtil.getInstance().getGlobalConfigValue(entityName, "WorkFlow") != null ? Optional.of(new WorkFlowRuleUtil(entityName)) : Optional.empty();
		} catch (DataAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds the parent entity's name and fields, which workflow criteria may name, to metaInfo. */
	public void getMetaInfoForParentEntity(APIRequest apiRequest, Entity entity, JSONObject metaInfo) throws Exception {
		// getEntityDefaultConf returns a present Optional, so get() does not throw. The parent is
		// null when the entity has no parent field, and then nothing is added.
		String parent = WorkFlowConfig.getEntityDefaultConf(entity.getName()).get().getParentEntity();
		if (parent != null) {
			metaInfo.put("parent_entity", new JSONObject().put("name", parent).put("fields", Entity.getByName(parent).definition.getJSONObject("fields")));
		}
	}

	/** The record's own link (fieldName null) as its workflow instance handler gives it; null keeps the default link. */
	public String getLinkToReplace(String fieldName, EntityBeanObject entityObj) {
		try {
			DefaultEntityHandler handler = Entity.getByName(entityName).getHandlerInstance();
			// Only the record's own link is replaced, and only when the handler implements
			// WorkFlowInstanceHandler. Its path, asked for with a null operation type, gets the
			// "/api/v3" prefix. Any exception is rethrown as IllegalStateException.
			return fieldName == null && handler instanceof WorkFlowInstanceHandler ? "/api/v3" + ((WorkFlowInstanceHandler) handler).getAPIURLPath(null, entityObj) : null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
