package com.adventnet.servicedesk.setup.util;

public class UserAdminUtil {

    private static UserAdminUtil instance;

    private UserAdminUtil() {
    }

    public static synchronized UserAdminUtil getInstance() {
        if (instance == null) {
            instance = new UserAdminUtil();
        }
        return instance;
    }

    public boolean checkSDUserStatus(Long userId, String status) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
