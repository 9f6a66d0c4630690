package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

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

class APIFrameworkTest {

	private int status;

	@BeforeEach
	void setUp() throws Exception {
		DataAccess.reset();
		MDHThreadLocal.setUserId(2L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	private JSONObject call(String method, String path, String input, String ids) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/api/v3" + path);
		request.setPathInfo(path);
		if (input != null) {
			request.addParameter("input_data", input);
		}
		if (ids != null) {
			request.addParameter("ids", ids);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new APIServlet().service(request, response);
		status = response.getStatus();
		return new JSONObject(response.getContentAsString());
	}

	private static List<String> query(String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection con = DataAccess.getConnection(); Statement st = con.createStatement()) {
			for (ResultSet rs = st.execute(sql) ? st.getResultSet() : null; rs != null && rs.next();) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	@Test
	void parsesNavigationAndConvenienceOperation() throws Exception {
		URIParseResult result = EntityLocator.getURIParseResult("/changes/1/approval_levels/2/approvals/3/approve");
		assertEquals("change_approval", result.entity.getName());
		assertEquals(3L, result.entityId);
		assertEquals("approve", result.convenienceOperationName);
		assertEquals(2L, result.navigationInfo.id);
		assertEquals("change", result.navigationInfo.parent.entity.getName());
	}

	@Test
	void listSearchesSortsPagesAndCounts() throws Exception {
		JSONObject result = call("GET", "/assets", "{\"list_info\": {\"search_criteria\": {\"field\": \"state.id\", \"condition\": \"is\", \"value\": 2},"
				+ " \"sort_field\": \"name\", \"sort_order\": \"desc\", \"start_index\": 2, \"row_count\": 1, \"get_total_count\": true}}", null);
		assertEquals(1, result.getJSONArray("assets").length());
		assertEquals("KB-01", result.getJSONArray("assets").getJSONObject(0).getString("name"));
		assertEquals(2, result.getJSONObject("list_info").getInt("total_count"));
		assertEquals("Workstation", call("GET", "/workstations/500", null, null).getJSONObject("workstation").getJSONObject("product_type").getString("internal_name"));
	}

	@Test
	void updateRecordsTheDiffAndRunsTheListener() throws Exception {
		call("PUT", "/assets/500", "{\"asset\": {\"user\": {\"id\": 5}}}", null);
		assertEquals(200, status);
		assertEquals(List.of("user 8 5"), query("SELECT FIELDNAME || ' ' || PREVVALUE || ' ' || CURRENTVALUE FROM EntityHistoryDiff"));
		assertEquals(List.of("5"), query("SELECT USERID FROM ResourceOwnerHistory WHERE RESOURCEID = 500 AND ENDTIME IS NULL"));
	}

	@Test
	void deleteWritesHistoryAndKeepsReferencedRows() throws Exception {
		call("DELETE", "/workstations/500", null, null);
		assertEquals(200, status);
		assertTrue(query("SELECT RESOURCEID FROM Resources WHERE RESOURCEID = 500").isEmpty());
		assertEquals(List.of("DELETE"), query("SELECT OPERATION FROM EntityHistory WHERE ENTITYID = 500"));
		assertEquals(List.of("100"), query("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTID = 100"));
	}

	@Test
	void errors() throws Exception {
		assertEquals(4007, call("GET", "/gadgets", null, null).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertEquals(404, status);
		call("GET", "/assets/999", null, null);
		assertEquals(404, status);
		MDHThreadLocal.setUserId(3L);
		call("DELETE", "/assets/501", null, null);
		assertEquals(403, status);
		assertFalse(query("SELECT RESOURCEID FROM Resources WHERE RESOURCEID = 501").isEmpty());
		call("GET", "/assets/501", null, null);
		assertEquals(200, status);
	}
}
