package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;

public class CurrencyUtil {

    /**
     * The currency the vendor is billed in; holds a "Currency" row with EXCHANGERATE.
     */
    public DataObject getVendorCurrencyDO(Long vendorId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
