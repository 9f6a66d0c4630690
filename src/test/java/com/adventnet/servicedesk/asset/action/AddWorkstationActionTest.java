/*
 * Drives the real ActionServlet with Spring mock servlet objects to test /AddWorkstation.do end to
 * end: each test resets the database, signs in user 2, posts name/value fields built from the NEW
 * or WS500 templates, and checks the forward or redirect URL, request attributes and rows read
 * back over plain JDBC. The servlet, request and response are static and shared, so run must be
 * called before hasMessage or any attribute read, and AssetDefActionTest reuses these helpers and
 * fields. The servlet is built on first use and kept for all later requests.
 */
package com.adventnet.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionServlet;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

class AddWorkstationActionTest {
    /**
     * Created once by run and reused by every later request in both test classes; request and
     * response always hold the most recent call.
     */
    static ActionServlet servlet;
    static MockHttpServletRequest request;
    static MockHttpServletResponse response;

    @BeforeEach
    void freshDatabase() throws Exception {
        DataAccess.reset();
        signIn(2L);
    }

    /**
     * Sets the acting user and helpdesk 1 in the thread-local context; tests switch user ids
     * mid-test to check refusals.
     */
    static void signIn(long userId) {
        MDHThreadLocal.setUserId(userId);
        MDHThreadLocal.setHelpdeskId(1L);
    }

    /**
     * params alternate name and value, so an odd count throws; no params means a GET, otherwise a
     * POST. Returns the redirect URL when one was sent, else the forwarded URL.
     */
    static String run(String path, String... params) throws Exception {
        if (servlet == null) {
            servlet = new ActionServlet();
            servlet.init(new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader())));
        }
        request = new MockHttpServletRequest(params.length == 0 ? "GET" : "POST", path);
        // The servlet path is the path with its query removed: "/AddWorkstation.do?wsId=500" gives
        // "/AddWorkstation.do" with query "wsId=500".
        request.setServletPath(path.replaceAll("\\?.*", ""));
        request.setQueryString(path.contains("?") ? path.replaceAll(".*\\?", "") : null);
        // Query pairs also become request parameters; each pair must contain "=" followed by a
        // value, or split("=")[1] throws.
        for (String pair : path.contains("?") ? path.replaceAll(".*\\?", "").split("&") : new String[0]) {
            request.addParameter(pair.split("=")[0], pair.split("=")[1]);
        }
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response.getRedirectedUrl() != null ? response.getRedirectedUrl() : response.getForwardedUrl();
    }

    String post(String... params) throws Exception {
        return run("/AddWorkstation.do", params);
    }

    /**
     * Returns a copy of base with each pair in more overriding or appended. indexOf finds the
     * first match; an even index is a name, so its following value is replaced, while -1 (absent,
     * as -1 % 2 is -1) or an odd index (the text matched a value) appends the pair. For example,
     * with(NEW, "wsName", "SRV-1", "addButton", "Add") swaps WS-NEW for SRV-1 and adds
     * addButton=Add at the end.
     */
    static String[] with(String[] base, String... more) {
        List<String> all = new ArrayList<String>(Arrays.asList(base));
        for (int i = 0; i < more.length; i += 2) {
            int at = all.indexOf(more[i]);
            if (at % 2 == 0) {
                all.set(at + 1, more[i + 1]);
            } else {
                all.addAll(Arrays.asList(more[i], more[i + 1]));
            }
        }
        return all.toArray(new String[0]);
    }

    /**
     * Fields for a new workstation: the empty workstationId marks an add, and tests override
     * single fields through with.
     */
    static final String[] NEW = {"workstationId", "", "wsName", "WS-NEW", "wsModel", "Dell OptiPlex 7090", "vendor", "20",
            "assetPrice", "900", "resourceState", "4", "assignedType", "Assign", "user", "0", "department", "0", "asset", "0",
            "site", "10", "location", "Floor 2"};

    /**
     * Fields for stored workstation 500, matching what the edit test expects back (name
     * WS-ADMIN-01, user 8, site 10), so save tests change only what they override.
     */
    static final String[] WS500 = {"workstationId", "500", "wsName", "WS-ADMIN-01", "wsModel", "Dell OptiPlex 7090",
            "vendor", "20", "assetPrice", "800", "resourceState", "2", "assignedType", "Assign", "user", "8",
            "department", "31", "asset", "0", "site", "10", "location", "Floor 3"};

    /**
     * Looks up the text for a key in resources/ApplicationResources, which is what the action puts
     * into its message collections.
     */
    static String msg(String key) {
        return ResourceBundle.getBundle("resources/ApplicationResources").getString(key);
    }

    static boolean hasMessage(String name, String key) {
        // Expects the named attribute to be a Collection set by the last request and compares
        // message text, not keys; a missing attribute throws.
        return ((Collection) request.getAttribute(name)).contains(msg(key));
    }

    /**
     * Binds arguments from position 1 and returns the first column of the first row, or null when
     * there is no row.
     */
    static Object value(String sql, Object... args) throws Exception {
        try (Connection c = DataAccess.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    static void exec(String sql) throws Exception {
        try (Connection c = DataAccess.getConnection()) {
            c.createStatement().executeUpdate(sql);
        }
    }

    /**
     * The greedy ".*" strips up to the last "wsId=" or "ciId=", so
     * "/jsp/Result.jsp?showAddRelationshipForm=true&ciId=7" gives 7; anything after the number
     * makes Long.valueOf throw.
     */
    static Long id(String url) {
        return Long.valueOf(url.replaceAll(".*(wsId|ciId)=", ""));
    }

    @Test
    void blankFormShowsTheLicenceError() throws Exception {
        // A GET with no parameters is expected to end at the licence error view and set
        // license_failed.
        assertEquals("/jsp/Result.jsp?view=displayLicenseError", run("/AddWorkstation.do"));
        assertEquals("true", request.getAttribute("license_failed"));
    }

    @Test
    void addStoresTheWorkstationWithHardwareSiteCostAndDepreciation() throws Exception {
        // Hardware fields carry a _1 suffix; the checks below read each from its own table keyed
        // by the new workstation id.
        String url = post(with(NEW, "addButton", "Add", "barCode", "BC-1", "ipAddress_1", "10.0.0.5", "dhcpEnabled_1", "true",
                "processorType_1", "Intel i7", "processorSpeed_1", "3200", "hardDiskCapacity_1", "512", "monitorType_1", "LCD",
                "motherboardProduct_1", "Q570", "memoryCapacity", "16", "enableDepreciation", "on",
                "configureDepreciation", "productLevel"));
        assertTrue(url.startsWith("/jsp/Result.jsp?wsId="), url);
        assertTrue(hasMessage("successMessages", "sdp.inventory.addWSAction.wsAddSuccess"));
        Long ws = id(url);
        assertEquals("WS-NEW", value("SELECT WORKSTATIONNAME FROM SystemInfo WHERE WORKSTATIONID = ? AND ISSERVER = FALSE", ws));
        assertEquals(10L, value("SELECT SITEID FROM ResourceLocation WHERE RESOURCEID = ?", ws));
        assertEquals(900.0, value("SELECT COST FROM ResourceCost WHERE RESOURCEID = ?", ws));
        assertEquals("BC-1", value("SELECT BARCODE FROM Barcodes WHERE RESOURCEID = ?", ws));
        assertEquals("true", value("SELECT ISDHCP FROM NetworkInfo WHERE IPADDRESS = '10.0.0.5' AND WORKSTATIONID = ?", ws));
        assertEquals(3200L, value("SELECT SPEED FROM ProcessorInfo WHERE WORKSTATIONID = ?", ws));
        assertEquals("Q570", value("SELECT PRODUCT FROM MotherBoardInfo WHERE WORKSTATIONID = ?", ws));
        assertEquals("LCD", value("SELECT MONITORTYPE FROM MonitorInfo WHERE WORKSTATIONID = ?", ws));
        // The 512 entered as hard disk capacity is expected to be stored multiplied by 2^30.
        assertEquals(512L << 30, value("SELECT CAPACITY FROM HardDiskInfo WHERE WORKSTATIONID = ?", ws));
        assertEquals(true, value("SELECT ISDEPRECIATIONCONFIGURED FROM Resources WHERE RESOURCEID = ?", ws));
        // Only the presence of depreciation value rows is checked, not their amounts.
        assertTrue((Long) value("SELECT COUNT(*) FROM ResourceDepreciationValue WHERE RESOURCEID = ?", ws) > 0);
    }

    @Test
    void addServerAndLicenceRefusalOfACountedState() throws Exception {
        String url = post(with(NEW, "addButton", "Add", "isServer", "true", "wsName", "SRV-1", "wsModel", "HP ProLiant DL380"));
        assertTrue(hasMessage("successMessages", "sdp.inventory.addWSAction.serverAddSuccess"));
        assertEquals(true, value("SELECT ISSERVER FROM SystemInfo WHERE WORKSTATIONID = ?", id(url)));
        // A second add of WS-NEW with state 2 and owner 8 is refused with the licence violation
        // message and the form shown again; the count below confirms nothing named WS-NEW was
        // stored.
        assertEquals("/jsp/AddWorkstation.jsp", post(with(NEW, "addButton", "Add", "resourceState", "2", "user", "8")));
        assertTrue(hasMessage("failureMessages", "sdp.inventory.addWSAction.licViolationMsg"));
        assertEquals(0L, value("SELECT COUNT(*) FROM Resources WHERE RESOURCENAME = 'WS-NEW'"));
    }

    @Test
    void withTheCmdbOnCiAttributesAreStoredAndTheCiIsShown() throws Exception {
        // CMDB is switched on directly in GlobalConfig, which makes adds redirect to the
        // relationship form with a ciId instead of a wsId.
        exec("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'CMDBEnabled'");
        String url = post(with(NEW, "addButton", "Add", "CI_SystemInfo_MODEL", "100", "CI_SystemInfo_SERVICETAG", "CST-1"));
        assertTrue(url.startsWith("/jsp/Result.jsp?showAddRelationshipForm=true&ciId="), url);
        assertEquals("CST-1", value("SELECT s.SERVICETAG FROM SystemInfo s JOIN CI c ON c.RESOURCEID = s.WORKSTATIONID WHERE c.CIID = ?", id(url)));
        // Saving workstation 500 with ciId 1 is expected to update its service tag and write one
        // CIHistory row for that CI.
        assertEquals("/jsp/Result.jsp?ciId=1", post(with(WS500, "saveButton", "Save", "ciId", "1", "CI_SystemInfo_MODEL", "100",
                "CI_SystemInfo_SERVICETAG", "CST-2")));
        assertEquals("CST-2", value("SELECT SERVICETAG FROM SystemInfo WHERE WORKSTATIONID = 500"));
        assertEquals(1L, value("SELECT COUNT(*) FROM CIHistory WHERE CIID = 1"));
    }

    @Test
    void editFormBringsBackTheStoredValues() throws Exception {
        // An edit request forwards to the JSP keeping the id in the URL and fills
        // addWorkstationForm from stored rows; the price comes back with two decimals.
        assertEquals("/jsp/AddWorkstation.jsp?wsId=500", run("/AddWorkstation.do?wsId=500"));
        AddWorkstationForm form = (AddWorkstationForm) request.getAttribute("addWorkstationForm");
        assertEquals("WS-ADMIN-01", form.getWsName());
        assertEquals("BC-0500", form.getBarCode());
        assertEquals("8", form.getUser());
        assertEquals("10", form.getSite());
        assertEquals("800.00", form.getAssetPrice());
        // Multi-valued hardware details are put on the request as String arrays, not on the form.
        assertArrayEquals(new String[] {"10.0.0.15"}, (String[]) request.getAttribute("ipAddress"));
        assertEquals("Samsung 980", ((String[]) request.getAttribute("hddModel"))[0]);
    }

    @Test
    void saveWithDepreciationOnThenOff() throws Exception {
        // Asset-level depreciation with a useful life of 4; the second save omits
        // enableDepreciation, which is expected to remove the depreciation rows and clear the
        // flag.
        String[] on = with(WS500, "saveButton", "Save", "enableDepreciation", "on", "configureDepreciation", "assetLevel",
                "depreciationTypeId", "1", "salvageValue", "50", "depreciationTypeRadio", "UsefulLife", "usefulLife", "4");
        assertEquals("/jsp/Result.jsp?wsId=500", post(on));
        assertTrue(hasMessage("successMessages", "sdp.inventory.updateWSAction.wsUpdateSuccess"));
        assertEquals("Floor 3", value("SELECT LOCATION FROM ResourceLocation WHERE RESOURCEID = 500"));
        assertEquals(4L, value("SELECT d.USEFULLIFE FROM ResourceDepreciation r JOIN DepreciationDetails d ON d.DEPRECIATIONID = r.DEPRECIATIONID WHERE r.RESOURCEID = 500"));
        assertEquals("/jsp/Result.jsp?wsId=500", post(with(WS500, "saveButton", "Save")));
        assertEquals(0L, value("SELECT COUNT(*) FROM ResourceDepreciation WHERE RESOURCEID = 500"));
        assertEquals(0L, value("SELECT COUNT(*) FROM ResourceDepreciationValue WHERE RESOURCEID = 500"));
        assertEquals(false, value("SELECT ISDEPRECIATIONCONFIGURED FROM Resources WHERE RESOURCEID = 500"));
    }

    @Test
    void saveAndAddNewForAnExistingAndANewRecord() throws Exception {
        // The add-another button saves the record and returns an empty form: the next assertions
        // expect the SaveAndAddNew marker, a null workstationId and the new OS name stored for
        // 500.
        assertEquals("/jsp/AddWorkstation.jsp", post(with(WS500, "addAnotherButton", "x", "osName", "Linux")));
        assertEquals("true", request.getAttribute("SaveAndAddNew"));
        assertNull(((AddWorkstationForm) request.getAttribute("addWorkstationForm")).getWorkstationId());
        assertEquals("Linux", value("SELECT OSNAME FROM OsInfo WHERE WORKSTATIONID = 500"));
        // For a new record with CI model 100, the model id comes back as compId so the next blank
        // form keeps the product.
        assertEquals("/jsp/AddWorkstation.jsp", post(with(NEW, "addAnotherButton", "x", "CI_SystemInfo_MODEL", "100")));
        assertEquals("100", request.getAttribute("compId"));
        assertTrue(hasMessage("successMessages", "sdp.inventory.addWSAction.wsAddSuccess"));
        assertEquals(1L, value("SELECT COUNT(*) FROM Resources WHERE RESOURCENAME = 'WS-NEW'"));
        // Checks that depreciation is also configured on the save-and-add-new path.
        post(with(NEW, "addAnotherButton", "x", "wsName", "WS-DEP", "enableDepreciation", "on", "configureDepreciation", "productLevel"));
        assertEquals(true, value("SELECT ISDEPRECIATIONCONFIGURED FROM Resources WHERE RESOURCENAME = 'WS-DEP'"));
    }

    @Test
    void cancelGoesToTheListView() throws Exception {
        // Cancel goes to the plain workstation list until user 2 is mapped to the CMDB tab in
        // UserTabMap, after which it goes to the CMDB list.
        assertEquals("/jsp/Result.jsp?view=showListviewws", post("workstationId", "500", "cancelButton", "Cancel"));
        exec("INSERT INTO UserTabMap VALUES (2, 'CMDB')");
        assertEquals("/jsp/Result.jsp?view=showCMDBWSListview&ciTypeId=1", post("workstationId", "500", "cancelButton", "Cancel"));
    }

    @Test
    void usersWithoutTheRoleOrTheSiteAreRefused() throws Exception {
        // Users 3 and 4 are each refused both for an add and for opening workstation 500 for edit,
        // and no refused add may store WS-NEW.
        signIn(3L);
        assertEquals("/jsp/Result.jsp?view=AuthError", post(with(NEW, "addButton", "Add")));
        assertEquals("/jsp/Result.jsp?view=AuthError", run("/AddWorkstation.do?wsId=500"));
        signIn(4L);
        assertEquals("/jsp/Result.jsp?view=AuthError", post(with(NEW, "addButton", "Add")));
        assertEquals("/jsp/Result.jsp?view=AuthError", run("/AddWorkstation.do?wsId=500"));
        assertEquals(0L, value("SELECT COUNT(*) FROM Resources WHERE RESOURCENAME = 'WS-NEW'"));
        // After 501 is moved to site 11, a save request names 501 in its query string while the
        // posted form carries workstationId 500; it is refused, and 500 keeps its name.
        exec("UPDATE ResourceLocation SET SITEID = 11 WHERE RESOURCEID = 501");
        assertEquals("/jsp/Result.jsp?view=AuthError", run("/AddWorkstation.do?wsId=501", with(WS500, "saveButton", "Save",
                "wsName", "WS-X", "resourceState", "4", "user", "0", "department", "0", "site", "11")));
        assertEquals("WS-ADMIN-01", value("SELECT RESOURCENAME FROM Resources WHERE RESOURCEID = 500"));
    }

    @Test
    void duplicatesAndADeletedVendorAreReported() throws Exception {
        // Each refused add re-shows the form with its message: a name already in use, 500's
        // barcode, vendor 21, which the test treats as deleted, and a non-numeric salvage value;
        // none may store WS-NEW.
        assertEquals("/jsp/AddWorkstation.jsp", post(with(NEW, "addButton", "Add", "wsName", "WS-ADMIN-01")));
        assertTrue(hasMessage("failureMessages", "ae.inventory.AddWorkstationAction.workstationAlreadyExist"));
        post(with(NEW, "addButton", "Add", "barCode", "BC-0500"));
        assertTrue(hasMessage("failureMessages", "ae.barcode.assetDefAction.barcodeAlreadyExist"));
        post(with(NEW, "addButton", "Add", "vendor", "21"));
        assertTrue(hasMessage("failureMessages", "sdp.inventory.addWSAction.dbAddException"));
        post(with(NEW, "addButton", "Add", "enableDepreciation", "on", "configureDepreciation", "assetLevel",
                "salvageValue", "abc"));
        assertTrue(hasMessage("failureMessages", "sdp.inventory.addWSAction.dbAddException"));
        assertEquals(0L, value("SELECT COUNT(*) FROM Resources WHERE RESOURCENAME = 'WS-NEW'"));
    }
}
