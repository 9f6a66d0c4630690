/*
 * Tests the side effects of adding, changing and deleting assets through the v3 API. It covers
 * owner and state history, notifications, loans, depreciation and cost, associations, bookings,
 * cleanup of workstation data, and site restrictions. It uses APIFrameworkTest's call, query and
 * status, so status is that class's shared field and belongs to the latest call. query also runs
 * the INSERT and UPDATE statements that arrange data. Each test resets the data and runs as user 2
 * in helpdesk 1.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.sdpod.v3api.APIFrameworkTest.call;
import static com.calvodex.sdpod.v3api.APIFrameworkTest.query;
import static com.calvodex.sdpod.v3api.APIFrameworkTest.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssetEntityListenerTest {

	/**
	 * Selects the user of a resource's open owner-history row; the resource id is appended.
	 */
	private static final String OPEN_OWNER = "SELECT USERID FROM ResourceOwnerHistory WHERE ENDTIME IS NULL AND RESOURCEID = ";

	@BeforeEach
	void setUp() throws Exception {
		DataAccess.reset();
		MDHThreadLocal.setUserId(2L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	/**
	 * Adds asset NEW-1 in state 2 at site 10 and returns the new id as a string. fields is spliced
	 * in after the site, so it must be complete key-value pairs without a leading comma.
	 */
	private String add(String fields) throws Exception {
		return call("POST", "/assets", "{\"asset\": {\"name\": \"NEW-1\", \"state\": {\"id\": 2}, \"site\": {\"id\": 10}, " + fields + "}}")
				.getJSONObject("asset").getString("id");
	}

	/** Rows of the workstation 500 in the tables a workstation delete cleans up. */
	private static void addWorkstationData() throws Exception {
		query("INSERT INTO RecentItems (USERID, MODULE, ITEMID, ACCESSEDTIME) VALUES (2, 'Asset', 500, 0)");
		query("INSERT INTO InstalledSoftware (WORKSTATIONID, SOFTWARENAME) VALUES (500, 'Office')");
		query("INSERT INTO CALUsageInfo (WORKSTATIONID, SOFTWARENAME) VALUES (500, 'Office')");
		query("INSERT INTO AuditHistory (WORKSTATIONID, AUDITTIME) VALUES (500, 0)");
		// Resource 501 also gets a work-order link, so tests can tell whether cleanup touched only
		// 500.
		query("INSERT INTO WorkOrderToAsset (WORKORDERID, RESOURCEID) VALUES (1, 500), (1, 501)");
	}

	/**
	 * Checks that every row addWorkstationData made for 500 is gone, and that resource 502 ends up
	 * in state 1.
	 */
	private static void assertWorkstationDataGone() throws Exception {
		for (String table : new String[] { "InstalledSoftware", "CALUsageInfo", "AuditHistory" }) {
			// The table name is the assertion message, so a failure names the table.
			assertTrue(query("SELECT * FROM " + table + " WHERE WORKSTATIONID = 500").isEmpty(), table);
		}
		assertTrue(query("SELECT * FROM RecentItems WHERE ITEMID = 500").isEmpty());
		assertTrue(query("SELECT * FROM WorkOrderToAsset WHERE RESOURCEID = 500").isEmpty());
		assertEquals(List.of("1"), query("SELECT RESOURCESTATEID FROM Resources WHERE RESOURCEID = 502"));
	}

	@Test
	void addWithOwnerStoresOwnerHistoryAndNotifiesTheOwner() throws Exception {
		// Owner 8 is recorded in the open owner-history row, which points at a notification sent
		// to user 8.
		String id = add("\"product\": {\"id\": 102}, \"user\": {\"id\": 8}");
		assertEquals(List.of("8"), query("SELECT n.RECIPIENTID FROM ResourceOwnerHistory h JOIN Notification n"
				+ " ON n.NOTIFICATIONID = h.ASSIGNNOTIFICATIONID WHERE h.ENDTIME IS NULL AND h.RESOURCEID = " + id));
		// In this bulk add only BULK-A has a user, so the only other notification goes to user 5.
		// RIGHT(DESCRIPTION, 6) shows that its description ends with the asset name.
		call("POST", "/assets", "{\"assets\": [{\"name\": \"BULK-A\", \"product\": {\"id\": 102}, \"state\": {\"id\": 2}, \"user\": {\"id\": 5}},"
				+ " {\"name\": \"BULK-B\", \"product\": {\"id\": 102}, \"state\": {\"id\": 2}}]}");
		assertEquals(List.of("5 BULK-A"), query("SELECT RECIPIENTID || ' ' || RIGHT(DESCRIPTION, 6) FROM Notification WHERE RECIPIENTID <> 8"));
	}

	@Test
	void loanIsAddedChangedAndReturned() throws Exception {
		// Loan times are epoch milliseconds. The add opens a loan for user 5 with the asset not
		// returned, links the open state history to the loan and marks the owner row leased. User
		// 5 gets no notification.
		String id = add("\"product\": {\"id\": 102}, \"user\": {\"id\": 5}, \"is_loanable\": true,"
				+ " \"loan_start\": {\"value\": 1704067200000}, \"loan_end\": {\"value\": 1924992000000}");
		String loan = query("SELECT LOANID FROM AssetLoan WHERE STATUS = 'Open' AND USERID = 5").get(0);
		assertEquals(List.of(id), query("SELECT RESOURCEID FROM AssetLoanResources WHERE ISRETURNED = FALSE AND LOANID = " + loan));
		assertEquals(List.of(loan), query("SELECT LOANID FROM ResourceStateHistory WHERE ENDTIME IS NULL AND RESOURCEID = " + id));
		assertEquals(List.of("TRUE"), query("SELECT ISLEASED FROM ResourceOwnerHistory WHERE ENDTIME IS NULL AND USERID = 5 AND RESOURCEID = " + id));
		assertTrue(query("SELECT * FROM Notification WHERE RECIPIENTID = 5").isEmpty());

		// Changing loan_end moves the loan's end time.
		call("PUT", "/assets/" + id, "{\"asset\": {\"loan_end\": {\"value\": 1900000000000}}}");
		assertEquals(List.of("1900000000000"), query("SELECT ENDTIME FROM AssetLoan WHERE LOANID = " + loan));
		// Moving the asset from the user to department 30 moves the loan to that department.
		call("PUT", "/assets/" + id, "{\"asset\": {\"user\": null, \"department\": {\"id\": 30}}}");
		assertEquals(List.of("30"), query("SELECT DEPTID FROM AssetLoan WHERE USERID IS NULL AND LOANID = " + loan));
		// Clearing both loan dates returns the asset and closes the loan.
		call("PUT", "/assets/" + id, "{\"asset\": {\"loan_start\": null, \"loan_end\": null}}");
		assertEquals(List.of("TRUE"), query("SELECT ISRETURNED FROM AssetLoanResources WHERE LOANID = " + loan));
		assertEquals(List.of("Closed"), query("SELECT STATUS FROM AssetLoan WHERE LOANID = " + loan));
	}

	@Test
	void addWithDepreciatingProductCalculatesDepreciationAndCosts() throws Exception {
		// Product 100 in state 2 is refused with a licence message, and no row is written.
		assertTrue(call("POST", "/assets", "{\"asset\": {\"name\": \"WS-2\", \"product\": {\"id\": 100}, \"state\": {\"id\": 2}}}").toString().contains("licence"));
		assertTrue(query("SELECT * FROM Resources WHERE RESOURCENAME = 'WS-2'").isEmpty());
		// The same product in state 5 with cost 1000.0 is stored with depreciation configured and
		// calculated, depreciation rows, and a ResourceCost of 1000.0.
		String id = call("POST", "/assets", "{\"asset\": {\"name\": \"WS-2\", \"product\": {\"id\": 100}, \"state\": {\"id\": 5}, \"purchase_cost\": 1000.0}}")
				.getJSONObject("asset").getString("id");
		assertEquals(List.of("TRUE TRUE"), query("SELECT ISDEPRECIATIONCONFIGURED || ' ' || ISDEPRECIATIONCALCULATED FROM Resources WHERE RESOURCEID = " + id));
		assertFalse(query("SELECT * FROM ResourceDepreciationValue WHERE RESOURCEID = " + id).isEmpty());
		assertEquals(List.of("1000.0"), query("SELECT COST FROM ResourceCost WHERE RESOURCEID = " + id));
	}

	@Test
	void stateChangeIsRecordedAndRefusedWhenItNeedsALicence() throws Exception {
		// Moving 500 from state 2 to 4 opens the state history "4 2", and owner 8's open owner row
		// points at that same state-history row.
		call("PUT", "/assets/500", "{\"asset\": {\"state\": {\"id\": 4}}}");
		assertEquals(200, status);
		assertEquals(List.of("4 2"), query("SELECT RESOURCESTATEID || ' ' || PREVRESOURCESTATEID FROM ResourceStateHistory WHERE ENDTIME IS NULL AND RESOURCEID = 500"));
		assertEquals(query("SELECT STATEHISTORYID FROM ResourceStateHistory WHERE ENDTIME IS NULL AND RESOURCEID = 500"),
				query("SELECT STATEHISTORYID FROM ResourceOwnerHistory WHERE ENDTIME IS NULL AND USERID = 8 AND RESOURCEID = 500"));
		call("PUT", "/assets/500", "{\"asset\": {\"state\": {\"id\": 5}}}");
		assertEquals(200, status);

		// From state 5, going back to 2 is refused with 400 and a licence message, and the stored
		// state stays 5.
		JSONObject refused = call("PUT", "/assets/500", "{\"asset\": {\"state\": {\"id\": 2}}}");
		assertEquals(400, status);
		assertTrue(refused.toString().contains("licence"));
		assertEquals(List.of("5"), query("SELECT RESOURCESTATEID FROM Resources WHERE RESOURCEID = 500"));
		// Asset 501 moves from state 1 to 3 with its own history row.
		call("PUT", "/assets/501", "{\"asset\": {\"state\": {\"id\": 3}}}");
		assertEquals(200, status);
		assertEquals(List.of("3 1"), query("SELECT RESOURCESTATEID || ' ' || PREVRESOURCESTATEID FROM ResourceStateHistory WHERE ENDTIME IS NULL AND RESOURCEID = 501"));
	}

	@Test
	void ownerChangeAndClearCloseAndOpenOwnerHistory() throws Exception {
		// Changing 500's user from 8 to 5 writes one diff "user 8 5", opens an owner row for 5 and
		// notifies user 5.
		call("PUT", "/assets/500", "{\"asset\": {\"user\": {\"id\": 5}}}");
		assertEquals(List.of("user 8 5"), query("SELECT FIELDNAME || ' ' || PREVVALUE || ' ' || CURRENTVALUE FROM EntityHistoryDiff"));
		assertEquals(List.of("5"), query(OPEN_OWNER + 500));
		assertEquals(List.of("5"), query("SELECT RECIPIENTID FROM Notification"));
		// Clearing user and department closes the owner history and removes the ResourceOwner row.
		call("PUT", "/assets/500", "{\"asset\": {\"user\": null, \"department\": null}}");
		assertEquals(200, status);
		assertTrue(query(OPEN_OWNER + 500).isEmpty());
		assertTrue(query("SELECT * FROM ResourceOwner WHERE RESOURCEID = 500").isEmpty());
	}

	@Test
	void usedByAssetSetAndRemoved() throws Exception {
		// Setting used_by_asset to 500 on 501 writes the association plus an association-history
		// row that shares the open owner history's RESOURCEOWNERID. Setting it to null removes the
		// association.
		call("PUT", "/assets/501", "{\"asset\": {\"used_by_asset\": {\"id\": 500}}}");
		assertEquals(List.of("500"), query("SELECT ASSTTORESOURCEID FROM ResourceAssociation WHERE RESOURCEID = 501"));
		assertEquals(query("SELECT RESOURCEOWNERID FROM ResourceOwnerHistory WHERE ENDTIME IS NULL AND RESOURCEID = 501"),
				query("SELECT RESOURCEOWNERID FROM ResourceAssociationHistory WHERE ENDTIME IS NULL AND ASSTTORESOURCEID = 500 AND RESOURCEID = 501"));
		call("PUT", "/assets/501", "{\"asset\": {\"used_by_asset\": null}}");
		assertEquals(200, status);
		assertTrue(query("SELECT * FROM ResourceAssociation WHERE RESOURCEID = 501").isEmpty());
	}

	@Test
	void bookingsOfALoanableAssetAreCancelledOrFlagged() throws Exception {
		// A booking of 501 by user 8 ending far in the future. A location change marks it Needs
		// Review, and a site change cancels it.
		query("INSERT INTO AssetBooking (BOOKINGID, RESOURCEID, USERID, STARTTIME, ENDTIME) VALUES (1, 501, 8, 0, 1924992000000)");
		call("PUT", "/assets/501", "{\"asset\": {\"location\": \"Floor 3\"}}");
		assertEquals(List.of("Needs Review"), query("SELECT STATUS FROM AssetBooking"));
		query("UPDATE AssetBooking SET STATUS = 'Booked'");
		call("PUT", "/assets/501", "{\"asset\": {\"site\": {\"id\": 11}}}");
		assertEquals(List.of("Cancelled"), query("SELECT STATUS FROM AssetBooking"));
	}

	@Test
	void deleteWorkstationCleansUpAndClosesItsLoan() throws Exception {
		addWorkstationData();
		// Workstation 500 is put on loan before being deleted through /workstations.
		call("PUT", "/assets/500", "{\"asset\": {\"loan_start\": {\"value\": 1704067200000}, \"loan_end\": {\"value\": 1924992000000}}}");
		assertEquals(List.of("Open"), query("SELECT STATUS FROM AssetLoan"));
		call("DELETE", "/workstations/500", null);
		assertEquals(200, status);
		// Besides the cleanup tables, 501's work-order link stays, barcode 1 is removed, the loan
		// closes, a DELETE entry is written for "workstation", and product 100 is kept.
		assertWorkstationDataGone();
		assertEquals(List.of("501"), query("SELECT RESOURCEID FROM WorkOrderToAsset"));
		assertTrue(query("SELECT * FROM Barcodes WHERE BARCODEID = 1").isEmpty());
		assertEquals(List.of("Closed"), query("SELECT STATUS FROM AssetLoan"));
		assertEquals(List.of("DELETE"), query("SELECT OPERATION FROM EntityHistory WHERE ENTITYNAME = 'workstation'"));
		assertEquals(List.of("100"), query("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTID = 100"));
	}

	@Test
	void workstationsAreAddedAndUpdatedWithTheirSystemInfo() throws Exception {
		// One record each is added as workstation, virtual host and virtual machine, using the
		// plural minus its last letter as the JSON key.
		for (String plural : new String[] { "workstations", "virtual_hosts", "virtual_machines" }) {
			call("POST", "/" + plural, "{\"" + plural.substring(0, plural.length() - 1) + "\": {\"name\": \"" + plural + "\", \"product\": {\"id\": 100}, \"state\": {\"id\": 5}, \"site\": {\"id\": 10}}}");
			assertEquals(200, status);
		}
		call("PUT", "/workstations/500", "{\"workstation\": {\"location\": \"Floor 9\", \"name\": \"WS-9\"}}");
		assertEquals(200, status);
		// With 500 this makes four workstations. SystemInfo holds the renamed WS-9 and the new one
		// with id 1000, and VMHosts and VMInfo together gain two rows.
		assertEquals(4, call("GET", "/workstations", null).getJSONArray("workstations").length());
		assertEquals(List.of("WS-9", "workstations"), query("SELECT WORKSTATIONNAME FROM SystemInfo WHERE WORKSTATIONID IN (500, 1000) ORDER BY 1"));
		assertEquals(2, query("SELECT * FROM VMHosts UNION ALL SELECT * FROM VMInfo").size());
	}

	@Test
	void deleteSeveralInOneCall() throws Exception {
		addWorkstationData();
		// "500,501" does not start with "{", so call sends it as ids. Both work-order links go,
		// along with 500's data.
		call("DELETE", "/assets", "500,501");
		assertEquals(200, status);
		assertWorkstationDataGone();
		assertTrue(query("SELECT * FROM WorkOrderToAsset").isEmpty());
	}

	@Test
	void deleteThroughWorkstationCI() throws Exception {
		addWorkstationData();
		// Deleting workstation CI 1 deletes resource 500 and the same workstation data.
		call("DELETE", "/workstationcis/1", null);
		assertEquals(200, status);
		assertTrue(query("SELECT * FROM Resources WHERE RESOURCEID = 500").isEmpty());
		assertWorkstationDataGone();
	}

	@Test
	void restrictedTechnicianUsesOnlyHisSites() throws Exception {
		AssetApiUtil util = AssetApiUtil.getInstance();
		// User 2 may use site 10 and no site at all. User 4 may use only site 11 and department
		// 32, and is refused site 10, no site, department 30, asset 500 and user 8. The first
		// argument is 0 throughout.
		assertTrue(util.isUserAllowedForSite(0L, 10L) && util.isUserAllowedForSite(0L, null));
		MDHThreadLocal.setUserId(4L);
		assertTrue(util.isUserAllowedForSite(0L, 11L) && util.isUserAllowedForDepartment(0L, 32L));
		assertFalse(util.isUserAllowedForSite(0L, 10L) || util.isUserAllowedForSite(0L, null));
		assertFalse(util.isUserAllowedForDepartment(0L, 30L) || util.isUserAllowedForAsset(0L, 500L)
				|| util.isLoggedUserAllowedForUser(8L));
	}
}
