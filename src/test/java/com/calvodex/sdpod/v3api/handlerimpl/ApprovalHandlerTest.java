/*
 * Tests the approval-level and approval endpoints nested under changes and requests. They check
 * validation messages, status transitions, notifications, reminders, history, deletion rules and
 * permission refusals. The static helpers here are shared with AllModulesApprovalTest. call sets
 * the acting user on MDHThreadLocal, moves a "?for=" suffix into the for parameter, and sends
 * input as input_data after swapping single quotes for double. status holds the last HTTP status,
 * and query and sql run raw SQL on the DataAccess connection.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIServlet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ApprovalHandlerTest {

	/**
	 * Last HTTP status. It is static and shared, so it must be read right after the call it
	 * belongs to.
	 */
	static int status;

	@BeforeEach
	void setUp() throws Exception {
		DataAccess.reset();
		MDHThreadLocal.setHelpdeskId(1L);
	}

	static JSONObject call(long user, String method, String path, String input) throws Exception {
		// The user is set before the request and stays set afterwards, so every call runs as the
		// user passed in.
		MDHThreadLocal.setUserId(user);
		// For example, "/all_modules_approvals?for=entity_approvals" splits into the path and
		// "entity_approvals". A path without the marker stays a single element, and no for
		// parameter is added.
		String[] pathAndContext = path.split("\\?for=");
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/api/v3" + pathAndContext[0]);
		request.setPathInfo(pathAndContext[0]);
		if (pathAndContext.length > 1) {
			request.addParameter("for", pathAndContext[1]);
		}
		if (input != null) {
			// Every single quote becomes a double quote, so no value can carry a literal
			// apostrophe.
			request.addParameter("input_data", input.replace('\'', '"'));
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new APIServlet().service(request, response);
		status = response.getStatus();
		return new JSONObject(response.getContentAsString());
	}

	/**
	 * Returns the first message of response_status, and throws if the body has no such array.
	 */
	static String message(JSONObject result) {
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	/**
	 * Collects the first column of each row as a string. It suits only SELECT, since executeQuery
	 * is used.
	 */
	static List<String> query(String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection con = DataAccess.getConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	/**
	 * Runs a statement whose result is not needed, such as the INSERT and UPDATE calls that
	 * arrange data.
	 */
	static void sql(String sql) throws Exception {
		try (Connection con = DataAccess.getConnection()) {
			con.createStatement().execute(sql);
		}
	}

	@Test
	void changeLevelNeedsValidStageThenLevelsAndApprovalsAreListedAndRenamed() throws Exception {
		// A new level on change 1 needs a stage, and stage 99 is rejected with its own message.
		assertEquals("The stage of the approval level is missing.", message(call(2, "POST", "/changes/1/approval_levels", "{'approval_level':{'name':'L2'}}")));
		JSONObject wrong = call(2, "POST", "/changes/1/approval_levels", "{'approval_level':{'name':'L2','stage':{'id':99}}}");
		assertEquals("The stage of the approval level is not valid.", message(wrong));
		// With stage 3 the level is created with status To Be Sent and level_order 2, placed after
		// the existing level.
		JSONObject level = call(2, "POST", "/changes/1/approval_levels", "{'approval_level':{'name':'L2','stage':{'id':3}}}").getJSONObject("approval_level");
		assertEquals("To Be Sent", level.getJSONObject("status").getString("name"));
		assertEquals("2", level.getString("level_order"));
		// New ids start at 1000: the level just made is 1000, and the approval added to it is also
		// 1000.
		JSONObject approval = call(2, "POST", "/changes/1/approval_levels/1000/approvals", "{'approval':{'approver':{'id':'5'}}}").getJSONObject("approval");
		assertEquals("To Be Sent", approval.getJSONObject("status").getString("name"));
		// Listing with a stage search marks the first level current and the second not. A
		// single-level GET has no is_current field at all.
		JSONArray levels = call(2, "GET", "/changes/1/approval_levels", "{'list_info':{'search_criteria':{'field':'stage.id','condition':'is','value':3}}}").getJSONArray("approval_levels");
		assertEquals(List.of(true, false), List.of(levels.getJSONObject(0).getBoolean("is_current"), levels.getJSONObject(1).getBoolean("is_current")));
		assertFalse(call(2, "GET", "/changes/1/approval_levels/1", null).getJSONObject("approval_level").has("is_current"));
		// User 5, the approver set above, can read the approval.
		assertEquals("5", call(5, "GET", "/changes/1/approval_levels/1000/approvals/1000", null).getJSONObject("approval").getJSONObject("approver").getString("id"));
		// After level_order changes to 3, the last history entry's diff lists level_order, name
		// and id, in that order, with current values 3, L2 and 1000.
		call(2, "PUT", "/changes/1/approval_levels/1000", "{'approval_level':{'level_order':3}}");
		JSONArray history = call(2, "GET", "/changes/1/approval_levels/1000/history", null).getJSONArray("history");
		JSONArray diff = history.getJSONObject(history.length() - 1).getJSONArray("diff");
		List<String> fields = new ArrayList<String>();
		diff.forEach(change -> fields.add(((JSONObject) change).getString("field") + ":" + ((JSONObject) change).get("current_value")));
		assertEquals(List.of("level_order:3", "name:L2", "id:1000"), fields);
		// Exactly one ApprovalHistory row for changes, describing the approval added for approver
		// 5.
		assertEquals(List.of("Approval added for Alice Approver"), query("SELECT DESCRIPTION FROM ApprovalHistory WHERE MODULE = 'change'"));
	}

	@Test
	void approverDecidesAndTheNextLevelIsSent() throws Exception {
		// Request 3 gets level 1000 with approver 6. Sending it is refused while the earlier level
		// is undecided, yet its notification content can be read, and the subject ends with the
		// request title.
		call(2, "POST", "/requests/3/approval_levels", "{'approval_level':{'name':'L2'}}");
		call(2, "POST", "/requests/3/approval_levels/1000/approvals", "{'approval':{'approver':{'id':6}}}");
		JSONObject early = call(2, "PUT", "/requests/3/approval_levels/1000/approvals/send_notification", null);
		assertEquals("The earlier approval levels must be approved first.", message(early));
		assertTrue(call(2, "GET", "/requests/3/approval_levels/1000/approvals/get_notification_content", null)
				.getJSONObject("notification").getString("subject").endsWith("Replace the office chair"));
		// User 6 is not the approver of approval 3, so the call gets 403 with its message. User 5
		// then approves it, and it is stored as status 4, acted on by 5, with comment "ok".
		JSONObject other = call(6, "PUT", "/requests/3/approval_levels/2/approvals/3/approve", "{'approval':{'comments':'ok'}}");
		assertEquals(List.of(403, "Only the approver can act on this approval."), List.of(status, message(other)));
		call(5, "PUT", "/requests/3/approval_levels/2/approvals/3/approve", "{'approval':{'comments':'ok'}}");
		assertEquals(200, status);
		assertEquals(List.of("4,5,ok"), query("SELECT STATUSID||','||ACTIONTAKENBY||','||COMMENTS FROM ApprovalDetails WHERE APPROVALID = 3"));
		// Once approval 3 is approved, level 2 reads 4 and the next level 1000 reads 2, as does
		// its approval. User 6 gets a notification under module "approval", and a reminder row is
		// added for approval 1000.
		assertEquals(List.of("4", "2"), query("SELECT status_id FROM ApprovalLevel WHERE id IN (2, 1000) ORDER BY id"));
		assertEquals(List.of("2"), query("SELECT STATUSID FROM ApprovalDetails WHERE APPROVALID = 1000"));
		assertEquals(List.of("6:approval"), query("SELECT RECIPIENTID||':'||MODULE FROM Notification n JOIN NotificationEntity e ON e.NOTIFICATIONID = n.NOTIFICATIONID WHERE e.ENTITYID = 1000"));
		assertEquals(List.of("1000"), query("SELECT APPROVALID FROM ApprovalReminder"));
		// Rejecting approval 1000 sets its level to 5 and removes the reminder.
		call(6, "PUT", "/requests/3/approval_levels/1000/approvals/1000/reject", null);
		assertEquals(List.of("5"), query("SELECT status_id FROM ApprovalLevel WHERE id = 1000"));
		assertEquals(0, query("SELECT APPROVALID FROM ApprovalReminder").size());
	}

	@Test
	void resignedOrOtherApproverIsRefused() throws Exception {
		// Approval 900 is inserted for user 7 on level 1 with status 2. User 7 is refused both
		// through the approve action and through a status edit, and user 6 cannot edit approval 1;
		// neither status changes.
		sql("INSERT INTO ApprovalDetails (APPROVALID, approval_level_id, APPROVERID, STATUSID) VALUES (900, 1, 7, 2)");
		call(7, "PUT", "/changes/1/approval_levels/1/approvals/900/approve", null);
		assertEquals(403, status);
		call(7, "PUT", "/changes/1/approval_levels/1/approvals/900", "{'approval':{'status':{'id':4}}}");
		assertEquals(403, status);
		call(6, "PUT", "/changes/1/approval_levels/1/approvals/1", "{'approval':{'status':{'id':4},'comments':'x'}}");
		assertEquals(403, status);
		assertEquals(List.of("2", "2"), query("SELECT STATUSID FROM ApprovalDetails WHERE APPROVALID IN (1, 900)"));
	}

	@Test
	void wholeLevelIsDecidedResetAndSummed() throws Exception {
		// User 5 cannot approve the whole level, but user 2 can. The summary then reads Approved
		// while the level's two approvals still count as Pending.
		call(5, "PUT", "/changes/1/approval_levels/1/approve", null);
		assertEquals(403, status);
		call(2, "PUT", "/changes/1/approval_levels/1/approve", "{'approval_level':{'comments':'fine'}}");
		JSONObject summary = call(5, "GET", "/changes/1/approval_levels/approval_summary", null).getJSONObject("approval_summary");
		assertEquals(List.of("Approved", 2), List.of(summary.getString("status"), summary.getJSONObject("approvals").getInt("Pending")));
		// reset_levels for stage 3 sets level 1 and both its approvals back to 1, and the summary
		// returns to To Be Sent.
		call(2, "PUT", "/changes/1/approval_levels/reset_levels", "{'approval_level':{'stage':[{'id':3}]}}");
		assertEquals(List.of("1", "1", "1"), query("SELECT status_id FROM ApprovalLevel WHERE id = 1 UNION ALL SELECT STATUSID FROM ApprovalDetails WHERE approval_level_id = 1"));
		assertEquals("To Be Sent", call(2, "GET", "/changes/1/approval_levels/approval_summary", null).getJSONObject("approval_summary").getString("status"));
	}

	@Test
	void deleteKeepsWhatWasSentUnlessTheSettingAllowsIt() throws Exception {
		call(2, "POST", "/changes/1/approval_levels/1/approvals", "{'approval':{'approver':{'id':3}}}");
		// Deleting the unsent approval 1000 flags it ISDELETED rather than removing the row, and a
		// GET then answers 404.
		call(2, "DELETE", "/changes/1/approval_levels/1/approvals/1000", null);
		call(2, "GET", "/changes/1/approval_levels/1/approvals/1000", null);
		assertEquals(404, status);
		// Approval 1 stays unflagged while DeletePendingApprovals is off, and is flagged once the
		// setting is true.
		call(2, "DELETE", "/changes/1/approval_levels/1/approvals/1", null);
		assertEquals(List.of("1:FALSE", "1000:TRUE"), query("SELECT APPROVALID||':'||ISDELETED FROM ApprovalDetails WHERE APPROVALID IN (1, 1000) ORDER BY APPROVALID"));
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'DeletePendingApprovals'");
		call(2, "DELETE", "/changes/1/approval_levels/1/approvals/1", null);
		assertEquals(List.of("TRUE"), query("SELECT ISDELETED FROM ApprovalDetails WHERE APPROVALID = 1"));
		// An approval decided with status 4 is refused with 403 even with the setting on.
		sql("UPDATE ApprovalDetails SET STATUSID = 4 WHERE APPROVALID = 2");
		call(2, "DELETE", "/changes/1/approval_levels/1/approvals/2", null);
		assertEquals(403, status);
		// Of the two levels on request 3, only the new level 1000 is removed; level 2 remains.
		call(2, "POST", "/requests/3/approval_levels", "{'approval_level':{'name':'L2'}}");
		call(2, "DELETE", "/requests/3/approval_levels/1000", null);
		call(2, "DELETE", "/requests/3/approval_levels/2", null);
		assertEquals(List.of("2"), query("SELECT id FROM ApprovalLevel WHERE id IN (2, 1000)"));
	}

	@Test
	void clientCannotSetActionSentKeyOrOboFields() throws Exception {
		// Each of action_taken_by, sent_on, key and obo_approver in an add is refused with 403, as
		// is action_taken_on in a level edit. The count stays at 2, so none of the four adds wrote
		// a row.
		for (String field : List.of("'action_taken_by':{'id':2}", "'sent_on':1", "'key':'k'", "'obo_approver':{'id':2}")) {
			call(2, "POST", "/changes/1/approval_levels/1/approvals", "{'approval':{'approver':{'id':3}," + field + "}}");
			assertEquals(403, status);
		}
		call(2, "PUT", "/changes/1/approval_levels/1", "{'approval_level':{'action_taken_on':1}}");
		assertEquals(403, status);
		assertEquals(List.of("2"), query("SELECT COUNT(*) FROM ApprovalDetails WHERE approval_level_id = 1"));
	}

	@Test
	void metainfoCountAndAllowedApprovers() throws Exception {
		// Level metainfo lists stage but not the parent change, and user 5 counts two approvals on
		// level 1.
		JSONObject fields = call(2, "GET", "/changes/1/approval_levels/_metainfo", null).getJSONObject("metainfo").getJSONObject("fields");
		assertTrue(fields.has("stage") && !fields.has("change"));
		assertEquals(2, call(5, "GET", "/changes/1/approval_levels/1/approvals/_total_count", null).getJSONObject("list_info").getInt("total_count"));
		// The approvers offered are users 1, 2, 3, 4 and 8, in that order.
		JSONArray users = call(2, "GET", "/changes/1/approval_levels/1/approvals/_allowed_values", "{'field':'approver'}").getJSONArray("orgusers");
		List<String> ids = new ArrayList<String>();
		users.forEach(user -> ids.add(((JSONObject) user).getString("id")));
		assertEquals(List.of("1", "2", "3", "4", "8"), ids);
	}
}
