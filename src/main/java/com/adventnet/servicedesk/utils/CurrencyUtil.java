package com.adventnet.servicedesk.utils;

import static com.adventnet.servicedesk.cmdb.util.CMDBUtil.eq;
import static com.adventnet.servicedesk.cmdb.util.CMDBUtil.lookup;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class CurrencyUtil {

    /**
     * The currency the vendor is billed in, else the base currency; holds a "Currency" row with EXCHANGERATE.
     */
    public DataObject getVendorCurrencyDO(Long vendorId) throws Exception {
        Object currencyId = lookup("VendorDefinition", "VENDORID", vendorId, "CURRENCYID");
        return DataAccess.get("Currency", currencyId != null ? eq("Currency", "CURRENCYID", currencyId)
                : eq("Currency", "ISBASECURRENCY", Boolean.TRUE));
    }
}
