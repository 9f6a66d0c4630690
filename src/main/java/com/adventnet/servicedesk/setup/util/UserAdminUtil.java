/*
 * Checks a user's SDUser STATUS against an expected value, through an eagerly created shared
 * instance.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

public class UserAdminUtil {

    private static final UserAdminUtil INSTANCE = new UserAdminUtil();

    public static UserAdminUtil getInstance() {
        return INSTANCE;
    }

    public boolean checkSDUserStatus(Long userId, String status) throws Exception {
        // status.equals places the stored value on the argument side, so a null stored STATUS
        // gives false. A null status argument throws NullPointerException.
        return status.equals(DBUtilities.getInstance().getResultObject("SDUser",
                new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL), "STATUS"));
    }
}
