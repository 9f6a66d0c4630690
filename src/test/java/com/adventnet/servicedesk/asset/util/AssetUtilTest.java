package com.adventnet.servicedesk.asset.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class AssetUtilTest {
    private final AssetUtil util = AssetUtil.getInstance();

    @BeforeEach
    void freshDatabase() throws Exception {
        DataAccess.reset();
    }

    @Test
    void noLicenceCountWithZeroLicensedAssets() throws Exception {
        assertFalse(util.isLicenseCountAvailable());
    }

    @Test
    void handleStateClosesOpenHistoryAndOpensNewOne() throws Exception {
        Long historyId = util.handleState(false, 502L, 1L, 2L, true, "to store");

        DataObject history = DataAccessUtil.getInstance().get("ResourceStateHistory",
                new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), 502L, 0));
        assertEquals(2, history.size("ResourceStateHistory"));
        assertNotNull(history.getRows("ResourceStateHistory",
                new Criteria(Column.getColumn("ResourceStateHistory", "STATEHISTORYID"), 3L, 0)).next().get("ENDTIME"));
        DataObject open = DataAccessUtil.getInstance().get("ResourceStateHistory",
                new Criteria(Column.getColumn("ResourceStateHistory", "STATEHISTORYID"), historyId, 0));
        assertNull(open.getFirstValue("ResourceStateHistory", "ENDTIME"));
        assertEquals(2L, open.getFirstValue("ResourceStateHistory", "PREVRESOURCESTATEID"));
        assertEquals(1L, util.getResourceStateId(502L));
        assertNull(util.getParentResourceID(502L));
    }

    @Test
    void resourceDetailsHoldOwnerUserDepartmentAndItsSite() throws Exception {
        DataObject details = util.getResourceDetails(500L);
        assertTrue(details.containsTable("ResourceOwner"));
        assertEquals("Emma Employee", details.getFirstValue("AaaUser", "FIRST_NAME"));
        assertEquals("Finance", details.getFirstValue("DepartmentDefinition", "DEPTNAME"));
        assertEquals("Head Office", details.getFirstValue("deptSite", "NAME"));
        assertEquals("Workstation", details.getFirstValue("ComponentType", "COMPONENTTYPENAME"));
        assertTrue(util.getResourceDetails(9999L).isEmpty());
    }

    @Test
    void handleExceptionPicksMessageOfCodeElseDefault() {
        Hashtable<String, String> messages = new Hashtable<>();
        messages.put("ER_DUP_ENTRY", "duplicate");
        messages.put("Default_Message", "default");
        MockHttpServletRequest request = new MockHttpServletRequest();
        AssetUtil.handleException(ErrorCodes.ER_DUP_ENTRY, request, messages);
        AssetUtil.handleException(ErrorCodes.ER_BAD_NULL_ERROR, request, messages);
        assertEquals(List.of("duplicate", "default"), request.getAttribute("failureMessages"));
    }
}
