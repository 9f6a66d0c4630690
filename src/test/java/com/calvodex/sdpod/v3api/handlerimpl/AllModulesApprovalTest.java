/*
 * Covers the all_modules_approvals endpoint, which gathers approvals across the change, request,
 * release and purchase modules. It uses the call, query and sql helpers of ApprovalHandlerTest,
 * which set the acting user per call. Tests check listing with portal fields, named filters,
 * module switches in GlobalConfig, per-entity listing, counts, bulk approve and reject, and that
 * the mssql path returns the same page as the default one. Each test resets the data and sets
 * helpdesk 1.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.ApprovalHandlerTest.call;
import static com.calvodex.sdpod.v3api.handlerimpl.ApprovalHandlerTest.query;
import static com.calvodex.sdpod.v3api.handlerimpl.ApprovalHandlerTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AllModulesApprovalTest {

	@BeforeEach
	void setUp() throws Exception {
		DataAccess.reset();
		MDHThreadLocal.setHelpdeskId(1L);
	}

	/**
	 * Lists what the user sees, optionally under a named filter. Each item becomes its id followed
	 * by ":" and the value of each requested key; opt yields null for a missing key, which appends
	 * "null". For example, the keys associated_entity, portal_id and portal_name give
	 * "1:change:1:IT Support".
	 */
	static List<String> list(long user, String filter, String... keys) throws Exception {
		// call turns single quotes into double quotes, so a filter name must not contain a quote.
		String listInfo = filter != null ? "{'list_info':{'filter_by':{'name':'" + filter + "'}}}" : null;
		JSONArray items = call(user, "GET", "/all_modules_approvals", listInfo).getJSONArray("all_modules_approvals");
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			StringBuilder value = new StringBuilder(items.getJSONObject(i).getString("id"));
			for (String key : keys) {
				value.append(':').append(items.getJSONObject(i).opt(key));
			}
			values.add(value.toString());
		}
		return values;
	}

	@Test
	void callersSentApprovalsOfEveryModuleWithPortalAndTitle() throws Exception {
		// User 5 sees approvals 1, 3 and 5 from three modules. Approval 3 is in portal 2 and the
		// others are in portal 1.
		assertEquals(List.of("1:change:1:IT Support", "3:request:2:Facilities", "5:release:1:IT Support"), list(5, null, "associated_entity", "portal_id", "portal_name"));
		// fields_required brings in the title and description checked on the second and third
		// items.
		JSONArray items = call(5, "GET", "/all_modules_approvals", "{'list_info':{'fields_required':['approval.notification_details','approval_level','associated_entity']}}")
				.getJSONArray("all_modules_approvals");
		assertEquals("Replace the office chair", items.getJSONObject(1).getString("title"));
		assertEquals("Roll out the quarterly updates to all offices", items.getJSONObject(2).getString("description"));
	}

	@Test
	void filtersKeepTheirModulesAndSwitchedOffModulesGiveNothing() throws Exception {
		// User 6 has approvals 2 and 6 under all_my_approvals.
		assertEquals(List.of("2", "6"), list(6, "all_my_approvals"));
		// Setting level 1 to status 4 drops approval 2 from the pending filter, so "pending" also
		// depends on the level's status. Setting it back to 2 restores it.
		sql("UPDATE ApprovalLevel SET status_id = 4 WHERE id = 1");
		assertEquals(List.of("6"), list(6, "my_pending_approvals"));
		sql("UPDATE ApprovalLevel SET status_id = 2 WHERE id = 1");
		assertEquals(List.of("2:Upgrade the mail server", "6:Buy five monitors"), list(6, "my_pending_approvals", "title"));
		// Module filters keep only their own module: 6 is purchase and 2 is change.
		assertEquals(List.of("6"), list(6, "purchase_pending_approvals"));
		assertEquals(List.of("2"), list(6, "change_pending_approvals"));
		// With ChangeModule off, change approval 2 leaves the pending list. An unknown filter name
		// yields an empty list.
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'ChangeModule'");
		assertEquals(List.of("6"), list(6, "my_pending_approvals"));
		assertEquals(List.of(), list(8, "foo_pending_approvals"));
		// With Purchase off, the purchase filter returns nothing.
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'Purchase'");
		assertEquals(List.of(), list(6, "purchase_pending_approvals"));
	}

	@Test
	void approvalsOfOneRecordNeedTheEntity() throws Exception {
		// call moves "?for=entity_approvals" into the for parameter. Naming change 1 gives two
		// approvals, and omitting the entity is refused with 400.
		JSONArray items = call(2, "GET", "/all_modules_approvals?for=entity_approvals", "{'entity':{'change':{'id':1}}}").getJSONArray("all_modules_approvals");
		assertEquals(2, items.length());
		call(2, "GET", "/all_modules_approvals?for=entity_approvals", null);
		assertEquals(400, ApprovalHandlerTest.status);
	}

	@Test
	void totalCountFillsThePendingCountCache() throws Exception {
		assertEquals(2, call(6, "GET", "/all_modules_approvals/_total_count", "{'list_info':{'filter_by':{'name':'my_pending_approvals'}}}").getJSONObject("list_info").getInt("total_count"));
		// Approval 2 is decided directly in the table after the count call. my_pending_approvals
		// still reads 2, the figure from before the change, while change_pending_approvals, not
		// counted before, reads 0.
		sql("UPDATE ApprovalDetails SET STATUSID = 4 WHERE APPROVALID = 2");
		JSONObject counts = call(6, "GET", "/all_modules_approvals/module_approval_count", "{'include':['my_pending_approvals','change_pending_approvals','all_my_approvals']}")
				.getJSONObject("module_approval_count");
		assertEquals(List.of(2, 0, 2), List.of(counts.getInt("my_pending_approvals"), counts.getInt("change_pending_approvals"), counts.getInt("all_my_approvals")));
	}

	@Test
	void bulkApproveActsOnEachApprovalInItsPortal() throws Exception {
		// An entry whose parent module is "foo" makes the whole reject call fail with 500, and
		// approval 3 is not rejected.
		call(5, "PUT", "/all_modules_approvals/reject", "{'module':'purchase','comments':'no','approval':["
				+ "{'id':3,'module_id':3,'approval_level_id':2,'portal_id':2,'parent_module':'request'},"
				+ "{'id':9,'module_id':1,'approval_level_id':1,'portal_id':1,'parent_module':'foo'}]}");
		assertEquals(500, ApprovalHandlerTest.status);
		// Bulk approval as user 5, whose own list held 1, 3 and 5. The entry for approval 2 comes
		// back with status code 4201 and stays at status 2. Approvals 3 and 1 are set to 4 with
		// comment "agreed", even though 3 lies in portal 2.
		JSONObject result = call(5, "PUT", "/all_modules_approvals/approve", "{'module':'purchase','comments':'agreed','approval':["
				+ "{'id':2,'module_id':1,'approval_level_id':1,'portal_id':1,'parent_module':'change'},"
				+ "{'id':3,'module_id':3,'approval_level_id':2,'portal_id':2,'parent_module':'request'},"
				+ "{'id':1,'module_id':1,'approval_level_id':1,'portal_id':1,'parent_module':'change'}]}");
		JSONArray items = result.getJSONArray("all_modules_approval");
		assertEquals(List.of(4201, "3", "1"), List.of(items.getJSONObject(0).getInt("status_code"), items.getJSONObject(1).getString("id"), items.getJSONObject(2).getString("id")));
		// COALESCE turns a null comment into an empty suffix, so the undecided approval 2 reads
		// "2:2".
		assertEquals(List.of("1:4:agreed", "2:2", "3:4:agreed"), query("SELECT APPROVALID||':'||STATUSID||COALESCE(':'||COMMENTS, '') FROM ApprovalDetails WHERE APPROVALID IN (1, 2, 3) ORDER BY 1"));
	}

	@Test
	void mssqlFetchesThePageOfIdsFirstWithTheSameItemsAndCount() throws Exception {
		// The default result is captured first, then DBServer is switched to mssql. The same ids
		// and portal names must come back, user 2 gets an empty list, and start_index 2 with
		// row_count 1 gives approval 6 with a total count of 2.
		List<String> postgres = list(6, "all_my_approvals", "portal_name");
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'mssql' WHERE PARAMETER = 'DBServer'");
		assertEquals(postgres, list(6, "all_my_approvals", "portal_name"));
		assertEquals(List.of(), list(2, null));
		JSONObject page = call(6, "GET", "/all_modules_approvals", "{'list_info':{'filter_by':{'name':'all_my_approvals'},'start_index':2,'row_count':1,'get_total_count':true}}");
		assertEquals(List.of("6", 2), List.of(page.getJSONArray("all_modules_approvals").getJSONObject(0).getString("id"), page.getJSONObject("list_info").getInt("total_count")));
	}
}
