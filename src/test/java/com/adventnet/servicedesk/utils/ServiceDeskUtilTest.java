/*
 * Checks that user 4 counts as restricted and that the sites offered to him hold only site 11,
 * both as a map keyed by site id and as Select2 JSON.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ServiceDeskUtilTest {

    @Test
    void aRestrictedTechnicianIsOfferedOnlyHisSites() throws Exception {
        DataAccess.reset();
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        MDHThreadLocal.setUserId(4L);
        assertTrue(util.isRestrictedAccess());
        assertFalse(util.isUserContainsRole("Resources not in any site"));
        // Whatever the second argument, 5 here and 1 below, only site 11 is offered.
        assertEquals(Set.of(11L), util.getAllSitesToSelect(4L, 5, null, null, true).keySet());
        // With true, constructJSONData renders the single site as one bare object rather than an
        // array.
        assertEquals("{\"id\":11,\"text\":\"Branch Office\"}",
                Select2Util.getInstance().constructJSONData(util.getAllSitesToSelect(4L, 1, null, null, true), true));
        // Clears the thread-local user so later work on this thread does not run as user 4.
        MDHThreadLocal.setUserId(null);
    }
}
