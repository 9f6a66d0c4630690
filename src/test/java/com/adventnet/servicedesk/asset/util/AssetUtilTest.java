/*
 * Checks through AssetUtil that a state change on resource 502 closes the resource's open
 * state-history row and opens a new one. Results are read back through DataAccessUtil after
 * DataAccess.reset, and the test relies on that data holding an open history row 3 for 502.
 */
package com.adventnet.servicedesk.asset.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import org.junit.jupiter.api.Test;

class AssetUtilTest {
    private final AssetUtil util = AssetUtil.getInstance();

    @Test
    void handleStateClosesOpenHistoryAndOpensNewOne() throws Exception {
        DataAccess.reset();
        // The third and fourth arguments come back below as the new state (1) and the previous
        // state (2). The returned id names the history row that was just opened.
        Long historyId = util.handleState(false, 502L, 1L, 2L, true, "to store");

        DataObject history = DataAccessUtil.getInstance().get("ResourceStateHistory",
                new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), 502L, QueryConstants.EQUAL));
        // Two rows for 502: the earlier one, now closed, and the one just opened.
        assertEquals(2, history.size("ResourceStateHistory"));
        // Row 3 was the open row before the call, so it must now carry an end time.
        assertNotNull(history.getRows("ResourceStateHistory",
                new Criteria(Column.getColumn("ResourceStateHistory", "STATEHISTORYID"), 3L, QueryConstants.EQUAL)).next().get("ENDTIME"));
        DataObject open = DataAccessUtil.getInstance().get("ResourceStateHistory",
                new Criteria(Column.getColumn("ResourceStateHistory", "STATEHISTORYID"), historyId, QueryConstants.EQUAL));
        // The new row is still open and records the state it replaced.
        assertNull(open.getFirstValue("ResourceStateHistory", "ENDTIME"));
        assertEquals(2L, open.getFirstValue("ResourceStateHistory", "PREVRESOURCESTATEID"));
        assertEquals(1L, util.getResourceStateId(502L));
        // No parent resource is recorded for 502 after the state change.
        assertNull(util.getParentResourceID(502L));
    }
}
