/*
 * Tests /AssetDef.do for non-workstation assets by reusing AddWorkstationActionTest's servlet
 * runner, JDBC helpers and static request, so every attribute read here refers to the last request
 * sent through run. Each test resets the database and signs in user 2, then posts fields built
 * from NEW, a new type 3 asset with product 102 owned by user 8, or A501, the stored asset 501,
 * and checks URLs, request attributes and stored rows. ids and form unpack the list attributes and
 * form bean the action leaves on the request.
 */
package com.adventnet.servicedesk.asset.action;

import static com.adventnet.servicedesk.asset.action.AddWorkstationActionTest.exec;
import static com.adventnet.servicedesk.asset.action.AddWorkstationActionTest.hasMessage;
import static com.adventnet.servicedesk.asset.action.AddWorkstationActionTest.id;
import static com.adventnet.servicedesk.asset.action.AddWorkstationActionTest.run;
import static com.adventnet.servicedesk.asset.action.AddWorkstationActionTest.signIn;
import static com.adventnet.servicedesk.asset.action.AddWorkstationActionTest.value;
import static com.adventnet.servicedesk.asset.action.AddWorkstationActionTest.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssetDefActionTest {

    /**
     * The empty assetID marks an add; state 2 comes with user 8 as owner, which the refusal test
     * shows state 2 requires.
     */
    static final String[] NEW = {"assetID", "", "typeId", "3", "componentID", "102", "assetName", "PRN-NEW", "vendorID", "20",
            "assetPrice", "350", "resourceState", "2", "assignedType", "Assign", "user", "8", "department", "0", "asset", "0",
            "site", "10", "location", "Floor 2"};

    /**
     * Matches stored asset 501, in state 1 with no user, so update tests change only what they
     * override through with.
     */
    static final String[] A501 = {"assetID", "501", "componentID", "102", "assetName", "PRN-01", "vendorID", "20",
            "assetPrice", "300", "resourceState", "1", "assignedType", "Assign", "user", "0", "department", "0", "asset", "0",
            "site", "10", "location", "Floor 4"};

    @BeforeEach
    void freshDatabase() throws Exception {
        DataAccess.reset();
        signIn(2L);
    }

    static String post(String... params) throws Exception {
        return run("/AssetDef.do", params);
    }

    /**
     * Every item in the attribute must be a CommonListForm and the attribute must be present, or
     * the cast or loop throws.
     */
    static List<String> ids(String attribute) {
        List<String> ids = new ArrayList<String>();
        for (Object item : (Collection) AddWorkstationActionTest.request.getAttribute(attribute)) {
            ids.add(((CommonListForm) item).getId());
        }
        return ids;
    }

    static AssetDefForm form() {
        return (AssetDefForm) AddWorkstationActionTest.request.getAttribute("assetDefForm");
    }

    @Test
    void newAssetFormListsProductsVendorsStatesAndRegions() throws Exception {
        // A new-asset form for type 3 is expected to list product 102, vendor 20, six resource
        // states and regions 0 and 1.
        assertEquals("/jsp/AssetDef.jsp", run("/AssetDef.do?typeId=3"));
        assertEquals(List.of("102"), ids("componentArrayList"));
        assertEquals(List.of("20"), ids("vendorList"));
        assertEquals(6, ids("ResourceStates").size());
        assertEquals(List.of("0", "1"), ids("RegionList"));
    }

    @Test
    void aComponentProductMakesTheOwnershipAssociate() throws Exception {
        // For type 5 the ownership type becomes Associate both as an attribute and on the form,
        // and state 6 is left out of the state list.
        assertEquals("/jsp/AssetDef.jsp", run("/AssetDef.do?typeId=5&ciTypeId=5"));
        assertEquals("Associate", AddWorkstationActionTest.request.getAttribute("OwnershipType"));
        assertEquals("Associate", form().getAssignedType());
        assertFalse(ids("ResourceStates").contains("6"));
    }

    @Test
    void addStoresTheAssetWithOwnerSiteCostAndDepreciation() throws Exception {
        // Asset-level depreciation with useful life 3 and salvage 30; the redirect uses the same
        // wsId parameter as workstations, so id can read it.
        String url = post(with(NEW, "addAsset", "Add", "assetBarCode", "BC-7", "enableDepreciation", "on",
                "configureDepreciation", "assetLevel", "depreciationTypeId", "1", "salvageValue", "30",
                "depreciationTypeRadio", "UsefulLife", "usefulLife", "3"));
        assertTrue(url.startsWith("/jsp/Result.jsp?wsId="), url);
        assertTrue(hasMessage("successMessages", "sdp.inventory.assetDefAction.addSuccess"));
        Long asset = id(url);
        assertEquals(8L, value("SELECT USERID FROM ResourceOwner WHERE RESOURCEID = ?", asset));
        assertEquals(10L, value("SELECT SITEID FROM ResourceLocation WHERE RESOURCEID = ?", asset));
        assertEquals(350.0, value("SELECT COST FROM ResourceCost WHERE RESOURCEID = ?", asset));
        assertEquals("BC-7", value("SELECT BARCODE FROM Barcodes WHERE RESOURCEID = ?", asset));
        assertEquals(3L, value("SELECT d.USEFULLIFE FROM ResourceDepreciation r JOIN DepreciationDetails d ON d.DEPRECIATIONID = r.DEPRECIATIONID WHERE r.RESOURCEID = ?", asset));
        assertTrue((Long) value("SELECT COUNT(*) FROM ResourceDepreciationValue WHERE RESOURCEID = ?", asset) > 0);
    }

    @Test
    void saveAndAddNewStoresTheAssetAndGivesTheFormForTheNextOne() throws Exception {
        // addBulkAsset saves and stays on the form, handing back product 102 as compId; the owner
        // query confirms the asset was stored.
        assertEquals("/jsp/AssetDef.jsp", post(with(NEW, "addBulkAsset", "x")));
        assertEquals("true", AddWorkstationActionTest.request.getAttribute("SaveAndAddNew"));
        assertEquals("102", AddWorkstationActionTest.request.getAttribute("compId"));
        assertTrue(hasMessage("successMessages", "sdp.inventory.assetDefAction.addSuccess"));
        assertEquals(8L, value("SELECT o.USERID FROM ResourceOwner o JOIN Resources r ON r.RESOURCEID = o.RESOURCEID WHERE r.RESOURCENAME = 'PRN-NEW'"));
    }

    @Test
    void editFormBringsBackValuesCostsContractAndBarcode() throws Exception {
        // The barcode is inserted directly so the edit form has one to read back for 501.
        exec("INSERT INTO Barcodes (RESOURCEID, BARCODE) VALUES (501, 'BC-0501')");
        assertEquals("/jsp/AssetDef.jsp", run("/AssetDef.do?assetID=501"));
        assertEquals("PRN-01", form().getAssetName());
        assertEquals("BC-0501", form().getAssetBarCode());
        assertEquals("300.00", form().getAssetPrice());
        // Contract name, contract status and total cost are request attributes, not form fields;
        // the total equals the 300 price.
        assertEquals("Annual Hardware Support", AddWorkstationActionTest.request.getAttribute("contractName"));
        assertEquals("Active", AddWorkstationActionTest.request.getAttribute("contractStatus"));
        assertEquals(300.0, AddWorkstationActionTest.request.getAttribute("totalCost"));
    }

    @Test
    void updateWithDepreciationOnThenOff() throws Exception {
        // DeclinePercent 25 is expected to be stored as a 25.0 depreciation percent; the second
        // update without enableDepreciation removes it and clears the flag.
        assertEquals("/jsp/Result.jsp?wsId=501", post(with(A501, "updateAsset", "Update", "enableDepreciation", "on",
                "configureDepreciation", "assetLevel", "depreciationTypeId", "2", "salvageValue", "20",
                "depreciationTypeRadio", "DeclinePercent", "declinePercent", "25")));
        assertTrue(hasMessage("successMessages", "sdp.inventory.assetDefAction.updateSuccess"));
        assertEquals("Floor 4", value("SELECT LOCATION FROM ResourceLocation WHERE RESOURCEID = 501"));
        assertEquals(25.0, value("SELECT d.DEPRECIATIONPERCENT FROM ResourceDepreciation r JOIN DepreciationDetails d ON d.DEPRECIATIONID = r.DEPRECIATIONID WHERE r.RESOURCEID = 501"));
        assertEquals("/jsp/Result.jsp?wsId=501", post(with(A501, "updateAsset", "Update")));
        assertEquals(0L, value("SELECT COUNT(*) FROM ResourceDepreciation WHERE RESOURCEID = 501"));
        assertEquals(false, value("SELECT ISDEPRECIATIONCONFIGURED FROM Resources WHERE RESOURCEID = 501"));
    }

    @Test
    void attachedAssetAndUDFValuesComeBackInTheEditForm() throws Exception {
        // Adds an asset associated with 501 instead of a user and with one UDF field, then opens
        // it for edit; the UDF value comes back through the form's CI data map under the posted
        // field name.
        Long asset = id(post(with(NEW, "addAsset", "Add", "assignedType", "Associate", "user", "0", "asset", "501",
                "UDF_Resource_Fields_UDF_CHAR1", "CC-9")));
        assertEquals("/jsp/AssetDef.jsp", run("/AssetDef.do?assetID=" + asset));
        assertEquals("501", form().getAsset());
        assertEquals("Associate", form().getAssignedType());
        assertEquals("CC-9", form().getAllCIDataHash().get("UDF_Resource_Fields_UDF_CHAR1"));
    }

    @Test
    void refusalsAndFailuresAreReported() throws Exception {
        signIn(3L);
        assertEquals("/jsp/Result.jsp?view=AuthError", run("/AssetDef.do?typeId=3"));
        signIn(2L);
        // Each failed add re-shows the form with a message: a used barcode, vendor 21, no owner in
        // state 2, a non-numeric salvage value; the PRN-NEW count at the end confirms none was
        // stored.
        assertEquals("/jsp/AssetDef.jsp", post(with(NEW, "addAsset", "Add", "assetBarCode", "BC-0500")));
        assertTrue(hasMessage("failureMessages", "ae.barcode.assetDefAction.barcodeAlreadyExist"));
        post(with(NEW, "addAsset", "Add", "vendorID", "21"));
        assertTrue(hasMessage("failureMessages", "sdp.inventory.assetDefAction.addException"));
        post(with(NEW, "addAsset", "Add", "user", "0"));
        assertTrue(hasMessage("failureMessages", "sdp.inventory.listview.state.ownermandatory"));
        post(with(NEW, "addAsset", "Add", "enableDepreciation", "on", "configureDepreciation", "assetLevel",
                "salvageValue", "abc"));
        assertTrue(hasMessage("failureMessages", "sdp.inventory.assetDefAction.addException"));
        // Product 100 in state 1 is expected to fail the licence check.
        post(with(NEW, "addAsset", "Add", "componentID", "100", "resourceState", "1", "assetName", "WS-X"));
        assertEquals("true", AddWorkstationActionTest.request.getAttribute("license_failed"));
        // Workstation 500 is put in state 4 directly; updating it to A501's state 1 is refused by
        // the licence check and the state stays 4, while keeping state 4 lets the rename through
        // to SystemInfo. componentID is set to null through with.
        exec("UPDATE Resources SET RESOURCESTATEID = 4 WHERE RESOURCEID = 500");
        post(with(A501, "updateAsset", "Update", "assetID", "500", "componentID", null, "vendorID", "0"));
        assertEquals("true", AddWorkstationActionTest.request.getAttribute("license_failed"));
        assertEquals(4L, value("SELECT RESOURCESTATEID FROM Resources WHERE RESOURCEID = 500"));
        post(with(A501, "updateAsset", "Update", "assetID", "500", "componentID", null, "vendorID", "0",
                "resourceState", "4", "assetName", "WS-2"));
        assertEquals("WS-2", value("SELECT WORKSTATIONNAME FROM SystemInfo WHERE WORKSTATIONID = 500"));
        // Moving 501 to state 2 without a user is refused, and its state stays 1.
        post(with(A501, "updateAsset", "Update", "resourceState", "2"));
        assertTrue(hasMessage("failureMessages", "sdp.inventory.listview.state.ownermandatory"));
        assertEquals(1L, value("SELECT RESOURCESTATEID FROM Resources WHERE RESOURCEID = 501"));
        assertEquals(0L, value("SELECT COUNT(*) FROM Resources WHERE RESOURCENAME = 'PRN-NEW'"));
        // An unknown asset id sends the user to the asset list view with the noAsset message.
        assertEquals("/jsp/Result.jsp?view=assetListView", run("/AssetDef.do?assetID=9999"));
        assertTrue(hasMessage("failureMessages", "sdp.inventory.assetDefAction.noAsset"));
    }
}
