/*
 * Lets an entity handler give its base entity name and a record's API path for an operation.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public interface WorkFlowInstanceHandler {

	enum ENTITY_OPERATION_TYPE {
		METAINFO
	}

	String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean);

	String getBaseEntityName();
}
