/*
 * Declares hooks that update work order tables after asset deletion and reset per-thread change
 * state.
 */
package com.adventnet.servicedesk.util;

import java.util.ArrayList;

public interface AeSdpBridgeInterface {

    void updateWOTablesOnAssetDeletion(ArrayList<Long> assetIds) throws Exception;

    void resetChangeThreadLocal() throws Exception;
}
