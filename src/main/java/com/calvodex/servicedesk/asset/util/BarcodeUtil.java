package com.calvodex.servicedesk.asset.util;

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
        throw new UnsupportedOperationException("not yet implemented");
    }
}
