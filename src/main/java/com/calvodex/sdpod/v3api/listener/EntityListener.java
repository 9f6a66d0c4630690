package com.calvodex.sdpod.v3api.listener;

public interface EntityListener {

	void beforeDBEvent(EntityEvent event) throws Exception;

	void afterDBEvent(EntityEvent event) throws Exception;

	/** Called once before the records of a bulk request are written; nothing by default. */
	default void bulkInitiationEvent(EntityEvent event) throws Exception {
	}
}
