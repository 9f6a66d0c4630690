/*
 * Drives APIServlet end to end through Spring mock requests. call builds a request under /api/v3,
 * stores the HTTP status in the shared static status and parses the body as JSON. query returns
 * the first column of SQL results straight from the DataAccess connection. Other test classes
 * import call, query and status, so these helpers serve them too. Each test resets the data and
 * runs as user 2 in helpdesk 1.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class APIFrameworkTest {

	/**
	 * Status of the last call. It is static and shared, so it is only meaningful right after the
	 * call it belongs to.
	 */
	public static int status;

	@BeforeEach
	void setUp() throws Exception {
		DataAccess.reset();
		MDHThreadLocal.setUserId(2L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	/** input is input_data when it starts with "{", else the ids. */
	public static JSONObject call(String method, String path, String input) throws Exception {
		// The request URI carries the /api/v3 prefix, while the path info is set to the bare
		// resource path.
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/api/v3" + path);
		request.setPathInfo(path);
		if (input != null) {
			// For example, a list_info JSON body is sent as input_data, while "500,501" is sent as
			// ids.
			request.addParameter(input.startsWith("{") ? "input_data" : "ids", input);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new APIServlet().service(request, response);
		status = response.getStatus();
		// Every response body must be JSON, because the JSONObject constructor throws on an empty
		// or non-JSON body.
		return new JSONObject(response.getContentAsString());
	}

	/**
	 * Runs any statement. For a query, execute returns true and the first column of each row is
	 * collected as a string. For INSERT or UPDATE it returns false, rs stays null and the list is
	 * empty. Try-with-resources closes the statement and the connection.
	 */
	public static List<String> query(String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection con = DataAccess.getConnection(); Statement st = con.createStatement()) {
			for (ResultSet rs = st.execute(sql) ? st.getResultSet() : null; rs != null && rs.next();) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	@Test
	void listSearchesSortsPagesAndCounts() throws Exception {
		// Filters on state 2, sorts by name descending and asks for one row from index 2. The
		// second of the two matches is KB-01, while total_count still reports both.
		JSONObject result = call("GET", "/assets", "{\"list_info\": {\"search_criteria\": {\"field\": \"state.id\", \"condition\": \"is\", \"value\": 2},"
				+ " \"sort_field\": \"name\", \"sort_order\": \"desc\", \"start_index\": 2, \"row_count\": 1, \"get_total_count\": true}}");
		assertEquals(1, result.getJSONArray("assets").length());
		assertEquals("KB-01", result.getJSONArray("assets").getJSONObject(0).getString("name"));
		assertEquals(2, result.getJSONObject("list_info").getInt("total_count"));
		// Workstation 500's product type has the internal name Workstation.
		assertEquals("Workstation", call("GET", "/workstations/500", null).getJSONObject("workstation").getJSONObject("product_type").getString("internal_name"));
	}

	@Test
	void errors() throws Exception {
		// An unknown resource answers status code 4007 inside the body and HTTP 404.
		assertEquals(4007, call("GET", "/gadgets", null).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertEquals(404, status);
		// An unknown asset id also gives 404.
		call("GET", "/assets/999", null);
		assertEquals(404, status);
		// User 3 is refused deleting asset 501 with 403, the row stays, and he can still read it.
		MDHThreadLocal.setUserId(3L);
		call("DELETE", "/assets/501", null);
		assertEquals(403, status);
		assertFalse(query("SELECT RESOURCEID FROM Resources WHERE RESOURCEID = 501").isEmpty());
		call("GET", "/assets/501", null);
		assertEquals(200, status);
		MDHThreadLocal.setUserId(2L);
		// This add fails with 500 partway through. No Resources row named HALF survives, so
		// nothing of the add is kept.
		call("POST", "/assets", "{\"asset\": {\"name\": \"HALF\", \"product\": {\"id\": 102}, \"state\": {\"id\": 2}, \"user\": {\"id\": 5}, \"loan_start\": {\"value\": 1}}}");
		assertEquals(500, status);
		assertTrue(query("SELECT * FROM Resources WHERE RESOURCENAME = 'HALF'").isEmpty());
	}
}
