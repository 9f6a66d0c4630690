package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

import java.util.ArrayList;

public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    @Override
    public void updateWOTablesOnAssetDeletion(ArrayList<Long> assetIds) throws Exception {
        ResourcesUtil.getInstance().delete(
                new Criteria(Column.getColumn("WorkOrderToAsset", "RESOURCEID"), assetIds, QueryConstants.IN));
    }

    /** The change module keeps no per-thread state here, so there is nothing to reset. */
    @Override
    public void resetChangeThreadLocal() throws Exception {
    }
}
