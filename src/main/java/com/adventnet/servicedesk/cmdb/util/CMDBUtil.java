/*
 * Creates and updates assets and their configuration items (CIs) from the two asset forms, and
 * reads CI attributes back for display. A form is first copied into an Asset holding posted
 * strings. save then writes the Resources row and the dependent tables through single and multi,
 * where null means "not posted, keep" and "" means "cleared, remove". For an update, read first
 * loads the asset's rows into one DataObject, which save edits and writes. CI history for
 * workstation updates needs constructDOForCIhistoryInfo before updateCIDetails, which then
 * compares the stored values with the new ones.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {

    /**
     * Rows of these tables are keyed by RESOURCEID, and read loads them for every asset.
     */
    private static final String[] ASSET_TABLES = {"Resources", "ResourceLocation", "ResourceOwner",
            "ResourceAssociation", "ResourceLease", "Barcodes", "CI", "Resource_Fields"};

    /**
     * Rows of these tables are keyed by WORKSTATIONID, which takes the same id as RESOURCEID. read
     * loads them only when asked to, as updateCIDetails for the workstation form does.
     */
    private static final String[] WORKSTATION_TABLES = {"SystemInfo", "ProcessorInfo", "MotherBoardInfo",
            "HardDiskInfo", "MemoryInfo", "OsInfo", "NetworkInfo", "NetworkDnsInfo", "MonitorInfo", "KeyboardInfo",
            "MouseInfo", "SystemUserInfo", "SystemInfoDomain", "Workstation_Fields"};

    private static CMDBUtil instance;

    private CMDBUtil() {
    }

    /**
     * Created lazily on the first call. The method is synchronized so that concurrent first calls
     * share one instance. The class has no instance fields.
     */
    public static synchronized CMDBUtil getInstance() {
        if (instance == null) {
            instance = new CMDBUtil();
        }
        return instance;
    }

    /** The values of an asset as its form posts them (null = not posted, "" = cleared). */
    private static class Asset {
        /**
         * Ids arrive as strings and are converted by put when written. personal is set only from
         * the asset form and description only from the workstation form, so each form leaves the
         * other's column as it is.
         */
        String name, product, state, vendor, tag, serial, acquired, expiry, warranty, personal, site, location,
                assignedType, user, department, asset, leased, leaseStart, leaseEnd, barcode, price, ciType,
                description;
        /**
         * CI attribute values keyed CI_<TABLENAME>_<COLUMNNAME>. asset() never leaves this null.
         */
        Map data;
        /**
         * User-defined field values keyed by each field's form name.
         */
        Map<String, String> udfValues;
    }

    /**
     * Builds an equality criterion on the column. Callers chain further conditions with and().
     */
    public static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The column of the first row whose key column holds the value; null for a null value. */
    public static Object lookup(String table, String column, Object value, String resultColumn) throws Exception {
        return value == null ? null : DBUtilities.getInstance().getResultObject(table, eq(table, column, value), resultColumn);
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The first value with text, else "" when one was posted empty, else null. */
    private static String first(Object... values) {
        // For example, first(null, "  ", "x") returns "x", first(null, " ") returns "" and
        // first(null, null) returns null. Non-strings, such as a Long id, are taken by toString.
        String posted = null;
        for (Object value : values) {
            if (value != null && !blank(value.toString())) {
                return value.toString().trim();
            }
            // Remembers that some value was posted, even an empty one, so that "" rather than null
            // is returned.
            posted = posted == null && value != null ? "" : posted;
        }
        return posted;
    }

    /** Select ids "0" and "-1" mean none. */
    private static String none(String id) {
        // Any other id is returned untrimmed, so " 5" stays " 5"; put trims it when writing.
        return id == null ? null : id.trim().matches("0|-1") ? "" : id;
    }

    private static Object convert(String value, char type) throws Exception {
        // Parse failures throw NumberFormatException or ParseException, which fails the whole
        // save.
        switch (type) {
            case 'L':
                return Long.valueOf(value);
            case 'D':
                return Double.valueOf(value);
            case 'B':
                return Boolean.valueOf(value);
            case 'T':
                // Parsed in the JVM's default time zone into epoch milliseconds.
                return new SimpleDateFormat("yyyy-MM-dd").parse(value).getTime();
            case 'G':
                // Converts gigabytes to bytes at 2^30 per gigabyte, with rounding: "1.5" gives
                // 1610612736.
                return Math.round(Double.parseDouble(value) * 1073741824L);
            default:
                return value;
        }
    }

    /** Types: S text (also past the end of types), L long, D double, B boolean, T yyyy-MM-dd date, G gigabytes. */
    private static void put(Row row, String column, String value, String types, int index) throws Exception {
        if (value != null) {
            // A blank value sets the column to null. Otherwise the trimmed value is converted by
            // the type letter at index; for example, index 2 of "SLLLSSTTTB" is 'L'.
            row.set(column, blank(value) ? null : convert(value.trim(), index < types.length() ? types.charAt(index) : 'S'));
        }
    }

    /** The table's one row for the id: left alone when nothing was posted, removed when all was posted empty. */
    private static void single(DataObject d, String keyColumn, Long id, String table, String[] columns, String types,
            String... values) throws Exception {
        // values holds one entry per column, in order. When every value is null, nothing was
        // posted and an existing row stays as it is.
        if (first((Object[]) values) == null) {
            return;
        }
        // d holds only this asset's rows, so the table's first row is its row.
        Row row = d.getFirstRow(table);
        // When something was posted but all of it is blank, the row is deleted.
        if (first((Object[]) values).isEmpty()) {
            if (row != null) {
                d.deleteRow(row);
            }
            return;
        }
        // A new row gets the key column. Columns whose value is null stay unset.
        if (row == null) {
            row = new Row(table);
            row.set(keyColumn, id);
            d.addRow(row);
        }
        for (int i = 0; i < columns.length; i++) {
            put(row, columns[i], values[i], types, i);
        }
        d.updateRow(row);
    }

    /** The workstation's rows of the table, one per filled entry of the first array, when it was posted. */
    private static void multi(DataObject d, Long id, String table, String[] columns, String types, String[]... values)
            throws Exception {
        // The first array drives the row count. A null first array means the table was not posted,
        // and its rows stay.
        if (values[0] == null) {
            return;
        }
        // Otherwise every stored row goes and the rows are rebuilt, so a posted but empty list
        // clears the table.
        for (Iterator<Row> rows = d.getRows(table); rows.hasNext();) {
            d.deleteRow(rows.next());
        }
        for (int i = 0; i < values[0].length; i++) {
            if (!blank(values[0][i])) {
                Row row = new Row(table);
                row.set("WORKSTATIONID", id);
                for (int j = 0; j < columns.length; j++) {
                    // Processor types ["i5", "", "i7"] with speeds ["2400"] give two rows: i5 with
                    // SPEED 2400, and i7 with SPEED unset because index 2 is past the speeds
                    // array. The blank entry makes no row.
                    put(row, columns[j], values[j] != null && i < values[j].length ? values[j][i] : null, types, j);
                }
                d.addRow(row);
            }
        }
    }

    private Asset asset(AddWorkstationForm f) throws Exception {
        Asset a = new Asset();
        // A null CI data map becomes an empty one, so later get calls need no null check.
        a.data = f.getAllCIDataHash() == null ? new HashMap() : f.getAllCIDataHash();
        a.name = first(f.getWsName(), f.getCiName(), a.data.get("CI_CI_CINAME"));
        // The model attribute holds a COMPONENTID. Otherwise the model name from the form is
        // turned into one.
        a.product = first(a.data.get("CI_SystemInfo_MODEL"),
                f.getWsModel() == null ? null : CommonAssetUtil.getInstance().getComponentID(f.getWsModel()));
        a.state = f.getResourceState();
        a.vendor = f.getVendor();
        a.tag = f.getResourceTag();
        a.serial = f.getResourceSlNo();
        a.acquired = f.getAcqDate();
        a.expiry = f.getExpiryDate();
        a.warranty = f.getWarrantyExpDate();
        a.site = f.getSite();
        a.location = f.getLocation();
        a.assignedType = f.getAssignedType();
        a.user = f.getUser();
        a.department = f.getDepartment();
        a.asset = f.getAsset();
        a.leased = f.getIsLeased();
        a.leaseStart = f.getLeaseStart();
        a.leaseEnd = f.getLeaseEnd();
        a.barcode = f.getBarCode();
        a.price = f.getAssetPrice();
        a.description = f.getCiDescription();
        a.udfValues = f.getUdfValues();
        // The last fallback is the type id of the CI type that maps to the Server or Workstation
        // product type, under its current name.
        a.ciType = first(a.data.get("CI_CI_CITYPEID"), f.getCiTypeId(),
                getCITypeId(getEditedCIType("true".equals(f.getIsServer()) ? "Server" : "Workstation")));
        return a;
    }

    private Asset asset(AssetDefForm f) throws Exception {
        Asset a = new Asset();
        a.data = f.getAllCIDataHash() == null ? new HashMap() : f.getAllCIDataHash();
        a.name = first(f.getAssetName(), f.getCiName(), a.data.get("CI_CI_CINAME"));
        // The product attribute already holds a COMPONENTID. A select value of 0 or -1 counts as
        // cleared.
        a.product = first(a.data.get("CI_ComponentDefinition_COMPONENTNAME"), none(f.getComponentID()));
        a.state = f.getResourceState();
        a.vendor = f.getVendorID();
        a.tag = f.getAssetTag();
        a.serial = f.getAssetSerialNo();
        a.acquired = f.getAcqDate();
        a.expiry = f.getExpDate();
        a.warranty = f.getWarrantyExpDate();
        // Always "true" or "false", so ISPERSONAL is written on every save from this form.
        a.personal = String.valueOf("on".equals(f.getPersonalCheckbox()));
        a.site = f.getSite();
        a.location = f.getLocation();
        a.assignedType = f.getAssignedType();
        a.user = f.getUser();
        a.department = f.getDepartment();
        a.asset = f.getAsset();
        a.leased = f.getIsLeased();
        a.leaseStart = f.getLeaseStart();
        a.leaseEnd = f.getLeaseEnd();
        a.barcode = f.getAssetBarCode();
        a.price = f.getAssetPrice();
        a.udfValues = f.getUdfValues();
        // Long.valueOf needs the product to be a numeric id here.
        a.ciType = first(a.data.get("CI_CI_CITYPEID"), f.getCiTypeId(),
                blank(a.product) ? null : getCITypeIdForComponent(Long.valueOf(a.product)));
        return a;
    }

    /** The asset's rows (its purchase cost only among its costs; with the workstation tables when asked). */
    private DataObject read(Long id, boolean workstation) throws Exception {
        // Tables with no rows for the id are simply absent from d, which save and single read as
        // "none yet".
        DataObject d = new WritableDataObject();
        for (String table : ASSET_TABLES) {
            d.merge(DataAccess.get(table, eq(table, "RESOURCEID", id)));
        }
        // Only the purchase-cost row is loaded, so the ResourceCost row that save edits is that
        // one.
        d.merge(DataAccess.get("ResourceCost", eq("ResourceCost", "RESOURCEID", id).and(eq("ResourceCost",
                "RESOURCECOSTFACTORID", CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost")))));
        for (String table : workstation ? WORKSTATION_TABLES : new String[0]) {
            d.merge(DataAccess.get(table, eq(table, "WORKSTATIONID", id)));
        }
        return d;
    }

    private boolean isCountedInLicense(Long stateId) throws Exception {
        // A null state, or one not flagged as counted, is not counted.
        return Boolean.TRUE.equals(lookup("ResourceState", "RESOURCESTATEID", stateId, "COUNTEDINLICENSE"));
    }

    private void checkLicense() throws Exception {
        if (!AssetUtil.getInstance().isLicenseCountAvailable()) {
            ServiceDeskException sde = new ServiceDeskException(
                    ServiceDeskUtil.getInstance().getAdventNetErrorMsg("ER_LICENSE_WSCOUNT_VIOLATION"));
            sde.setErrorCode(ErrorCodes.ER_LICENSE_WSCOUNT_VIOLATION);
            throw sde;
        }
    }

    /**
     * Writes the asset held in d (empty for a new one): Resources first (a new row alone, so that a duplicate name
     * or a missing product, vendor or state fails before anything else is written), then in one write its
     * location, owner, lease, barcode, purchase cost, CI, the workstation rows, the CI attribute values and the
     * user-defined field values.
     */
    private DataObject save(DataObject d, Asset a, AddWorkstationForm workstation) throws Exception {
        Row resource = d.getFirstRow("Resources");
        boolean isNew = resource == null;
        Long state = blank(a.state) ? null : Long.valueOf(a.state.trim());
        // An update that posts no product falls back to the stored COMPONENTID for the license
        // check.
        String product = first(a.product, isNew ? null : resource.get("COMPONENTID"));
        // The license is checked only for a workstation or server, only when the new state is
        // counted, and only when the asset is new or its stored state was not counted. A
        // workstation or server means the workstation form was used, or the product's type is
        // Workstation or Server. Moving between two counted states does not check again. && binds
        // tighter than ||, so the product test matters only without the workstation form.
        if ((workstation != null || !blank(product) && Arrays.asList("Workstation", "Server").contains(
                AssetUtil.getInstance().getComponentType(Long.valueOf(product)))) && isCountedInLicense(state)
                && (isNew || !isCountedInLicense((Long) resource.get("RESOURCESTATEID")))) {
            checkLicense();
        }
        boolean ownership = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(state);
        boolean associate = "Associate".equals(a.assignedType);
        // With ownership enabled, an associated asset needs an asset id and any other asset needs
        // a user or a department. Ids 0 and -1 count as missing.
        if (ownership && blank(associate ? none(a.asset) : first(none(a.user), none(a.department)))) {
            throw new Exception("Asset state has mandated the ownership");
        }
        long now = System.currentTimeMillis();
        if (isNew) {
            resource = new Row("Resources");
            resource.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
            resource.set("CREATEDTIME", now);
            d.addRow(resource);
        }
        resource.set("LASTUPDATEDTIME", now);
        String[] columns = {"RESOURCENAME", "COMPONENTID", "RESOURCESTATEID", "VENDORID", "ASSETTAG", "SERIALNO",
                "ACQUISITIONDATE", "EXPIRYDATE", "WARRANTYEXPIRY", "ISPERSONAL"};
        // The types "SLLLSSTTTB" follow these values: name as text; product, state and vendor as
        // longs; tag and serial as text; three dates; and the personal flag as a boolean.
        String[] values = {a.name, a.product, a.state, none(a.vendor), a.tag, a.serial, a.acquired, a.expiry,
                a.warranty, a.personal};
        for (int i = 0; i < columns.length; i++) {
            put(resource, columns[i], values[i], "SLLLSSTTTB", i);
        }
        d.updateRow(resource);
        // For a new asset, d holds only the Resources row at this point. So this add writes that
        // row alone, and the RESOURCEID read next is the stored row's.
        if (isNew) {
            DataAccess.add(d);
        }
        Long id = (Long) resource.get("RESOURCEID");
        try {
            // A lease needs ownership and an isLeased value other than "false".
            boolean leased = ownership && a.leased != null && !"false".equals(a.leased);
            // With ownership off, the owner, association and lease values are all "", so single
            // deletes those rows.
            single(d, "RESOURCEID", id, "ResourceLocation", new String[] {"SITEID", "LOCATION"}, "L", none(a.site),
                    a.location);
            // With ownership on, the RESOURCEID value keeps the owner row. For an associated
            // asset, USERID and DEPTID are then set to null while the row stays.
            single(d, "RESOURCEID", id, "ResourceOwner", new String[] {"USERID", "DEPTID", "RESOURCEID"}, "LLL",
                    ownership && !associate ? none(a.user) : "", ownership && !associate ? none(a.department) : "",
                    ownership ? id.toString() : "");
            single(d, "RESOURCEID", id, "ResourceAssociation", new String[] {"ASSTTORESOURCEID"}, "L",
                    ownership && associate ? none(a.asset) : "");
            single(d, "RESOURCEID", id, "ResourceLease", new String[] {"STARTTIME", "ENDTIME"}, "LL",
                    leased ? a.leaseStart : "", leased ? a.leaseEnd : "");
            single(d, "RESOURCEID", id, "Barcodes", new String[] {"BARCODE"}, "", a.barcode);
            // A blank price is also passed as the cost factor, so both are null (row untouched) or
            // both are "" (row deleted). Otherwise the purchase-cost factor id goes with the
            // price.
            single(d, "RESOURCEID", id, "ResourceCost", new String[] {"COST", "RESOURCECOSTFACTORID"}, "DL", a.price,
                    blank(a.price) ? a.price : CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost").toString());
            boolean hasCI = d.containsTable("CI");
            // Without a stored CI or a known CI type, no CI row is made.
            if (hasCI || a.ciType != null) {
                // CITYPEID is set only on a new CI; null leaves an existing CI's type as it is.
                single(d, "RESOURCEID", id, "CI", new String[] {"CINAME", "CITYPEID", "DESCRIPTION"}, "SL", a.name,
                        hasCI ? null : a.ciType, a.description);
            }
            if (workstation != null) {
                saveWorkstation(d, id, a, workstation);
            } else if (d.containsTable("SystemInfo")) {
                put(d.getFirstRow("SystemInfo"), "WORKSTATIONNAME", a.name, "", 0);
                d.updateRow(d.getFirstRow("SystemInfo"));
            }
            saveCIAttributes(d, id, a.data, workstation != null);
            saveUDFValues(d, "RESOURCEID", id, "Resource_Fields", a.udfValues);
            if (workstation != null) {
                saveUDFValues(d, "WORKSTATIONID", id, "Workstation_Fields", a.udfValues);
            }
            // All dependent rows go out in this one write.
            DataAccess.update(d);
        } catch (Exception e) {
            // Only a new asset is undone, by deleting its Resources row. The exception is rethrown
            // in every case.
            if (isNew) {
                DataAccess.delete(eq("Resources", "RESOURCEID", id));
            }
            throw e;
        }
        // Costs are recalculated only after a successful write.
        AssetCostUtil.getInstance().updateAssetCosts(id, true);
        return d;
    }

    private void saveWorkstation(DataObject d, Long id, Asset a, AddWorkstationForm f) throws Exception {
        // Either the form's server flag or a CI type mapped to the Server product type marks the
        // asset as a server.
        boolean isServer = "true".equals(f.getIsServer()) || isServerForCIType((Long) d.getFirstValue("CI", "CITYPEID"));
        // ISSERVER is always posted, so SystemInfo is always written. MODEL stores the product's
        // name, not its id, and stays as it is when there is no product.
        single(d, "WORKSTATIONID", id, "SystemInfo", new String[] {"WORKSTATIONNAME", "ISSERVER", "MODEL", "SERVICETAG",
                "MANUFACTURER"}, "SB", a.name, String.valueOf(isServer),
                (String) lookup("ComponentDefinition", "COMPONENTID", blank(a.product) ? null : Long.valueOf(a.product),
                        "COMPONENTNAME"), f.getServiceTag(), f.getWsManufacturer());
        multi(d, id, "ProcessorInfo", new String[] {"CPUNAME", "SPEED", "NUMBEROFCORES", "VENDOR"}, "SLL",
                f.getProcessorType(), f.getProcessorSpeed(), f.getProcessorCore(), f.getProcessorManufacturer());
        multi(d, id, "MotherBoardInfo", new String[] {"PRODUCT", "SERIALNUMBER", "MANUFACTURER", "MOTHERBOARDMODEL",
                "VERSION", "PARTNUMBER", "PRIMARYBUSTYPE", "SECONDARYBUSTYPE", "DEVICESTATUS", "DESCRIPTION"}, "",
                f.getMotherboardProduct(), f.getMotherboardSerialNumber(), f.getMotherboardManufacturer(),
                f.getMotherboardModel(), f.getMotherboardVersion(), f.getMotherboardPartNo(),
                f.getMotherboardPrimaryBusType(), f.getMotherboardSecondaryBusType(), f.getMotherboardDeviceStatus(),
                f.getMotherboardDescription());
        // "G" converts the posted disk capacity from gigabytes to bytes. The model and serial
        // number are stored as text.
        multi(d, id, "HardDiskInfo", new String[] {"CAPACITY", "MODELNUMBER", "SERIALNUMBER"}, "G",
                f.getHardDiskCapacity(), f.getHardDiskModel(), f.getHardDiskSerialNumber());
        multi(d, id, "NetworkInfo", new String[] {"IPADDRESS", "MACADDRESS", "NICNAME", "GATEWAY", "NETWORK", "ISDHCP",
                "DHCPSERVER", "IPNETMASK"}, "", f.getIpAddress(), f.getMacAddress(), f.getNicInfo(), f.getGateway(),
                f.getNetAddress(), f.getDhcpEnabled(), f.getDhcpServer(), f.getIpNetmask());
        multi(d, id, "NetworkDnsInfo", new String[] {"DNSSERVERNAME"}, "", f.getDnsServer());
        multi(d, id, "MonitorInfo", new String[] {"MONITORTYPE", "MANUFACTURER", "SERIALNUMBER"}, "",
                f.getMonitorType(), f.getMonitorManufacturer(), f.getMonitorSerialNumber());
        // Both memory sizes are posted in gigabytes and stored in bytes.
        single(d, "WORKSTATIONID", id, "MemoryInfo", new String[] {"TOTALMEMORY", "VIRTUALMEMORY"}, "GG",
                f.getMemoryCapacity(), f.getVirtualCapacity());
        single(d, "WORKSTATIONID", id, "OsInfo", new String[] {"OSNAME", "SERVICEPACK"}, "", f.getOsName(),
                f.getOsServicePack());
        single(d, "WORKSTATIONID", id, "KeyboardInfo", new String[] {"KEYBOARDTYPE", "MANUFACTURER",
                "KEYBOARDSERIALNUMBER"}, "", f.getKeyboardType(), f.getKeyboardManufacturer(), f.getKeyboardSerialNumber());
        single(d, "WORKSTATIONID", id, "MouseInfo", new String[] {"MOUSETYPE", "MOUSEMANUFACTURER", "MOUSESERIALNUMBER"},
                "", f.getMouseType(), f.getMouseManufacturer(), f.getMouseSerialNumber());
        single(d, "WORKSTATIONID", id, "SystemUserInfo", new String[] {"COMMENTS"}, "", f.getComments());
        // A domain of 0 or -1 counts as cleared.
        single(d, "WORKSTATIONID", id, "SystemInfoDomain", new String[] {"DOMAINID"}, "L", none(f.getDomain()));
    }

    /** The posted values of the table's user-defined fields, by their form names. */
    private static void saveUDFValues(DataObject d, String keyColumn, Long id, String table, Map<String, String> posted)
            throws Exception {
        // Each field comes as a map with COLUMNNAME and FORMNAME. With no fields, single gets no
        // values and returns at once.
        Vector<Map> fields = ServiceDeskUtil.getInstance().getUserDefinedFields(table);
        single(d, keyColumn, id, table,
                fields.stream().map(field -> (String) field.get("COLUMNNAME")).toArray(String[]::new), "",
                fields.stream().map(field -> posted.get(field.get("FORMNAME"))).toArray(String[]::new));
    }

    /** The product attributes (SystemInfo.MODEL, ComponentDefinition) hold the asset's COMPONENTID. */
    private static boolean isProductAttribute(String table, String column) {
        return "ComponentDefinition".equals(table) || "SystemInfo".equals(table) && "MODEL".equals(column);
    }

    /** CI attribute values posted as CI_<TABLENAME>_<COLUMNNAME>, for the attributes of the asset's CI type. */
    private void saveCIAttributes(DataObject d, Long id, Map data, boolean workstation) throws Exception {
        // Takes the attributes of the CI type stored in d, so for a new asset this relies on the
        // CI row that save wrote just before.
        for (Iterator<Row> attributes = getAttributes(d.getFirstValue("CI", "CITYPEID")); attributes.hasNext();) {
            Row attribute = attributes.next();
            String table = attribute.getString("TABLENAME");
            String column = attribute.getString("COLUMNNAME");
            String value = (String) data.get("CI_" + table + "_" + column);
            // Product attributes are skipped, since they hold the COMPONENTID that save already
            // wrote. Without the workstation form, only Resources attributes are written.
            if (value != null && !isProductAttribute(table, column) && (workstation || "Resources".equals(table))) {
                Row row = d.getFirstRow(table);
                if (row == null) {
                    row = new Row(table);
                    // New rows are only made for workstation tables, keyed by WORKSTATIONID; the
                    // Resources row always exists by this point.
                    row.set("WORKSTATIONID", id);
                    d.addRow(row);
                }
                // Attributes of type Long are converted to longs; all others are stored as text.
                put(row, column, value, "Long".equals(attribute.get("DATATYPE")) ? "L" : "", 0);
                d.updateRow(row);
            }
        }
    }

    /**
     * Ordered by DISPLAYORDER, so attributes are saved and shown in that order.
     */
    private Iterator<Row> getAttributes(Object ciTypeId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
        query.setCriteria(eq("CITypeAttribute", "CITYPEID", ciTypeId));
        query.addSortColumn(new SortColumn(Column.getColumn("CITypeAttribute", "DISPLAYORDER"), true));
        return DataAccess.get(query).getRows("CITypeAttribute");
    }

    public static Long getCITypeIdForComponent(Long componentId) throws Exception {
        // Goes from the product to its product type, then to the CI type mapped to that type. A
        // null at any step gives null.
        return (Long) lookup("CIType", "MAPTO",
                lookup("ComponentDefinition", "COMPONENTID", componentId, "COMPONENTTYPEID"), "TYPEID");
    }

    /** The time formatted with the pattern (users have no time zone of their own); the fallback when none. */
    public static String getClientTime(Long userId, Long time, String fallback, String pattern) throws Exception {
        return time == null ? fallback : new SimpleDateFormat(pattern).format(new Date(time));
    }

    public boolean isCMDBEnabled(HttpServletRequest request) throws Exception {
        // Only the exact config value "true" turns CMDB on.
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDBEnabled", "CMDB"));
    }

    public Long getConfigurationItemID(Long resourceId) throws Exception {
        return (Long) lookup("CI", "RESOURCEID", resourceId, "CIID");
    }

    public Long getConfigurationItemID(String resourceId) throws Exception {
        // Long.valueOf throws on a missing or non-numeric id.
        return getConfigurationItemID(Long.valueOf(resourceId));
    }

    public Long getCITypeId(Long ciId) throws Exception {
        return (Long) lookup("CI", "CIID", ciId, "CITYPEID");
    }

    public Long getCITypeId(String ciTypeName) throws Exception {
        return (Long) lookup("CIType", "TYPENAME", ciTypeName, "TYPEID");
    }

    /**
     * The current name of the CI type of the product type with this internal name (a CI type can be renamed); a
     * name no product type has is its own.
     */
    public String getEditedCIType(String ciTypeName) throws Exception {
        Object productType = lookup("ComponentType", "INTERNALNAME", ciTypeName, "COMPONENTTYPEID");
        return productType == null ? ciTypeName : (String) lookup("CIType", "MAPTO", productType, "TYPENAME");
    }

    /** The request parameters named CI_... */
    public HashMap getCIAttributeValuesAsHashMap(HttpServletRequest request) throws Exception {
        HashMap<String, String> values = new HashMap<String, String>();
        for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            if (name.startsWith("CI_")) {
                // A parameter with several values contributes only its first.
                values.put(name, request.getParameter(name));
            }
        }
        return values;
    }

    public DataObject handleAddCI(AddWorkstationForm form) throws Exception {
        // An empty DataObject makes save treat the asset as new.
        return save(new WritableDataObject(), asset(form), form);
    }

    public DataObject handleAddCI(AssetDefForm form) throws Exception {
        return save(new WritableDataObject(), asset(form), null);
    }

    /** Name and attribute name to value of the CI, as the attribute form shows them. */
    private Map<String, String> getCIValues(Long ciId) throws Exception {
        Row ci = DataAccess.get("CI", eq("CI", "CIID", ciId)).getFirstRow("CI");
        // Index 10 holds the attribute names and index 5 their values as strings, so product
        // attributes compare by COMPONENTID.
        Vector info = (Vector) getAttributeVector(ci.get("CITYPEID"), ci, null).get(0);
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("name", ci.getString("CINAME"));
        for (int i = 0; i < ((Vector) info.get(10)).size(); i++) {
            values.put((String) ((Vector) info.get(10)).get(i), (String) ((Vector) info.get(5)).get(i));
        }
        return values;
    }

    /**
     * Keeps in the form's ciHisDetailsDO a CIHistory row and the CI's values before the update as PREVVALUE of
     * CIHistoryDetails rows; updateCIDetails completes it.
     */
    public void constructDOForCIhistoryInfo(AddWorkstationForm form, Long ciId) throws Exception {
        // Without a CI there is no history, and the form's history object is left as it was.
        if (ciId == null) {
            return;
        }
        DataObject history = new WritableDataObject();
        Row row = new Row("CIHistory");
        row.set("CIID", ciId);
        row.set("OPERATION", "Update");
        row.set("OPERATORID", ServiceDeskUtil.getInstance().getUserId());
        row.set("OPERATIONTIME", System.currentTimeMillis());
        history.addRow(row);
        for (Map.Entry<String, String> value : getCIValues(ciId).entrySet()) {
            Row detail = new Row("CIHistoryDetails");
            detail.set("ATTRIBUTENAME", value.getKey());
            detail.set("PREVVALUE", value.getValue());
            history.addRow(detail);
        }
        // The values must be captured before the update writes. completeCIHistory reads this
        // object afterwards.
        form.setCiHisDetailsDO(history);
    }

    /**
     * After the update: no change empties the history; otherwise the CIHistory row is written and the details of
     * the changed values, with CURRENTVALUE, are left for the caller to add.
     */
    private void completeCIHistory(AddWorkstationForm form) throws Exception {
        DataObject history = form.getCiHisDetailsDO();
        if (history == null) {
            return;
        }
        Row header = history.getFirstRow("CIHistory");
        Map<String, String> current = getCIValues((Long) header.get("CIID"));
        List<Row> changed = new ArrayList<Row>();
        for (Iterator<Row> details = history.getRows("CIHistoryDetails"); details.hasNext();) {
            Row detail = details.next();
            // Each detail is taken out so that the add below writes only the header. The changed
            // details come back after it.
            history.deleteRow(detail);
            String value = current.get(detail.getString("ATTRIBUTENAME"));
            // The comparison is null-safe, so a value missing both before and after counts as no
            // change.
            if (!Objects.equals(value, detail.get("PREVVALUE"))) {
                detail.set("CURRENTVALUE", value);
                changed.add(detail);
            }
        }
        if (changed.isEmpty()) {
            history.deleteRow(header);
            return;
        }
        // The header is written alone. After this write, the changed details copy its CIHISTORYID.
        DataAccess.add(history);
        for (Row detail : changed) {
            detail.set("CIHISTORYID", header.get("CIHISTORYID"));
            history.addRow(detail);
        }
    }

    public DataObject updateCIDetails(AddWorkstationForm form) throws Exception {
        // The workstation tables are loaded too, so multi and single replace stored rows rather
        // than adding duplicates.
        DataObject d = read(Long.valueOf(form.getWorkstationId()), true);
        if (!d.containsTable("Resources")) {
            ServiceDeskException sde = new ServiceDeskException("Data does not exist");
            sde.setErrorCode(ErrorCodes.ER_NO_DATA_EXISTS);
            throw sde;
        }
        save(d, asset(form), form);
        // Runs after save, so the compared values are the newly stored ones.
        completeCIHistory(form);
        return d;
    }

    public DataObject updateCIDetails(AssetDefForm form) throws Exception {
        // Without an asset id there is nothing to load, so the update is refused.
        if (blank(form.getAssetID())) {
            throw new Exception("assetId is not passed along with details");
        }
        DataObject d = read(Long.valueOf(form.getAssetID()), false);
        // SystemInfo is loaded so that save can rename a stored workstation along with the asset.
        d.merge(DataAccess.get("SystemInfo", eq("SystemInfo", "WORKSTATIONID", Long.valueOf(form.getAssetID()))));
        if (!d.containsTable("Resources")) {
            throw new Exception("The asset details does not exist in the system.  Probably could have been deleted.");
        }
        return save(d, asset(form), null);
    }

    public Long getCITypeIdForResource(Long resourceId) throws Exception {
        return getCITypeId(getConfigurationItemID(resourceId));
    }

    public boolean isServerForCIType(Long ciTypeId) throws Exception {
        // Goes from the CI type to its mapped product type, then to that type's internal name.
        return "Server".equals(lookup("ComponentType", "COMPONENTTYPEID",
                lookup("CIType", "TYPEID", ciTypeId, "MAPTO"), "INTERNALNAME"));
    }

    /**
     * One Vector holding 13 Vectors with an entry per attribute of the CI type (ordered by DISPLAYORDER, those
     * whose column is excluded left out): 0 display names, 1 data types, 2 field types, 3 form field ids
     * (CI_TABLENAME_COLUMNNAME), 4 operators, 5 values (the CI's, else the default; product attributes hold the
     * COMPONENTID), 6 mandatory flags, 7 choices of product attributes (COMPONENTID to name, else null), 8 tables,
     * 9 columns, 10 attribute names, 11 attribute ids, 12 titles.
     */
    private Vector getAttributeVector(Object ciTypeId, Row ci, List excludedColumns) throws Exception {
        Vector[] info = new Vector[13];
        for (int i = 0; i < info.length; i++) {
            info[i] = new Vector();
        }
        // Without a CI, the resource and product are null and every value is the attribute's
        // default.
        Object resourceId = ci == null ? null : ci.get("RESOURCEID");
        Object product = lookup("Resources", "RESOURCEID", resourceId, "COMPONENTID");
        for (Iterator<Row> attributes = getAttributes(ciTypeId); attributes.hasNext();) {
            Row attribute = attributes.next();
            String table = attribute.getString("TABLENAME");
            String column = attribute.getString("COLUMNNAME");
            if (excludedColumns != null && excludedColumns.contains(column)) {
                continue;
            }
            boolean isProduct = isProductAttribute(table, column);
            // Non-product attributes are read from Resources by RESOURCEID, or from a workstation
            // table by WORKSTATIONID.
            Object value = ci == null ? attribute.get("DEFAULTVALUE") : isProduct ? product
                    : lookup(table, "Resources".equals(table) ? "RESOURCEID" : "WORKSTATIONID", resourceId, column);
            LinkedHashMap<Long, String> products = null;
            if (isProduct) {
                products = new LinkedHashMap<Long, String>();
                // The choices are every product of the product type that the CI type maps to.
                for (Iterator<Row> rows = DataAccess.get("ComponentDefinition", eq("ComponentDefinition",
                        "COMPONENTTYPEID", lookup("CIType", "TYPEID", ciTypeId, "MAPTO"))).getRows("ComponentDefinition");
                        rows.hasNext();) {
                    Row row = rows.next();
                    products.put((Long) row.get("COMPONENTID"), (String) row.get("COMPONENTNAME"));
                }
            }
            // The entry follows the index order given above. The operator is always "", and a null
            // value becomes "".
            Object[] entry = {attribute.get("DISPLAYNAME"), attribute.get("DATATYPE"), attribute.get("FIELDTYPE"),
                    "CI_" + table + "_" + column, "", value == null ? "" : value.toString(), attribute.get("ISMANDATORY"),
                    products, table, column, attribute.get("ATTRIBUTENAME"), attribute.get("ATTRIBUTEID"),
                    attribute.get("DISPLAYNAME")};
            for (int i = 0; i < info.length; i++) {
                info[i].add(entry[i]);
            }
        }
        Vector result = new Vector();
        result.add(new Vector(Arrays.asList(info)));
        return result;
    }

    public Vector getCITypeAttributesWithValues(Long ciTypeId, HttpServletRequest request, Long ciId)
            throws Exception {
        return getCITypeAttributesWithValues(ciTypeId, request, ciId, null, false);
    }

    /** Also sets the request attributes ciName and ciDescription of the CI. */
    public Vector getCITypeAttributesWithValues(Long ciTypeId, HttpServletRequest request, Long ciId,
            ArrayList excludedColumns, boolean isWorkstationForm) throws Exception {
        Row ci = DataAccess.get("CI", eq("CI", "CIID", ciId)).getFirstRow("CI");
        request.setAttribute("ciName", ci.get("CINAME"));
        request.setAttribute("ciDescription", ci.get("DESCRIPTION"));
        return getAttributeVector(ciTypeId, ci, excludedColumns);
    }

    public Vector getCITypeAttributes(Long ciTypeId, HttpServletRequest request, ArrayList excludedColumns)
            throws Exception {
        // Without a CI, every value is the attribute's default.
        return getAttributeVector(ciTypeId, null, excludedColumns);
    }

    /** Of the field ids, those the map names (as given or without their "CI_" prefix), with the mapped name. */
    public HashMap getFormNameVsTableName(HashMap formNameVsTableName, Vector formFieldIds) throws Exception {
        HashMap result = new HashMap();
        // "CI_Resources_ASSETTAG" is looked up as given, then as "Resources_ASSETTAG". Field ids
        // the map does not name are left out.
        for (Object fieldId : formFieldIds) {
            Object name = formNameVsTableName.containsKey(fieldId) ? formNameVsTableName.get(fieldId)
                    : formNameVsTableName.get(String.valueOf(fieldId).replaceFirst("^CI_", ""));
            if (name != null) {
                result.put(fieldId, name);
            }
        }
        return result;
    }

    public String getCIType(Long ciTypeId) throws Exception {
        return (String) lookup("CIType", "TYPEID", ciTypeId, "TYPENAME");
    }

    public Long getComponentTypeIdForCITypeId(Long ciTypeId) throws Exception {
        return (Long) lookup("CIType", "TYPEID", ciTypeId, "MAPTO");
    }

    public Long getResourceID(Long ciId) throws Exception {
        return (Long) lookup("CI", "CIID", ciId, "RESOURCEID");
    }

    public Long getCIIDForResourceId(Long resourceId) throws Exception {
        return getConfigurationItemID(resourceId);
    }

    public Long getCIIDForUser(Long userId) throws Exception {
        return (Long) lookup("CI", "USERID", userId, "CIID");
    }

    public Long getCIIDForDepartment(Long departmentId) throws Exception {
        return (Long) lookup("CI", "DEPTID", departmentId, "CIID");
    }

    /**
     * Adds to the DataObject the "Used By" relationship of the asset's CI to its owner's CI, in place of the
     * asset CI's former ones; nothing when either has no CI.
     */
    public void addAssetOwnerDetails(DataObject dataObject, Long assetCiId, Long ownerCiId) throws Exception {
        // Nothing is written here; the caller writes the DataObject.
        if (assetCiId == null || ownerCiId == null) {
            return;
        }
        Criteria usedBy = eq("CIRelationship", "CIID", assetCiId).and(eq("CIRelationship", "RELATIONSHIPTYPE", "Used By"));
        // The old rows are merged in and then deleted in the DataObject so that the caller's write
        // removes them.
        dataObject.merge(DataAccess.get("CIRelationship", usedBy));
        dataObject.deleteRows("CIRelationship", usedBy);
        Row relationship = new Row("CIRelationship");
        relationship.set("CIID", assetCiId);
        relationship.set("RELATEDCIID", ownerCiId);
        relationship.set("RELATIONSHIPTYPE", "Used By");
        dataObject.addRow(relationship);
    }
}
