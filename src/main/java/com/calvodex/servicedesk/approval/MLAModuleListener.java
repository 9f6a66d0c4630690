/*
 * Module hook that gives a record's approval summary and narrows the approval history list query.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;

public interface MLAModuleListener {

	APIResult getApprovalSummary(Long moduleId, String module, APIRequest apiRequest) throws Exception;

	SelectQuery modifyApprovalHistoryListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception;
}
