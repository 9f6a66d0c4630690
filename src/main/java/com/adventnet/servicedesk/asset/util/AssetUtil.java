/*
 * Answers asset, product and ownership queries and writes state and attachment changes through
 * DataAccessUtil. Reads build a SelectQuery on Resources or ComponentDefinition, add joins through
 * the private join helpers and set one criteria in get. Where lists are wanted, fill turns the
 * rows into id-to-name maps. Writes gather new, changed and deleted rows into one DataObject, end
 * open history rows via closeOpenRows with the timestamp that starts the new row, and store it all
 * with a single update. The only shared state is the lazily created singleton.
 */
package com.adventnet.servicedesk.asset.util;

import static com.adventnet.servicedesk.utils.ServiceDeskUtil.toList;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.license.LicenseStandIn;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public class AssetUtil {

    /**
     * 1024 cubed is 1,073,741,824 bytes, so convertIntoGB divides by a binary gigabyte:
     * 2,147,483,648 bytes gives "2.00".
     */
    private static final long BYTES_IN_GB = 1024L * 1024L * 1024L;

    /**
     * Product type names treated as workstations; used as the criteria value in several queries,
     * and with NOT_IN in getAllComponentWithoutWorkstationAndSW.
     */
    private static final String[] WORKSTATION_TYPES = { "Workstation", "Server" };

    /**
     * setAllocateTo keeps this order and uses each name as both key and label.
     */
    private static final String[] OWNER_TYPES = { "Workstation", "User", "Department" };

    /**
     * The thirteen tables read by getWorkstationInfo, each filtered on its WORKSTATIONID column,
     * so a table added here needs that column.
     */
    private static final String[] WORKSTATION_TABLES = { "SystemInfo", "ProcessorInfo", "MotherBoardInfo", "MemoryInfo",
            "OsInfo", "NetworkInfo", "NetworkDnsInfo", "MonitorInfo", "KeyboardInfo", "MouseInfo", "SystemInfoDomain",
            "VMHosts", "VMInfo" };

    private static AssetUtil instance;

    private AssetUtil() {
    }

    /**
     * Synchronized so that two first calls cannot each create an instance.
     */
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

    public static void handleException(int errorCode, HttpServletRequest request, Hashtable messages) {
        // Hashtable rejects a null key, so the message is looked up only when the error code has a
        // name. An unknown name or missing entry falls back to "Default_Message", and null is
        // passed on if that entry is missing too.
        String errorName = ServiceDeskUtil.getInstance().getAdventNetErrorString(errorCode);
        Object message = errorName != null ? messages.get(errorName) : null;
        if (message == null) {
            message = messages.get("Default_Message");
        }
        addFailureMessage(request, (String) message);
    }

    // Undoes what the request's transaction wrote so far.
    public static void rollback() throws Exception {
        DataAccess.rollback();
    }

    // Workstations and servers in a state counted in the licence must stay below the licensed count.
    public boolean isLicenseCountAvailable() throws Exception {
        Criteria counted = eq("ComponentType", "COMPONENTTYPENAME", WORKSTATION_TYPES)
                .and(eq("ResourceState", "COUNTEDINLICENSE", Boolean.TRUE));
        // The comparison is strict: with 50 licensed assets, 49 counted resources leave room and
        // 50 do not. Only resources whose state, product, product type and resource type rows all
        // exist are counted, because resourceQuery joins them with inner joins.
        return get(resourceQuery(), counted).size("Resources") < LicenseStandIn.getInstance().getLicensedAssetCount();
    }

    // Whether the asset's site is one of the sites of the (restricted) technician.
    public boolean isUserAllowed(Long userId, Long resourceId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TechnicianSite"));
        query.addJoin(join("TechnicianSite", "ResourceLocation", "SITEID", Join.INNER_JOIN));
        // This is an inner join on SITEID, so an asset with no ResourceLocation row, or a user
        // with no TechnicianSite row, gives an empty result and therefore false.
        return !get(query, eq("TechnicianSite", "USERID", userId).and(eq("ResourceLocation", "RESOURCEID", resourceId)))
                .isEmpty();
    }

    public DataObject getResourceDO(Long resourceId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        // A left join, so a resource without a vendor is still returned.
        query.addJoin(join("Resources", "VendorDefinition", "VENDORID", Join.LEFT_JOIN));
        return get(query, eq("Resources", "RESOURCEID", resourceId));
    }

    public boolean isActiveUser(Long userId) throws Exception {
        // Only the exact status text "ACTIVE" counts; a missing user gives false.
        return !DataAccessUtil.getInstance().get("SDUser", eq("SDUser", "USERID", userId)
                .and(eq("SDUser", "STATUS", "ACTIVE"))).isEmpty();
    }

    public boolean isAssetOwnedByInactiveUser(Long assetId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceOwner"));
        // An inner join on USERID, so an owner row without a user never matches. The result is
        // true only when the owning user's STATUS is not "ACTIVE".
        query.addJoin(join("ResourceOwner", "SDUser", "USERID", Join.INNER_JOIN));
        return !get(query, eq("ResourceOwner", "RESOURCEID", assetId)
                .and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.NOT_EQUAL))).isEmpty();
    }

    public DataObject getWorkstationInfo(Long workstationId) throws Exception {
        // Resources and Barcodes are filtered on RESOURCEID and the hardware tables on
        // WORKSTATIONID with the same value, so the workstation id is its resource id.
        DataObject dataObject = getRowsOf(new String[] { "Resources", "Barcodes" }, "RESOURCEID", workstationId);
        dataObject.merge(getHWInfo(WORKSTATION_TABLES, workstationId));
        return dataObject;
    }

    public DataObject getDetailsForTables(Long workstationId) throws Exception {
        // SystemUserInfo is keyed by WORKSTATIONID and Resource_Fields by RESOURCEID, both with
        // the given id.
        DataObject dataObject = getHWInfo(new String[] { "SystemUserInfo" }, workstationId);
        dataObject.merge(getRowsOf(new String[] { "Resource_Fields" }, "RESOURCEID", workstationId));
        return dataObject;
    }

    public DataObject getHWInfo(String[] tables, Long workstationId) throws Exception {
        return getRowsOf(tables, "WORKSTATIONID", workstationId);
    }

    private DataObject getRowsOf(String[] tables, String column, Long id) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        // Runs one query per table and merges the results into one DataObject; with no matching
        // rows the result is empty, not null.
        for (String table : tables) {
            dataObject.merge(DataAccessUtil.getInstance().get(table, eq(table, column, id)));
        }
        return dataObject;
    }

    public String getComponentName(Long componentId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("ComponentDefinition",
                eq("ComponentDefinition", "COMPONENTID", componentId), "COMPONENTNAME");
    }

    // The asset with its state, product, product type, depreciation, owner (user, department and the department's
    // site as "deptSite"), the asset it is attached to ("AssetToAssetResource"), lease, costs and barcode; empty when
    // there is no such asset.
    public DataObject getResourceDetails(Long resourceId) throws Exception {
        // resourceQuery's inner joins drop a resource that lacks a state or product. Every join
        // added here is a left join, so missing depreciation, owner, lease, cost or barcode rows
        // still leave the asset in the result.
        SelectQuery query = resourceQuery();
        for (String table : new String[] { "ResourceDepreciation", "ResourceOwner", "ResourceAssociation",
                "ResourceLease", "ResourceCost", "Barcodes" }) {
            query.addJoin(join("Resources", table, "RESOURCEID", Join.LEFT_JOIN));
        }
        // Each join's base table is joined earlier, so these joins follow the loop that adds
        // ResourceDepreciation and ResourceOwner.
        query.addJoin(join("ResourceDepreciation", "DepreciationDetails", "DEPRECIATIONID", Join.LEFT_JOIN));
        query.addJoin(join("DepreciationDetails", "DepreciationType", "DEPRECIATIONTYPEID", Join.LEFT_JOIN));
        query.addJoin(join("ResourceOwner", "USERID", "AaaUser", "USER_ID", "AaaUser", Join.LEFT_JOIN));
        query.addJoin(join("ResourceOwner", "DepartmentDefinition", "DEPTID", Join.LEFT_JOIN));
        // Aliased joins keep a second use of a table apart: deptSite holds the department's
        // organization row, and AssetToAssetResource holds the parent asset's Resources row, which
        // would otherwise mix with the asset's own.
        query.addJoin(join("DepartmentDefinition", "SITEID", "SDOrganization", "ORG_ID", "deptSite", Join.LEFT_JOIN));
        query.addJoin(join("ResourceAssociation", "ASSTTORESOURCEID", "Resources", "RESOURCEID",
                "AssetToAssetResource", Join.LEFT_JOIN));
        return get(query, eq("Resources", "RESOURCEID", resourceId));
    }

    public DataObject getProductDetails(Long componentId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
        // Left joins, so a product without depreciation details is still returned with its own
        // row.
        query.addJoin(join("ComponentDefinition", "ComponentDepreciation", "COMPONENTID", Join.LEFT_JOIN));
        query.addJoin(join("ComponentDepreciation", "DepreciationDetails", "DEPRECIATIONID", Join.LEFT_JOIN));
        query.addJoin(join("DepreciationDetails", "DepreciationType", "DEPRECIATIONTYPEID", Join.LEFT_JOIN));
        return get(query, eq("ComponentDefinition", "COMPONENTID", componentId));
    }

    public String getNumberInDecimalFormat(Double number) {
        // Locale.ROOT keeps the separator a dot whatever the default locale, and "0.00" gives two
        // decimals without grouping: 1234.567 becomes "1234.57" and 2.5 becomes "2.50".
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(number);
    }

    // Sizes (memory, disk capacity) are stored in bytes.
    public String convertIntoGB(Long bytes) {
        // Example: 536,870,912 bytes is half of BYTES_IN_GB and is formatted as "0.50".
        return getNumberInDecimalFormat((double) bytes / BYTES_IN_GB);
    }

    public boolean isAssetAttached(Long resourceId) throws Exception {
        // A resource counts as attached when getParentResourceID finds a non-null parent id.
        return getParentResourceID(resourceId) != null;
    }

    public HashMap getAllWSServerComponent() throws Exception {
        // Copies the name-sorted map into a HashMap, so that order is lost here.
        return new HashMap(getProducts(eq("ComponentType", "COMPONENTTYPENAME", WORKSTATION_TYPES)));
    }

    public ArrayList getResourceState() throws Exception {
        // Called with a null criteria; the LinkedHashMap keeps the rows' order, mapping each state
        // id to its display name.
        return toList(fill(new LinkedHashMap(), DataAccessUtil.getInstance().get("ResourceState", null),
                "ResourceState", "RESOURCESTATEID", "DISPLAYSTATE"));
    }

    public ArrayList getAllWSAndServerModel() throws Exception {
        // The same product list as getAllWSServerComponent, but kept in the name order set by
        // getProducts.
        return toList(getProducts(eq("ComponentType", "COMPONENTTYPENAME", WORKSTATION_TYPES)));
    }

    public ArrayList getAllWSModel() throws Exception {
        return toList(getProducts(eq("ComponentType", "COMPONENTTYPENAME", "Workstation")));
    }

    public ArrayList getDomains() throws Exception {
        // Maps each domain id to its name, in the order the rows come back.
        return toList(fill(new LinkedHashMap(), DataAccessUtil.getInstance().get("DomainInfo", null), "DomainInfo",
                "DOMAINID", "DOMAINNAME"));
    }

    public String getComponentType(Long componentId) throws Exception {
        return (String) getProduct(componentId).getFirstValue("ComponentType", "COMPONENTTYPENAME");
    }

    public Long getComponentTypeId(String componentType) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("ComponentType",
                eq("ComponentType", "COMPONENTTYPENAME", componentType), "COMPONENTTYPEID");
    }

    public boolean isComponent(Long componentId) throws Exception {
        // The constant is compared first, so a null TYPE gives false rather than an exception.
        return "Component".equals(getProduct(componentId).getFirstValue("ResourceType", "TYPE"));
    }

    // Products (id to name) other than workstations and servers, of the given product type when there is one.
    public Hashtable getAllComponentWithoutWorkstationAndSW(String componentTypeId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), WORKSTATION_TYPES,
                QueryConstants.NOT_IN);
        // A null type id skips the extra filter; a non-numeric one makes Long.valueOf throw
        // NumberFormatException.
        if (componentTypeId != null) {
            criteria = criteria.and(eq("ComponentType", "COMPONENTTYPEID", Long.valueOf(componentTypeId)));
        }
        // Hashtable refuses null values, so a product with no name makes this copy throw.
        return new Hashtable(getProducts(criteria));
    }

    public ArrayList getAsArrayList(Hashtable map, HttpServletRequest request, String attributeName) {
        // Copied into a HashMap before ServiceDeskUtil.getAsArrayList sees it.
        return ServiceDeskUtil.getAsArrayList(new HashMap(map), request, attributeName);
    }

    public void setAllocateTo(HttpServletRequest request, String attributeName, Long orgId) {
        // The LinkedHashMap keeps the OWNER_TYPES order: Workstation, User, Department.
        Map<String, String> ownerTypes = new LinkedHashMap<String, String>();
        for (String ownerType : OWNER_TYPES) {
            ownerTypes.put(ownerType, ownerType);
        }
        request.setAttribute(attributeName, toList(ownerTypes));
    }

    public Hashtable getAllWorkstation() throws Exception {
        // Filled straight into a Hashtable, so row order is not kept, and a resource with a null
        // name makes put throw.
        return fill(new Hashtable(), get(resourceQuery(), eq("ComponentType", "COMPONENTTYPENAME", WORKSTATION_TYPES)),
                "Resources", "RESOURCEID", "RESOURCENAME");
    }

    public Hashtable getAllRegions() throws Exception {
        return fill(new Hashtable(), DataAccessUtil.getInstance().get("RegionDefinition", null), "RegionDefinition",
                "REGIONID", "REGIONNAME");
    }

    public Long getParentResourceID(Long resourceId) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("ResourceAssociation",
                eq("ResourceAssociation", "RESOURCEID", resourceId), "ASSTTORESOURCEID");
    }

    // The resources attached to this one, and those attached to them, at every level.
    public ArrayList<Long> getAssociatedResources(Long resourceId) throws Exception {
        ArrayList<Long> resourceIds = new ArrayList<Long>();
        // The list doubles as the work queue. Index -1 stands for resourceId itself, which is
        // never added, and each later index reads a child found earlier while the loop bound
        // grows. Example: A has B and C, and B has D; pass -1 adds B and C, pass 0 adds D, and
        // passes 1 and 2 add nothing, giving [B, C, D].
        for (int i = -1; i < resourceIds.size(); i++) {
            Long parentId = i < 0 ? resourceId : resourceIds.get(i);
            resourceIds.addAll(fill(new LinkedHashMap(), DataAccessUtil.getInstance().get("ResourceAssociation",
                    eq("ResourceAssociation", "ASSTTORESOURCEID", parentId)), "ResourceAssociation", "RESOURCEID",
                    "RESOURCEID").keySet());
        }
        return resourceIds;
    }

    public void deleteInstalledSoftwares(long workstationId) throws Exception {
        // Deletes every InstalledSoftware row of the workstation; the primitive parameter cannot
        // be null.
        DataAccessUtil.getInstance().delete(eq("InstalledSoftware", "WORKSTATIONID", workstationId));
    }

    public Long getResourceStateId(Long resourceId) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("Resources", eq("Resources", "RESOURCEID", resourceId),
                "RESOURCESTATEID");
    }

    // Moves the resource into the state: closes its open state history row, opens a new one and, with clearOwnership,
    // removes its owner and attachment and closes their open history rows. Returns the id of the new state history
    // row.
    public Long handleState(boolean isBulk, Long resourceId, Long stateId, Long userId, boolean clearOwnership,
            String comment) throws Exception {
        // One timestamp ends the old history rows and starts the new one, so they meet with no
        // gap.
        long now = System.currentTimeMillis();
        DataObject dataObject = DataAccessUtil.getInstance().get("Resources", eq("Resources", "RESOURCEID", resourceId));
        Row resource = dataObject.getFirstRow("Resources");
        DataObject open = closeOpenRows("ResourceStateHistory", resourceId, now);
        Row left = open.getFirstRow("ResourceStateHistory");
        Row history = new Row("ResourceStateHistory");
        history.set("RESOURCEID", resourceId);
        history.set("RESOURCESTATEID", stateId);
        // The previous state comes from the open history row when there is one, and otherwise from
        // the Resources row; this must run before resource.set changes that row.
        history.set("PREVRESOURCESTATEID", (left != null ? left : resource).get("RESOURCESTATEID"));
        history.set("USERID", userId);
        history.set("STARTTIME", now);
        history.set("COMMENTS", comment);
        resource.set("RESOURCESTATEID", stateId);
        dataObject.updateRow(resource);
        // Merging the closed rows here lets the single update below write them together with the
        // resource.
        dataObject.merge(open);
        if (clearOwnership) {
            for (String table : new String[] { "ResourceOwner", "ResourceAssociation" }) {
                DataObject rows = DataAccessUtil.getInstance().get(table, eq(table, "RESOURCEID", resourceId));
                // Rows are deleted inside the fetched DataObject and then merged, so the delete
                // happens in the same update.
                rows.deleteRows(table, eq(table, "RESOURCEID", resourceId));
                dataObject.merge(rows);
            }
            dataObject.merge(closeOpenRows("ResourceOwnerHistory", resourceId, now));
            dataObject.merge(closeOpenRows("ResourceAssociationHistory", resourceId, now));
        }
        dataObject.addRow(history);
        DataAccessUtil.getInstance().update(dataObject);
        // The new id is read after the update has stored the row.
        return history.getLong("STATEHISTORYID");
    }

    public void handleState(Long resourceId, Long stateId, Long userId, boolean clearOwnership) throws Exception {
        // Passes isBulk false and no comment.
        handleState(false, resourceId, stateId, userId, clearOwnership, null);
    }

    public void handleState(Long resourceId, Long stateId, Long userId, boolean clearOwnership, String comment)
            throws Exception {
        handleState(false, resourceId, stateId, userId, clearOwnership, comment);
    }

    // The open history rows of the resource in that table, ended at now (to be written by the caller).
    public DataObject closeOpenRows(String table, Long resourceId, long now) throws Exception {
        // Open means ENDTIME is matched against null. Every matched row gets the same now, so
        // several open rows close at the same instant.
        DataObject open = DataAccessUtil.getInstance().get(table,
                eq(table, "RESOURCEID", resourceId).and(eq(table, "ENDTIME", null)));
        for (Iterator<Row> rows = open.getRows(table); rows.hasNext();) {
            Row row = rows.next();
            row.set("ENDTIME", now);
            open.updateRow(row);
        }
        return open;
    }

    // The resources attached directly to this one that are in the site (no site when siteId is null).
    public List<Long> getImmediateAssociatedResources(Long resourceId, Long siteId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
        query.addJoin(join("ResourceAssociation", "ResourceLocation", "RESOURCEID", Join.LEFT_JOIN));
        DataObject dataObject = get(query, eq("ResourceAssociation", "ASSTTORESOURCEID", resourceId)
                .and(eq("ResourceLocation", "SITEID", siteId)));
        // fill keys by RESOURCEID, so each id appears once, in row order.
        return new ArrayList<Long>(fill(new LinkedHashMap(), dataObject, "ResourceAssociation", "RESOURCEID",
                "RESOURCEID").keySet());
    }

    // Keeps the resource attached to the parent (an attached resource has an owner row without user or department)
    // in the given state, moves it to the parent's new site, and records the attachment in a new association history
    // row.
    public void handleAssociationChange(Long resourceId, String parentResourceId, Long stateId, Long userId,
            Long newSiteId, Long oldSiteId, String comment) throws Exception {
        // A non-numeric parentResourceId throws NumberFormatException before anything is written.
        Long parentId = Long.valueOf(parentResourceId);
        // The state changes only when it differs, through handleState's own update, which is
        // stored before the attachment rows below.
        if (!stateId.equals(getResourceStateId(resourceId))) {
            handleState(false, resourceId, stateId, userId, false, comment);
        }
        long now = System.currentTimeMillis();
        DataObject dataObject = getRowsOf(new String[] { "ResourceOwner", "ResourceAssociation", "ResourceLocation" },
                "RESOURCEID", resourceId);
        setOrAdd(dataObject, "ResourceOwner", resourceId, "USERID", null);
        setOrAdd(dataObject, "ResourceAssociation", resourceId, "ASSTTORESOURCEID", parentId);
        // Objects.equals treats two nulls as equal, so the location row is touched only on a real
        // site change.
        if (!Objects.equals(newSiteId, oldSiteId)) {
            setOrAdd(dataObject, "ResourceLocation", resourceId, "SITEID", newSiteId);
        }
        // The old attachment history is closed with the same now that starts the new row.
        dataObject.merge(closeOpenRows("ResourceAssociationHistory", resourceId, now));
        Row history = new Row("ResourceAssociationHistory");
        history.set("RESOURCEID", resourceId);
        history.set("ASSTTORESOURCEID", parentId);
        history.set("STARTTIME", now);
        dataObject.addRow(history);
        DataAccessUtil.getInstance().update(dataObject);
    }

    private void setOrAdd(DataObject dataObject, String table, Long resourceId, String column, Object value) {
        // Only the first row of the table is changed; a new row gets just RESOURCEID and the one
        // column.
        Row row = dataObject.getFirstRow(table);
        if (row == null) {
            row = new Row(table);
            row.set("RESOURCEID", resourceId);
            row.set(column, value);
            dataObject.addRow(row);
        } else {
            row.set(column, value);
            dataObject.updateRow(row);
        }
    }

    public boolean isWorkstation(Long resourceId) throws Exception {
        // containsTable is true only when the product-type filter leaves a Resources row for this
        // id.
        return get(resourceQuery(), eq("Resources", "RESOURCEID", resourceId)
                .and(eq("ComponentType", "COMPONENTTYPENAME", WORKSTATION_TYPES))).containsTable("Resources");
    }

    private DataObject getProduct(Long componentId) throws Exception {
        return get(productJoins(new SelectQueryImpl(Table.getTable("ComponentDefinition"))),
                eq("ComponentDefinition", "COMPONENTID", componentId));
    }

    private Map getProducts(Criteria criteria) throws Exception {
        SelectQuery query = productJoins(new SelectQueryImpl(Table.getTable("ComponentDefinition")));
        // Rows are sorted on product name, so the LinkedHashMap filled below keeps that order.
        query.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true));
        return fill(new LinkedHashMap(), get(query, criteria), "ComponentDefinition", "COMPONENTID", "COMPONENTNAME");
    }

    private static SelectQuery resourceQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        // Inner joins: resources without a state or product are left out of every query built on
        // this.
        query.addJoin(join("Resources", "ResourceState", "RESOURCESTATEID", Join.INNER_JOIN));
        query.addJoin(join("Resources", "ComponentDefinition", "COMPONENTID", Join.INNER_JOIN));
        return productJoins(query);
    }

    private static SelectQuery productJoins(SelectQuery query) {
        query.addJoin(join("ComponentDefinition", "ComponentType", "COMPONENTTYPEID", Join.INNER_JOIN));
        query.addJoin(join("ComponentType", "ResourceType", "RESOURCETYPEID", Join.INNER_JOIN));
        return query;
    }

    private static DataObject get(SelectQuery query, Criteria criteria) throws Exception {
        // Sets the criteria on the query passed in, so each caller builds a fresh query.
        query.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(query);
    }

    private static Join join(String base, String ref, String column, int joinType) {
        // Uses the same column name on both sides, with the referenced table's own name as its
        // alias.
        return join(base, column, ref, column, ref, joinType);
    }

    private static Join join(String base, String baseColumn, String ref, String refColumn, String refAlias,
            int joinType) {
        return new Join(base, ref, new String[] { baseColumn }, new String[] { refColumn }, base, refAlias, joinType);
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static <M extends Map> M fill(M map, DataObject dataObject, String table, String idColumn,
            String nameColumn) {
        for (Iterator<Row> rows = dataObject.getRows(table); rows.hasNext();) {
            // A repeated id overwrites the earlier entry; in a Hashtable, a null id or name makes
            // put throw.
            Row row = rows.next();
            map.put(row.get(idColumn), row.get(nameColumn));
        }
        return map;
    }
}
