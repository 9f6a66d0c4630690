package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

public class APIFrameworkUtil {

	public static EntityBeanObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		return entity.getHandlerInstance().getPartialData(id);
	}

	/** The field of entity named by the first step of an x-path such as "change"; null when none. */
	public static Field getFieldForXPath(Entity entity, String xPath) {
		return EntityFields.getFieldByName(entity, xPath.split("\\.")[0]);
	}
}
