package com.adventnet.servicedesk.asset.util;

public class AssetNotificationUtil {

    private static AssetNotificationUtil instance;

    private AssetNotificationUtil() {
    }

    public static synchronized AssetNotificationUtil getInstance() {
        if (instance == null) {
            instance = new AssetNotificationUtil();
        }
        return instance;
    }

    /**
     * Notifies the user of the resources assigned to them; returns the notification id, or null
     * when none was sent.
     */
    public Long notifyAssignOwnerInfo(Long[] resourceIds, Long userId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
