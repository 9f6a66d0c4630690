package com.adventnet.servicedesk.common.util;

public class CommonAssetUtil {

    private static CommonAssetUtil instance;

    private CommonAssetUtil() {
    }

    public static synchronized CommonAssetUtil getInstance() {
        if (instance == null) {
            instance = new CommonAssetUtil();
        }
        return instance;
    }

    public Long getAssetStateId(String stateName) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getComponentID(String componentName) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public Long getCostFactorId(String costFactorName) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public String getCostFactor(Long costFactorId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
