package com.adventnet.servicedesk.asset.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class AssetUtil {

    private static final long BYTES_IN_GB = 1024L * 1024L * 1024L;

    private static AssetUtil instance;

    private AssetUtil() {
    }

    public static synchronized AssetUtil getInstance() {
        if (instance == null) {
            instance = new AssetUtil();
        }
        return instance;
    }

    public static void addSuccessMessage(HttpServletRequest request, String message) {
        ServiceDeskUtil.addSuccessMessage(request, message);
    }

    public static void addFailureMessage(HttpServletRequest request, String message) {
        ServiceDeskUtil.addFailureMessage(request, message, true);
    }

    /**
     * Reports the message that the table holds for the name of the error code, or its
     * "Default_Message" when the code has no name or the table no message for it.
     */
    public static void handleException(int errorCode, HttpServletRequest request, Hashtable messages) {
        String errorName = ServiceDeskUtil.getInstance().getAdventNetErrorString(errorCode);
        Object message = errorName != null ? messages.get(errorName) : null;
        if (message == null) {
            message = messages.get("Default_Message");
        }
        addFailureMessage(request, (String) message);
    }

    public static void rollback() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isLicenseCountAvailable() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isUserAllowed(Long userId, Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public DataObject getResourceDO(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isActiveUser(Long userId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isAssetOwnedByInactiveUser(Long assetId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public DataObject getWorkstationInfo(Long workstationId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public DataObject getDetailsForTables(Long workstationId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public DataObject getHWInfo(String[] tables, Long workstationId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public String getComponentName(Long componentId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public DataObject getResourceDetails(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public DataObject getProductDetails(Long componentId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public String getNumberInDecimalFormat(Double number) {
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(number);
    }

    /**
     * Sizes (memory, disk capacity) are stored in bytes.
     */
    public String convertIntoGB(Long bytes) {
        return getNumberInDecimalFormat((double) bytes / BYTES_IN_GB);
    }

    public boolean isAssetAttached(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public HashMap getAllWSServerComponent() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public ArrayList getResourceState() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public ArrayList getAllWSAndServerModel() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public ArrayList getAllWSModel() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public ArrayList getDomains() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public String getComponentType(Long componentId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getComponentTypeId(String componentType) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isComponent(Long componentId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Hashtable getAllComponentWithoutWorkstationAndSW(String componentTypeId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public ArrayList getAsArrayList(Hashtable map, HttpServletRequest request, String attributeName) {
        return ServiceDeskUtil.getAsArrayList(new HashMap(map), request, attributeName);
    }

    public void setAllocateTo(HttpServletRequest request, String attributeName, Long orgId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Hashtable getAllWorkstation() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isAsset(Long id) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Hashtable getAllRegions() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getParentResourceID(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public ArrayList<Long> getAssociatedResources(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void deleteInstalledSoftwares(Long workstationId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getResourceStateId(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * Changes the state of the resource and returns the id of the new state history row.
     */
    public Long handleState(boolean isBulk, Long resourceId, Long stateId, Long userId, boolean clearOwnership,
            String comment) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void handleState(Long resourceId, Long stateId, Long userId, boolean clearOwnership) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void handleState(Long resourceId, Long stateId, Long userId, boolean clearOwnership, String comment)
            throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public List<Long> getImmediateAssociatedResources(Long resourceId, Long siteId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void handleAssociationChange(Long resourceId, String parentResourceId, Long stateId, Long userId,
            Long newSiteId, Long oldSiteId, String comment) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isWorkstation(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
