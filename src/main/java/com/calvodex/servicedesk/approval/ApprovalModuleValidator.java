/*
 * Accepts a stage id only when a ChangeStage row with that STAGEID exists. Every registered module
 * gets this validator.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

public class ApprovalModuleValidator implements MLAModuleValidator {

	public boolean validateStageId(Long stageId) throws Exception {
		return DataAccess.get("ChangeStage", new Criteria(Column.getColumn("ChangeStage", "STAGEID"), stageId, QueryConstants.EQUAL)).containsTable("ChangeStage");
	}
}
