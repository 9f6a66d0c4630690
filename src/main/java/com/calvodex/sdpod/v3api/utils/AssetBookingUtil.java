package com.calvodex.sdpod.v3api.utils;

import org.json.JSONArray;

public class AssetBookingUtil {

    private static AssetBookingUtil instance;

    private AssetBookingUtil() {
    }

    public static synchronized AssetBookingUtil getInstance() {
        if (instance == null) {
            instance = new AssetBookingUtil();
        }
        return instance;
    }

    public void checkAndUpdateBookings(Long assetId, boolean isAssetUpdated, boolean isFieldChange)
            throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * The fields of the product type that bookings depend on, as BookingFieldBean elements.
     */
    public JSONArray getFields(Long productTypeId, boolean includeAll) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
