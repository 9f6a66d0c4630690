package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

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
        query.addJoin(new Join("VendorDefinition", "SDOrganization", new String[] {"VENDORID"},
                new String[] {"ORG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("VendorDefinition", "ISDELETED"), Boolean.FALSE,
                QueryConstants.EQUAL).and(criteria));
        HashMap<Long, String> vendors = new HashMap<Long, String>();
        for (Iterator<Row> rows = DataAccess.get(query).getRows("SDOrganization"); rows.hasNext();) {
            Row row = rows.next();
            vendors.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
        }
        return vendors;
    }

    public boolean isDeletedVendor(Long vendorId) throws Exception {
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("VendorDefinition",
                new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), vendorId, QueryConstants.EQUAL),
                "ISDELETED"));
    }

    public String getVendorName(Long vendorId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("SDOrganization",
                new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), vendorId, QueryConstants.EQUAL), "NAME");
    }
}
