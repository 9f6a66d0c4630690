package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;

import java.util.Optional;

import org.json.JSONObject;

/**
 * Workflow rules of one entity.
 */
public class WorkFlowRuleUtil {

	public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** The rules of entityName, empty when the entity has no workflow. */
	public static Optional<WorkFlowRuleUtil> getInstance(String entityName) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** Adds the parent entity's workflow metadata to metaInfo. */
	public void getMetaInfoForParentEntity(APIRequest apiRequest, Entity entity, JSONObject metaInfo) throws Exception {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/** The link that replaces fieldName in a workflow message, or null to keep the default link. */
	public String getLinkToReplace(String fieldName, EntityBeanObject entityObj) {
		throw new UnsupportedOperationException("not yet implemented");
	}
}
