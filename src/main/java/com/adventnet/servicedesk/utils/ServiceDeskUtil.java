/*
 * Gathers servlet and data helpers for the service desk: request messages, id/name lists, error
 * name, code and text lookups, user and product flags read from SDUser and GlobalConfig, user,
 * department and site lists, recent items and user-defined fields. Methods that take no user id
 * use the user that MDHThreadLocal holds for the current thread, so it has to be set first.
 * Queries go through DataAccessUtil, DBUtilities and GlobalConfigUtil, while the private eq,
 * sdUserValue, isSet and toHashtable helpers build the criteria and shape the rows. The UDF
 * methods chain: getUserDefinedFields lists the fields, storedUDFValues reads one row of values
 * keyed by FORMNAME, and the others copy those values into the fields or into a form's map.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ServiceDeskUtil {

    /**
     * Maps error names to the persistence layer's numeric codes, and getAdventNetErrorString
     * searches this map in reverse. Map.of iterates in no set order, so the reverse search returns
     * the first name it meets with that code.
     */
    private static final Map<String, Integer> ERROR_CODES = Map.of(
            "ER_DUP_ENTRY", ErrorCodes.ER_DUP_ENTRY,
            "ER_NO_REFERENCED_ROW", ErrorCodes.ER_NO_REFERENCED_ROW,
            "ER_BAD_NULL_ERROR", ErrorCodes.ER_BAD_NULL_ERROR,
            "ER_NO_DATA_EXISTS", ErrorCodes.ER_NO_DATA_EXISTS,
            "ER_LICENSE_WSCOUNT_VIOLATION", ErrorCodes.ER_LICENSE_WSCOUNT_VIOLATION,
            "ER_WS_ALREADY_DISCOVERED", ErrorCodes.ER_WS_ALREADY_DISCOVERED);

    /**
     * Readable text for each name in ERROR_CODES, keyed the same way. APIServlet.errorMessage
     * shows it for a DataAccessException whose code is listed.
     */
    private static final Map<String, String> ERROR_MESSAGES = Map.of(
            "ER_DUP_ENTRY", "A record with the same value already exists",
            "ER_NO_REFERENCED_ROW", "A record it refers to does not exist",
            "ER_BAD_NULL_ERROR", "A mandatory value is missing",
            "ER_NO_DATA_EXISTS", "The data does not exist",
            "ER_LICENSE_WSCOUNT_VIOLATION", "The licensed number of assets has been reached",
            "ER_WS_ALREADY_DISCOVERED", "The workstation has already been discovered");

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Success messages always go to the session as well, so they survive a redirect.
     */
    public static void addSuccessMessage(HttpServletRequest request, String message) {
        addMessage(request, "successMessages", message, true);
    }

    /**
     * Messages are kept as a Vector in the request attribute; with keepForRedirect the session holds the same
     * Vector under the same name, for the page after a redirect (which shows it once and removes it).
     */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean keepForRedirect) {
        addMessage(request, "failureMessages", message, keepForRedirect);
    }

    /**
     * Creates the request's Vector on first use, so later messages in the same request join it.
     */
    private static void addMessage(HttpServletRequest request, String name, String message, boolean keep) {
        Vector<String> messages = (Vector<String>) request.getAttribute(name);
        if (messages == null) {
            messages = new Vector<String>();
            request.setAttribute(name, messages);
        }
        // Skips a message already present, so the same text added twice shows once.
        if (!messages.contains(message)) {
            messages.add(message);
        }
        if (keep) {
            request.getSession().setAttribute(name, messages);
        }
    }

    /** The map's entries, ordered by key, as id/name pairs under the request attribute. */
    public static ArrayList getAsArrayList(HashMap map, HttpServletRequest request, String attributeName) {
        // TreeMap sorts by the keys' natural order, so the keys must be non-null and comparable
        // with each other. For example, {3:"c", 1:"a"} becomes [1/a, 3/c], and the caller's map
        // stays unchanged.
        ArrayList list = toList(new TreeMap(map));
        request.setAttribute(attributeName, list);
        return list;
    }

    /**
     * Keeps the map's own iteration order. String.valueOf turns a null key or value into the text
     * "null".
     */
    public static ArrayList<CommonListForm> toList(Map<?, ?> map) {
        ArrayList<CommonListForm> list = new ArrayList<CommonListForm>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            CommonListForm item = new CommonListForm();
            item.setId(String.valueOf(entry.getKey()));
            item.setName(String.valueOf(entry.getValue()));
            list.add(item);
        }
        return list;
    }

    public String getAdventNetErrorString(Integer errorCode) {
        // Linear search over the values, with equals called on the stored Integer, so a null
        // errorCode matches nothing and the method returns null.
        for (Map.Entry<String, Integer> entry : ERROR_CODES.entrySet()) {
            if (entry.getValue().equals(errorCode)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public int getAdventNetErrorCode(String errorName) {
        // Unboxing the map result throws NullPointerException for a name that is not in
        // ERROR_CODES.
        return ERROR_CODES.get(errorName);
    }

    public String getAdventNetErrorMsg(String errorName) {
        // Returns null for a name that is not in the table.
        return ERROR_MESSAGES.get(errorName);
    }

    public Long getUserId() {
        // Returns null when no user is set on the current thread.
        return MDHThreadLocal.getUserId();
    }

    public Long getLoggedInUserID(HttpServletRequest request) {
        // Ignores the request and takes the user from the thread, as getUserId does.
        return getUserId();
    }

    public String getUserTabMapValue() throws Exception {
        // Returns the TABNAME of the first UserTabMap row for the current user.
        return (String) DBUtilities.getInstance().getResultObject("UserTabMap", eq("UserTabMap", "USERID", getUserId()), "TABNAME");
    }

    public Long getUserOrgID(Long userId) throws Exception {
        // Returns the ORG_ID from the user's SDUser row.
        return (Long) sdUserValue(userId, "ORG_ID");
    }

    public boolean isUserContainsRole(String role) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
        // The inner join to AaaRole by ROLE_ID lets the criteria match the role by its NAME.
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
        query.setCriteria(eq("AaaAuthorizedRole", "USER_ID", getUserId())
                .and(eq("AaaRole", "NAME", role)));
        // True when the current user has at least one authorized-role row for that role.
        return !DataAccessUtil.getInstance().get(query).isEmpty();
    }

    public boolean isRestrictedAccess() throws Exception {
        // A null ISRESTRICTED value counts as unrestricted.
        return Boolean.TRUE.equals(sdUserValue(getUserId(), "ISRESTRICTED"));
    }

    public boolean isMSPLicense() throws Exception {
        // Product flags are on only when the Product category value is exactly "true".
        return isSet("MSPLicense", "Product");
    }

    public boolean isAssetBuild() throws Exception {
        return isSet("AssetBuild", "Product");
    }

    public boolean isServiceDeskBuild() throws Exception {
        return isSet("ServiceDeskBuild", "Product");
    }

    /** Modules are on unless their GlobalConfig row (category Modules) says false. */
    public boolean isModuleEnabled(String moduleName) throws Exception {
        // A null value, or any text other than exactly "false" (such as "FALSE"), keeps the module
        // on.
        return !"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(moduleName, "Modules"));
    }

    public Long getSystemUser() throws Exception {
        // Long.valueOf throws NumberFormatException when the value is null or not numeric.
        return Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SystemUser", "Users"));
    }

    /** Active users, id to name. */
    public Hashtable getAllUser() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        // The inner join keeps only AaaUser rows that have an SDUser row, and the criteria then
        // filters them to STATUS ACTIVE. Keys are USER_ID and values are FIRST_NAME.
        query.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
        query.setCriteria(eq("SDUser", "STATUS", "ACTIVE"));
        return toHashtable(DataAccessUtil.getInstance().get(query), "AaaUser", "USER_ID", "FIRST_NAME");
    }

    public Hashtable getOrgDepartments() throws Exception {
        // Null criteria returns every department, mapped from DEPTID to DEPTNAME.
        return toHashtable(DataAccessUtil.getInstance().get("DepartmentDefinition", null), "DepartmentDefinition", "DEPTID", "DEPTNAME");
    }

    /**
     * Sites by name (id to name), at most limit of them; a restricted technician gets only the sites he is assigned
     * to. Every caller passes no search and no region.
     */
    public HashMap<Long, String> getAllSitesToSelect(Long userId, Integer limit, String search, Long regionId,
            boolean associatedSitesOnly) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        // Joins SDOrganization on SITEID = ORG_ID, where the site's NAME is read.
        query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
        // For a restricted user, an extra join on TechnicianSite limits the result to that user's
        // sites. For any other user the query has no criteria, so every site qualifies.
        if (Boolean.TRUE.equals(sdUserValue(userId, "ISRESTRICTED"))) {
            query.addJoin(new Join("SiteDefinition", "TechnicianSite", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
            query.setCriteria(eq("TechnicianSite", "USERID", userId));
        }
        query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
        // The Range starts at the first row and takes at most limit rows, after the ascending sort
        // by NAME.
        query.setRange(new Range(1, limit));
        // LinkedHashMap keeps the query's NAME order, even though the declared type is HashMap.
        HashMap<Long, String> sites = new LinkedHashMap<Long, String>();
        for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("SDOrganization"); rows.hasNext();) {
            Row row = rows.next();
            sites.put(row.getLong("ORG_ID"), row.getString("NAME"));
        }
        return sites;
    }

    /** Keeps the time the user last opened the item. */
    public void updateRecentItemsList(Long itemId, String module, Long userId) throws Exception {
        Criteria criteria = eq("RecentItems", "USERID", userId)
                .and(eq("RecentItems", "MODULE", module)).and(eq("RecentItems", "ITEMID", itemId));
        DataObject dataObject = DataAccessUtil.getInstance().get("RecentItems", criteria);
        // Takes the row for this user, module and item, or adds a new one when none exists, so
        // each such triple keeps a single row.
        Row row = dataObject.getFirstRow("RecentItems");
        if (row == null) {
            row = new Row("RecentItems");
            row.set("USERID", userId);
            row.set("MODULE", module);
            row.set("ITEMID", itemId);
            dataObject.addRow(row);
        }
        // Both paths stamp the current time. updateRow marks the row as changed, and update then
        // writes the DataObject back.
        row.set("ACCESSEDTIME", System.currentTimeMillis());
        dataObject.updateRow(row);
        DataAccessUtil.getInstance().update(dataObject);
    }

    /**
     * The UDFs of the table in display order, one HashMap each: the UDFDefinition columns (COLUMNNAME, LABEL,
     * DATATYPE, FIELDTYPE, DEFAULTVALUE, ISMANDATORY, ...), FORMNAME (the form field, "UDF_" + table + "_" + column)
     * and VALUE (here the default value).
     */
    public Vector getUserDefinedFields(String udfTable) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UDFDefinition"));
        query.setCriteria(eq("UDFDefinition", "TABLENAME", udfTable));
        // Ascending DISPLAYORDER sets the order of the returned fields.
        query.addSortColumn(new SortColumn(Column.getColumn("UDFDefinition", "DISPLAYORDER"), true));
        Vector<HashMap<String, Object>> fields = new Vector<HashMap<String, Object>>();
        for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("UDFDefinition"); rows.hasNext();) {
            Row row = rows.next();
            HashMap<String, Object> field = new HashMap<String, Object>();
            // Copies every UDFDefinition column under its own name, then adds FORMNAME and VALUE.
            // For example, table Workstation_Fields with column CHAR1 gives FORMNAME
            // UDF_Workstation_Fields_CHAR1.
            for (String column : row.getColumns()) {
                field.put(column, row.get(column));
            }
            field.put("FORMNAME", "UDF_" + udfTable + "_" + row.get("COLUMNNAME"));
            field.put("VALUE", row.get("DEFAULTVALUE"));
            fields.add(field);
        }
        return fields;
    }

    /** As getUserDefinedFields, with VALUE the resource's stored value (null when it has none). */
    public Vector getUDFWithValues(String udfTable, String resourceId) throws Exception {
        Vector<HashMap<String, Object>> fields = getUserDefinedFields(udfTable);
        // Long.valueOf parses resourceId, so an id that is not numeric throws
        // NumberFormatException.
        Map<String, String> values = storedUDFValues(udfTable, fields, Long.valueOf(resourceId));
        for (HashMap<String, Object> field : fields) {
            // A field with no stored value gets VALUE null, which replaces its default.
            field.put("VALUE", values.get(field.get("FORMNAME")));
        }
        return fields;
    }

    /** Puts the resource's stored UDF values into the form's data map, keyed by the fields' FORMNAME. */
    public void setUDFColumValues(String udfTable, Vector udfVector, Long resourceId, AssetDefForm form) throws Exception {
        // Reuses the form's existing map, or a new one when that map is null. Stored values
        // overwrite any keys the map already has.
        form.setAllCIDataHash(withUDFValues(form.getAllCIDataHash(), storedUDFValues(udfTable, udfVector, resourceId)));
    }

    public void setUDFColumValues(String udfTable, Vector udfVector, Long resourceId, AddWorkstationForm form) throws Exception {
        form.setAllCIDataHash(withUDFValues(form.getAllCIDataHash(), storedUDFValues(udfTable, udfVector, resourceId)));
    }

    public void setAssetUDFColumValues(String udfTable, Vector udfVector, Long resourceId, AddWorkstationForm form) throws Exception {
        // Behaves the same as setUDFColumValues for a workstation form.
        setUDFColumValues(udfTable, udfVector, resourceId, form);
    }

    private static HashMap withUDFValues(HashMap target, Map<String, String> values) {
        // Changes and returns the given map when there is one, so the form's own map object gains
        // the values.
        HashMap result = target == null ? new HashMap() : target;
        result.putAll(values);
        return result;
    }

    /** FORMNAME to stored value (as text) of each field that has one. */
    private static Map<String, String> storedUDFValues(String udfTable, Vector fields, Long resourceId) throws Exception {
        // The Workstation_Fields table is keyed by WORKSTATIONID, and every other UDF table by
        // RESOURCEID.
        String keyColumn = "Workstation_Fields".equals(udfTable) ? "WORKSTATIONID" : "RESOURCEID";
        // Reads only the first matching row. When there is none, no field gets a value.
        Row row = DataAccessUtil.getInstance().get(udfTable, eq(udfTable, keyColumn, resourceId)).getFirstRow(udfTable);
        Map<String, String> values = new HashMap<String, String>();
        for (Object fieldObject : fields) {
            Map field = (Map) fieldObject;
            Object value = row == null ? null : row.get((String) field.get("COLUMNNAME"));
            // Null values are left out, so a later get on their FORMNAME returns null.
            if (value != null) {
                values.put((String) field.get("FORMNAME"), value.toString());
            }
        }
        return values;
    }

    private boolean isSet(String parameter, String category) throws Exception {
        // Only the exact text "true" counts, so a null value or "TRUE" gives false.
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
    }

    private static Object sdUserValue(Long userId, String column) throws Exception {
        // Returns the first value of the column among the user's SDUser rows.
        return DBUtilities.getInstance().getResultObject("SDUser", eq("SDUser", "USERID", userId), column);
    }

    private static Criteria eq(String table, String column, Object value) {
        // Builds the equality criteria on table.column used by the queries in this class.
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static Hashtable toHashtable(DataObject dataObject, String table, String keyColumn, String valueColumn) {
        Hashtable<Long, String> result = new Hashtable<Long, String>();
        for (Iterator<Row> rows = dataObject.getRows(table); rows.hasNext();) {
            Row row = rows.next();
            // Keys are read with getLong and values with getString. Hashtable rejects null keys
            // and values, so a row with a null in either column throws NullPointerException.
            result.put(row.getLong(keyColumn), row.getString(valueColumn));
        }
        return result;
    }
}
