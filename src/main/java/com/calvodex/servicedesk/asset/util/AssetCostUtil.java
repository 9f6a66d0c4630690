/*
 * Keeps Resources.TOTALCOST in step with the ResourceCost rows. updateAssetCosts adds the
 * resource's own costs to the Purchase Cost entries of the resources attached to it through
 * ResourceAssociation, and sum totals COST over whatever rows a criteria selects. With
 * updateParent it recurses once, with updateParent false, into the resource this one is attached
 * to.
 */
package com.calvodex.servicedesk.asset.util;

import static com.adventnet.servicedesk.cmdb.util.CMDBUtil.eq;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AssetCostUtil {

    private static AssetCostUtil instance;

    private AssetCostUtil() {
    }

    public static synchronized AssetCostUtil getInstance() {
        if (instance == null) {
            instance = new AssetCostUtil();
        }
        return instance;
    }

    /**
     * Resources.TOTALCOST = the asset's own costs plus the purchase cost of the components attached to it; with
     * updateParent the asset it is attached to is recomputed as well.
     */
    public void updateAssetCosts(Long resourceId, boolean updateParent) throws Exception {
        if (resourceId == null) {
            return;
        }
        // Every cost factor of the resource itself counts; for example, a 500 purchase cost and a
        // 120 maintenance cost give 620.
        double total = sum(eq("ResourceCost", "RESOURCEID", resourceId));
        List<Object> children = new ArrayList<Object>();
        // The children are the rows whose ASSTTORESOURCEID points at this resource; their
        // RESOURCEID values are collected for one IN query.
        for (Iterator<Row> rows = DataAccess.get("ResourceAssociation", eq("ResourceAssociation", "ASSTTORESOURCEID",
                resourceId)).getRows("ResourceAssociation"); rows.hasNext();) {
            children.add(rows.next().get("RESOURCEID"));
        }
        // Skipped when there are no children, so no IN with an empty list is built. For children
        // only Purchase Cost counts, so 620 plus two components bought for 100 and 80 gives 800.
        if (!children.isEmpty()) {
            total += sum(new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), children.toArray(), QueryConstants.IN)
                    .and(eq("ResourceCost", "RESOURCECOSTFACTORID", CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"))));
        }
        DataObject resource = DataAccess.get("Resources", eq("Resources", "RESOURCEID", resourceId));
        // An id with no Resources row is not written, but the parent step below still runs.
        if (resource.containsTable("Resources")) {
            resource.set("Resources", "TOTALCOST", total);
            DataAccess.update(resource);
        }
        if (updateParent) {
            // When the resource is attached to nothing, the id passed is null and the check at the
            // top returns at once; passing false stops the recursion after one level.
            updateAssetCosts((Long) DataAccess.get("ResourceAssociation", eq("ResourceAssociation", "RESOURCEID", resourceId))
                    .getFirstValue("ResourceAssociation", "ASSTTORESOURCEID"), false);
        }
    }

    /**
     * Returns zero when no row matches.
     */
    private double sum(Criteria criteria) throws Exception {
        double sum = 0;
        for (Iterator<Row> rows = DataAccess.get("ResourceCost", criteria).getRows("ResourceCost"); rows.hasNext();) {
            sum += (Double) rows.next().get("COST");
        }
        return sum;
    }
}
