/*
 * Exercises CMDBUtil as the path that writes configuration items. Adding a workstation form or an
 * asset form produces Resources, SystemInfo, hardware and CI rows. Editing a workstation first
 * builds CI-history details and then updates the stored rows. DepreciationUtil spreads a
 * resource's cost over yearly rows. Each test starts from DataAccess.reset with user 2 and
 * helpdesk 1 set on MDHThreadLocal, and reads results back through the rows helper.
 */
package com.adventnet.servicedesk.cmdb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CMDBUtilTest {

    @BeforeEach
    void freshDatabase() throws Exception {
        // The adds and edits below write rows, so each test needs its own fresh copy of the data.
        DataAccess.reset();
        // User 2 in helpdesk 1 is the identity every CMDBUtil call in these tests runs under.
        MDHThreadLocal.setUserId(2L);
        MDHThreadLocal.setHelpdeskId(1L);
    }

    /**
     * Fetches every row of one table whose column equals the value, going to DataAccess directly
     * so assertions see what was stored.
     */
    private static DataObject rows(String table, String column, Object value) throws Exception {
        return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
    }

    /**
     * Builds a workstation form with single values, two processors and one DNS server. Only the
     * resource state varies: callers pass "4" for the add and the allowed edit, and "1" for the
     * edit that breaks the workstation licence count.
     */
    private static AddWorkstationForm workstation(String state) {
        AddWorkstationForm form = new AddWorkstationForm();
        form.setWsName("WS-NEW");
        form.setWsModel("Dell OptiPlex 7090");
        form.setResourceState(state);
        form.setVendor("20");
        form.setAssetPrice("1000");
        form.setSite("10");
        form.setLocation("Floor 3");
        form.setServiceTag("SVC-1");
        form.setMemoryCapacity("16");
        form.setOsName("Linux");
        // Three parallel arrays of length two, where index i across them describes processor i;
        // the test expects them as two ProcessorInfo rows.
        form.setProcessorType(new String[] {"Xeon", "Xeon"});
        form.setProcessorSpeed(new String[] {"3000", "3000"});
        form.setProcessorCore(new String[] {"8", "8"});
        form.setDnsServer(new String[] {"10.0.0.2"});
        return form;
    }

    @Test
    void workstationIsWrittenWithItsHardwareAndUpdatedWithCIHistory() throws Exception {
        CMDBUtil cmdb = CMDBUtil.getInstance();
        // handleAddCI returns the data object it wrote, so the new ids are read from it rather
        // than queried.
        DataObject added = cmdb.handleAddCI(workstation("4"));
        Long id = (Long) added.getFirstValue("SystemInfo", "WORKSTATIONID");
        // The workstation id and the resource id are the same value.
        assertEquals(id, added.getFirstValue("Resources", "RESOURCEID"));
        // The form carries no component id, yet the stored resource is linked to component 100.
        assertEquals(100L, rows("Resources", "RESOURCEID", id).getFirstValue("Resources", "COMPONENTID"));
        assertEquals(2, rows("ProcessorInfo", "WORKSTATIONID", id).size("ProcessorInfo"));
        assertEquals("10.0.0.2", rows("NetworkDnsInfo", "WORKSTATIONID", id).getFirstValue("NetworkDnsInfo", "DNSSERVERNAME"));
        // Memory capacity "16" is stored in bytes, as 16 << 30 = 17179869184, so the form value is
        // read as gigabytes.
        assertEquals(16L << 30, rows("MemoryInfo", "WORKSTATIONID", id).getFirstValue("MemoryInfo", "TOTALMEMORY"));
        // Asset price "1000" becomes the resource's total cost of 1000.0.
        assertEquals(1000.0, rows("Resources", "RESOURCEID", id).getFirstValue("Resources", "TOTALCOST"));
        // The CI found from the resource id is the one handleAddCI created, and it has CI type 1.
        Long ciId = cmdb.getConfigurationItemID(id);
        assertEquals(added.getFirstValue("CI", "CIID"), ciId);
        assertEquals(1L, cmdb.getCITypeId(ciId));

        // The edit reuses the same values, then changes the service tag and replaces the two
        // processors with one.
        AddWorkstationForm edit = workstation("4");
        edit.setWorkstationId(id.toString());
        edit.setServiceTag("SVC-2");
        edit.setProcessorType(new String[] {"Epyc"});
        edit.setProcessorSpeed(new String[] {"2800"});
        edit.setProcessorCore(new String[] {"16"});
        // Runs before updateCIDetails. The asserted previous values (SVC-1, Xeon, 3000) are the
        // stored values at that point. The details are kept on the form.
        cmdb.constructDOForCIhistoryInfo(edit, ciId);
        cmdb.updateCIDetails(edit);
        assertEquals("Epyc", rows("ProcessorInfo", "WORKSTATIONID", id).getFirstValue("ProcessorInfo", "CPUNAME"));
        // The update replaces the processor rows rather than appending to them, so a single row
        // remains.
        assertEquals(1, rows("ProcessorInfo", "WORKSTATIONID", id).size("ProcessorInfo"));
        // Maps each attribute name to "previous>current" so the whole set of changes is compared
        // at once; exactly three attributes are expected.
        HashMap<Object, String> changes = new HashMap<>();
        for (Iterator<Row> it = edit.getCiHisDetailsDO().getRows("CIHistoryDetails"); it.hasNext();) {
            Row detail = it.next();
            changes.put(detail.get("ATTRIBUTENAME"), detail.get("PREVVALUE") + ">" + detail.get("CURRENTVALUE"));
        }
        assertEquals(Map.of("service_tag", "SVC-1>SVC-2", "processor", "Xeon>Epyc", "processor_speed", "3000>2800"), changes);
        // The details hang under a CIHistory row that has been given an id.
        assertTrue(edit.getCiHisDetailsDO().getFirstValue("CIHistory", "CIHISTORYID") != null);

        // The same workstation moved to state "1" must be refused with the workstation-count
        // licence error code.
        AddWorkstationForm intoCount = workstation("1");
        intoCount.setWorkstationId(id.toString());
        assertEquals(ErrorCodes.ER_LICENSE_WSCOUNT_VIOLATION,
                assertThrows(ServiceDeskException.class, () -> cmdb.updateCIDetails(intoCount)).getErrorCode());
    }

    /**
     * An asset form for component 102 gets CI type 3, looked up afterwards from the new resource
     * id.
     */
    @Test
    void assetTakesTheCITypeOfItsProduct() throws Exception {
        AssetDefForm form = new AssetDefForm();
        form.setAssetName("PRN-NEW");
        form.setComponentID("102");
        form.setResourceState("4");
        Long id = (Long) CMDBUtil.getInstance().handleAddCI(form).getFirstValue("Resources", "RESOURCEID");
        assertEquals(3L, CMDBUtil.getInstance().getCITypeIdForResource(id));
    }

    @Test
    void straightLineDepreciationOfTheProductSpreadsCostDownToSalvage() throws Exception {
        // Worked example for resource 500: five yearly rows with opening values 800, 660, 520, 380
        // and 240, each depreciating 140. That leaves 100.0 after year five, with no sixth row,
        // and the resource is flagged as calculated.
        new DepreciationUtil().depreciationCalculation(500L);
        Iterator<Row> values = rows("ResourceDepreciationValue", "RESOURCEID", 500L).getRows("ResourceDepreciationValue");
        double opening = 800.0;
        for (int year = 1; year <= 5; year++) {
            Row row = values.next();
            assertEquals(opening, row.get("OPENINGVALUE"));
            assertEquals(140.0, row.get("DEPRECIATIONVALUE"));
            opening -= 140.0;
        }
        assertEquals(100.0, opening);
        assertFalse(values.hasNext());
        assertEquals(Boolean.TRUE, rows("Resources", "RESOURCEID", 500L).getFirstValue("Resources", "ISDEPRECIATIONCALCULATED"));
    }
}
