package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

public class BarcodeUtil {

    private static BarcodeUtil instance;

    private BarcodeUtil() {
    }

    public static synchronized BarcodeUtil getInstance() {
        if (instance == null) {
            instance = new BarcodeUtil();
        }
        return instance;
    }

    /** Whether the barcode is already in use. */
    public boolean isBarcodeAvail(String barcode) throws Exception {
        return DataAccess.get("Barcodes",
                new Criteria(Column.getColumn("Barcodes", "BARCODE"), barcode, QueryConstants.EQUAL))
                .containsTable("Barcodes");
    }
}
