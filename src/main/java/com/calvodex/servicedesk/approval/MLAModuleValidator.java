package com.calvodex.servicedesk.approval;

/**
 * Module-specific checks of multi-level approval, registered under "approval_validator".
 */
public interface MLAModuleValidator {

	boolean validateStageId(Long stageId) throws Exception;
}
