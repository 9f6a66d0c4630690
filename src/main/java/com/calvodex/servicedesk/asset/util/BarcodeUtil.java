/*
 * Checks a barcode against the Barcodes table: isBarcodeAvail is true when a row with exactly that
 * BARCODE value exists, found with one equality query.
 */
package com.calvodex.servicedesk.asset.util;

import static com.adventnet.servicedesk.cmdb.util.CMDBUtil.eq;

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
        return DataAccess.get("Barcodes", eq("Barcodes", "BARCODE", barcode)).containsTable("Barcodes");
    }
}
