package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.ErrorCodes;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SignInFilter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ServiceDeskUtilTest {
    private final ServiceDeskUtil util = ServiceDeskUtil.getInstance();

    @BeforeEach
    void freshDatabase() throws Exception {
        DataAccess.reset();
    }

    @Test
    void rolesAndRestrictedAccessFollowTheCurrentUser() throws Exception {
        MDHThreadLocal.setUserId(2L);
        assertTrue(util.isUserContainsRole("CreateInventoryWS"));
        assertFalse(util.isRestrictedAccess());
        MDHThreadLocal.setUserId(3L);
        assertFalse(util.isUserContainsRole("CreateInventoryWS"));
        MDHThreadLocal.setUserId(4L);
        assertTrue(util.isRestrictedAccess());
        assertFalse(util.isUserContainsRole("Resources not in any site"));
        assertEquals("{\"id\":11,\"text\":\"Branch Office\"}",
                Select2Util.getInstance().constructJSONData(util.getAllSitesToSelect(4L, 1, null, null, true), true));
        MDHThreadLocal.setUserId(null);
    }

    @Test
    void errorNamesAndCodesMapBothWays() {
        int code = util.getAdventNetErrorCode("ER_DUP_ENTRY");
        assertEquals(ErrorCodes.ER_DUP_ENTRY, code);
        assertEquals("ER_DUP_ENTRY", util.getAdventNetErrorString(code));
        assertEquals("ER_LICENSE_WSCOUNT_VIOLATION", util.getAdventNetErrorString(18021));
        assertNull(util.getAdventNetErrorString(1));
    }

    @Test
    void aModuleIsSwitchedOffOnlyByItsSetting() throws Exception {
        assertTrue(util.isModuleEnabled("Purchase"));
        try (Connection con = DataAccess.getConnection(); Statement st = con.createStatement()) {
            st.executeUpdate("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'Purchase'");
        }
        assertFalse(util.isModuleEnabled("Purchase"));
        assertTrue(util.isModuleEnabled("release"));
    }

    @Test
    void signInFilterSignsInByLoginNameAndRefusesUnknownOnes() throws Exception {
        Long[] seen = new Long[2];
        HttpServlet servlet = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) {
                seen[0] = MDHThreadLocal.getUserId();
                seen[1] = MDHThreadLocal.getHelpdesk();
            }
        };
        MockHttpServletResponse response = new MockHttpServletResponse();
        new SignInFilter().doFilter(basic("admin"), response, new MockFilterChain(servlet));
        assertEquals(200, response.getStatus());
        assertEquals(2L, seen[0]);
        assertEquals(1L, seen[1]);
        assertNull(MDHThreadLocal.getUserId());

        response = new MockHttpServletResponse();
        new SignInFilter().doFilter(basic("nobody"), response, new MockFilterChain(servlet));
        assertEquals(401, response.getStatus());
        assertTrue(response.getHeader("WWW-Authenticate").startsWith("Basic"));
    }

    private static MockHttpServletRequest basic(String login) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/AddWorkstation.do");
        request.addHeader("Authorization",
                "Basic " + Base64.getEncoder().encodeToString((login + ":").getBytes(StandardCharsets.UTF_8)));
        return request;
    }
}
