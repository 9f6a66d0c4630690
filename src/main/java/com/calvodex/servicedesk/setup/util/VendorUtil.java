/*
 * Reads vendor data, where a vendor is a VendorDefinition row whose VENDORID matches an
 * SDOrganization ORG_ID that holds its name. getActiveVendors joins the two tables to list vendors
 * not flagged as deleted. isDeletedVendor and getVendorName each read a single column through
 * lookup.
 */
package com.calvodex.servicedesk.setup.util;

import static com.adventnet.servicedesk.cmdb.util.CMDBUtil.eq;
import static com.adventnet.servicedesk.cmdb.util.CMDBUtil.lookup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;

public class VendorUtil {

    private static VendorUtil instance;

    private VendorUtil() {
    }

    public static synchronized VendorUtil getInstance() {
        if (instance == null) {
            instance = new VendorUtil();
        }
        return instance;
    }

    /**
     * Vendor id to name of the vendors not deleted, narrowed by the criteria when one is given.
     */
    public HashMap<Long, String> getActiveVendors(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("VendorDefinition"));
        // Inner join, so a VendorDefinition with no SDOrganization row is left out of the result.
        query.addJoin(new Join("VendorDefinition", "SDOrganization", new String[] {"VENDORID"},
                new String[] {"ORG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        // ISDELETED false excludes deleted vendors; only ORG_ID and NAME are selected, and they
        // are read below from the SDOrganization rows.
        query.setCriteria(eq("VendorDefinition", "ISDELETED", Boolean.FALSE).and(criteria));
        HashMap<Long, String> vendors = new HashMap<Long, String>();
        for (Iterator<Row> rows = DataAccess.get(query).getRows("SDOrganization"); rows.hasNext();) {
            Row row = rows.next();
            // Keyed by ORG_ID, so when two rows share an id, the last name read is kept.
            vendors.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
        }
        return vendors;
    }

    public boolean isDeletedVendor(Long vendorId) throws Exception {
        // Boolean.TRUE.equals is false for null, so a null result counts as not deleted.
        return Boolean.TRUE.equals(lookup("VendorDefinition", "VENDORID", vendorId, "ISDELETED"));
    }

    public String getVendorName(Long vendorId) throws Exception {
        return (String) lookup("SDOrganization", "ORG_ID", vendorId, "NAME");
    }
}
