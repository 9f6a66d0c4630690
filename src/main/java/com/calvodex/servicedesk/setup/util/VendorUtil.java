package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;

import java.util.HashMap;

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
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isDeletedVendor(Long vendorId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public String getVendorName(Long vendorId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
