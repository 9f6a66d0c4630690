/*
 * Reads multi-helpdesk settings through an eagerly created shared instance. Its two product flags
 * are true only when the stored GlobalConfig value is exactly "true", and it also returns a
 * helpdesk's NAME from the HelpDesk table by id.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class MDHSettings {

    private static final MDHSettings INSTANCE = new MDHSettings();

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    public boolean isITHelpdesk() throws Exception {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ITHelpdesk", "Product"));
    }

    public boolean isMDHSetup() throws Exception {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("MDHSetup", "Product"));
    }

    public String getHelpdeskName(Long helpdeskId) throws Exception {
        // Returns the NAME of the first HelpDesk row with that id, cast to String.
        return (String) DBUtilities.getInstance().getResultObject("HelpDesk",
                new Criteria(Column.getColumn("HelpDesk", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL), "NAME");
    }
}
