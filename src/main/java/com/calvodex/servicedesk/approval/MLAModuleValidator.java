/*
 * Module hook that checks whether a stage id may be used.
 */
package com.calvodex.servicedesk.approval;

public interface MLAModuleValidator {

	boolean validateStageId(Long stageId) throws Exception;
}
