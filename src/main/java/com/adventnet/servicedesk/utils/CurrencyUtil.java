package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class CurrencyUtil {

    /**
     * The currency the vendor is billed in, else the base currency; holds a "Currency" row with EXCHANGERATE.
     */
    public DataObject getVendorCurrencyDO(Long vendorId) throws Exception {
        Object currencyId = DBUtilities.getInstance().getResultObject("VendorDefinition",
                new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), vendorId, QueryConstants.EQUAL),
                "CURRENCYID");
        Criteria criteria = currencyId != null
                ? new Criteria(Column.getColumn("Currency", "CURRENCYID"), currencyId, QueryConstants.EQUAL)
                : new Criteria(Column.getColumn("Currency", "ISBASECURRENCY"), Boolean.TRUE, QueryConstants.EQUAL);
        return DataAccess.get("Currency", criteria);
    }
}
