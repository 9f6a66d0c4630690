package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {

    private static CMDBUtil instance;

    private CMDBUtil() {
    }

    public static synchronized CMDBUtil getInstance() {
        if (instance == null) {
            instance = new CMDBUtil();
        }
        return instance;
    }

    public static Long getCITypeIdForComponent(Long componentId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * Formats the time (milliseconds) with the pattern in the user's time zone; the fallback when
     * there is no time.
     */
    public static String getClientTime(Long userId, Long time, String fallback, String pattern) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isCMDBEnabled(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getConfigurationItemID(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getConfigurationItemID(String resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getCITypeId(Long ciId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getCITypeId(String ciTypeName) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * The current name of the CI type that was created under the given name.
     */
    public String getEditedCIType(String ciTypeName) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public HashMap getCIAttributeValuesAsHashMap(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public DataObject handleAddCI(AddWorkstationForm form) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public DataObject handleAddCI(AssetDefForm form) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * Builds the CI history rows of the pending update and keeps them in the form's ciHisDetailsDO.
     */
    public void constructDOForCIhistoryInfo(AddWorkstationForm form, Long ciId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public DataObject updateCIDetails(AddWorkstationForm form) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public DataObject updateCIDetails(AssetDefForm form) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getCITypeIdForResource(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isServerForCIType(Long ciTypeId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Vector getCITypeAttributesWithValues(Long ciTypeId, HttpServletRequest request, Long ciId)
            throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Vector getCITypeAttributesWithValues(Long ciTypeId, HttpServletRequest request, Long ciId,
            ArrayList excludedColumns, boolean isWorkstationForm) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Vector getCITypeAttributes(Long ciTypeId, HttpServletRequest request, ArrayList excludedColumns)
            throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public HashMap getFormNameVsTableName(HashMap formNameVsTableName, Vector formFieldIds) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public String getCIType(Long ciTypeId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getComponentTypeIdForCITypeId(Long ciTypeId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getResourceID(Long ciId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getCIIDForResourceId(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getCIIDForUser(Long userId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getCIIDForDepartment(Long departmentId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * Adds to the DataObject the CMDB rows linking the asset's CI to its owner's CI.
     */
    public void addAssetOwnerDetails(DataObject dataObject, Long assetCiId, Long ownerCiId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
