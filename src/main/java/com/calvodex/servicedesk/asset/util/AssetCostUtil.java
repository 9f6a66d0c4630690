package com.calvodex.servicedesk.asset.util;

public class AssetCostUtil {

    private static AssetCostUtil instance;

    private AssetCostUtil() {
    }

    public static synchronized AssetCostUtil getInstance() {
        if (instance == null) {
            instance = new AssetCostUtil();
        }
        return instance;
    }

    public void updateAssetCosts(Long resourceId, boolean includeDepreciation) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
