package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * A handler whose records workflows act on: it gives the API path of a record and the entity
 * the workflow is configured for.
 */
public interface WorkFlowInstanceHandler {

	enum ENTITY_OPERATION_TYPE {
		METAINFO
	}

	String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean);

	String getBaseEntityName();
}
