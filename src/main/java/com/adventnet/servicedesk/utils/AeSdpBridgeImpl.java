package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

import java.util.ArrayList;

public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    @Override
    public void updateWOTablesOnAssetDeletion(ArrayList<Long> assetIds) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public void resetChangeThreadLocal() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
