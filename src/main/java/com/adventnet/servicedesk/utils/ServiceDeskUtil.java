package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.ErrorCodes;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ServiceDeskUtil {

    /** Request attribute holding the success messages (ArrayList of String) shown to the user. */
    public static final String SUCCESS_MESSAGES = "successMessages";

    /** Request attribute holding the failure messages (ArrayList of String) shown to the user. */
    public static final String FAILURE_MESSAGES = "failureMessages";

    private static final Map<String, Integer> ERROR_CODES = Map.of(
            "ER_DUP_ENTRY", ErrorCodes.ER_DUP_ENTRY,
            "ER_NO_REFERENCED_ROW", ErrorCodes.ER_NO_REFERENCED_ROW,
            "ER_BAD_NULL_ERROR", ErrorCodes.ER_BAD_NULL_ERROR,
            "ER_NO_DATA_EXISTS", ErrorCodes.ER_NO_DATA_EXISTS,
            "ER_LICENSE_WSCOUNT_VIOLATION", ErrorCodes.ER_LICENSE_WSCOUNT_VIOLATION,
            "ER_WS_ALREADY_DISCOVERED", ErrorCodes.ER_WS_ALREADY_DISCOVERED);

    private static final Map<String, String> ERROR_MESSAGES = Map.of(
            "ER_DUP_ENTRY", "A record with the same value already exists",
            "ER_NO_REFERENCED_ROW", "A record it refers to does not exist",
            "ER_BAD_NULL_ERROR", "A mandatory value is missing",
            "ER_NO_DATA_EXISTS", "The data does not exist",
            "ER_LICENSE_WSCOUNT_VIOLATION", "The licensed number of assets has been reached",
            "ER_WS_ALREADY_DISCOVERED", "The workstation has already been discovered");

    private static ServiceDeskUtil instance;

    private ServiceDeskUtil() {
    }

    public static synchronized ServiceDeskUtil getInstance() {
        if (instance == null) {
            instance = new ServiceDeskUtil();
        }
        return instance;
    }

    public static void addSuccessMessage(HttpServletRequest request, String message) {
        addMessage(request, SUCCESS_MESSAGES, message, true);
    }

    /**
     * @param append false replaces the failure messages added so far in this request
     */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean append) {
        addMessage(request, FAILURE_MESSAGES, message, append);
    }

    private static void addMessage(HttpServletRequest request, String attributeName, String message,
            boolean append) {
        ArrayList<String> messages = (ArrayList<String>) request.getAttribute(attributeName);
        if (messages == null || !append) {
            messages = new ArrayList<String>();
            request.setAttribute(attributeName, messages);
        }
        if (!messages.contains(message)) {
            messages.add(message);
        }
    }

    /**
     * Puts the map's entries, ordered by key, under the request attribute as a list of id/name
     * pairs (CommonListForm).
     */
    public static ArrayList getAsArrayList(HashMap map, HttpServletRequest request, String attributeName) {
        ArrayList<CommonListForm> list = new ArrayList<CommonListForm>();
        for (Object entryObject : new TreeMap(map).entrySet()) {
            Map.Entry entry = (Map.Entry) entryObject;
            CommonListForm item = new CommonListForm();
            item.setId(String.valueOf(entry.getKey()));
            item.setName(String.valueOf(entry.getValue()));
            list.add(item);
        }
        request.setAttribute(attributeName, list);
        return list;
    }

    /** The name of the error code, or null when it has none. */
    public String getAdventNetErrorString(Integer errorCode) {
        for (Map.Entry<String, Integer> entry : ERROR_CODES.entrySet()) {
            if (entry.getValue().equals(errorCode)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public int getAdventNetErrorCode(String errorName) {
        return ERROR_CODES.get(errorName);
    }

    public String getAdventNetErrorMsg(String errorName) {
        return ERROR_MESSAGES.get(errorName);
    }

    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }

    public Long getLoggedInUserID(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public String getUserTabMapValue() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getUserOrgID(Long userId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Vector getUserDefinedFields(String udfTable) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Vector getUDFWithValues(String udfTable, String resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void setUDFColumValues(String udfTable, Vector udfVector, Long resourceId, AssetDefForm form)
            throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void setUDFColumValues(String udfTable, Vector udfVector, Long resourceId, AddWorkstationForm form)
            throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void setAssetUDFColumValues(String udfTable, Vector udfVector, Long resourceId, AddWorkstationForm form)
            throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isUserContainsRole(String role) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isRestrictedAccess() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isMSPLicense() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isAssetBuild() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isServiceDeskBuild() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isModuleEnabled(String moduleName) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getSystemUser() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Hashtable getAllUser() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Hashtable getOrgDepartments() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * The sites (id to name, in order) the user may choose, at most limit of them.
     */
    public HashMap<Long, String> getAllSitesToSelect(Long userId, Integer limit, String searchString,
            Long regionId, boolean associatedSitesOnly) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void updateRecentItemsList(Long itemId, String module, Long userId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
