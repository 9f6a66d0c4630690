/*
 * Extends the default handler for assets in two places. On an authorized add it also runs the
 * licence check. After the default history row of each write it writes the asset's side records.
 * Only an add creates the CI row, the first state history and, for an owned asset not on loan, the
 * owner history, and leaves user, state and site in the request's transient values. Add and update
 * also rename the linked SystemInfo workstation when a name is given, and store the costs given.
 * Delete passes no bean, so it gets only the default history.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of the asset entities: an added asset gets its CI, its first state history row and, with an
 * owner, its owner history (the transient values "isUser", "userId", "resStateID" and "resSiteId"
 * tell the listener about the user); the costs given with an asset are stored.
 */
public class AssetHandler extends DefaultEntityHandler {

	public AssetHandler(Entity entity) {
		super(entity);
	}

	/** Refuses to add a workstation or server in a state counted in the licence when the licence has no room left. */
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		// The default checks run first. The licence check runs only for an authorized add with a
		// bean, and its result is not used, so only an exception from it can stop the add.
		boolean authorized = super.isAuthorized(authInfo, jsonArray, beanObject, apiRequest);
		if (authorized && apiRequest.operation == EntityOperation.ADD && beanObject != null) {
			AssetApiUtil.checkLicense(new AssetBean(), (AssetBean) beanObject);
		}
		return authorized;
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The default history row and diffs are written first; the asset steps below add to them,
		// and the same diffs are returned.
		List<FieldDiff> diffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		AssetBean asset = (AssetBean) newBean;
		Long resourceId = (Long) id;
		// operation is the EntityOperation name, so only an add creates the CI, state and owner
		// records.
		if (EntityOperation.ADD.toString().equals(operation)) {
			// A missing comment is stored as an empty string in the state and owner history.
			String comment = asset.getStateComment() != null ? asset.getStateComment() : "";
			Long stateId = asset.getAssetStateId();
			DataObject ci = DataAccess.constructDataObject();
			Row ciRow = new Row("CI");
			ciRow.set("CINAME", asset.optString("name"));
			// The CI type follows from the asset's product, and RESOURCEID ties the CI to the new
			// asset.
			ciRow.set("CITYPEID", CMDBUtil.getCITypeIdForComponent(asset.getProductID()));
			ciRow.set("RESOURCEID", resourceId);
			ci.addRow(ciRow);
			DataAccess.add(ci);
			// The id returned here links the owner history below to this first state row.
			Long stateHistoryId = AssetApiUtil.handleStateChangeForOwnedAssets(null, resourceId, stateId, ServiceDeskUtil.getInstance().getUserId(), comment);
			// execute made the serving request current in APIContext, so these values travel with
			// it to the after-write event, which add fires once this method returns.
			APIRequest apiRequest = APIContext.getAPIRequest();
			apiRequest.setTransientValue("isUser", asset.getUserID() != null);
			apiRequest.setTransientValue("userId", asset.getUserID());
			apiRequest.setTransientValue("resStateID", stateId);
			apiRequest.setTransientValue("resSiteId", asset.getSiteID());
			// Owner history is written only for an asset given a user or a department and no
			// loan_start; a loaned asset gets none here.
			if ((asset.getUserID() != null || asset.getDepartmentID() != null) && asset.isNull("loan_start")) {
				AssetApiUtil.populateAssetOwnerHistory(resourceId, stateHistoryId, false, APIContext.getLoggedInUserId(), asset.getUserID(),
						asset.getDepartmentID(), null, stateId, comment);
			}
		}
		// On delete newdo is null, so no rename happens then.
		Row system = newdo != null ? newdo.getFirstRow("SystemInfo") : null;
		if (system != null && asset.has("name")) {
			system.set("WORKSTATIONNAME", asset.getString("name"));
			newdo.updateRow(system);
			DataAccess.update(newdo);
		}
		// Null on delete, where markAsDeleted passes no bean.
		if (asset != null) {
			DataObject costs = DataAccess.constructDataObject();
			JSONArray costList = asset.optJSONArray("costs");
			// Each cost needs a cost_factor with an id and a numeric cost; description may be
			// absent.
			for (int i = 0; costList != null && i < costList.length(); i++) {
				JSONObject cost = costList.getJSONObject(i);
				costs.addRow(costRow(resourceId, cost.getJSONObject("cost_factor").getLong("id"), cost.getDouble("cost"), cost.optString("description", null)));
			}
			// A purchase_cost replaces any stored Purchase Cost row of the asset, while the other
			// costs are only ever added.
			if (!asset.isNull("purchase_cost")) {
				Long purchaseCost = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), purchaseCost, QueryConstants.EQUAL)));
				costs.addRow(costRow(resourceId, purchaseCost, asset.getDouble("purchase_cost"), null));
			}
			// Called also when the input gives no costs and the object holds no rows.
			DataAccess.add(costs);
		}
		return diffs;
	}

	/**
	 * COSTDATE is the time of the write, not a date from the input.
	 */
	private static Row costRow(Long resourceId, Long costFactorId, double cost, String description) {
		Row row = new Row("ResourceCost");
		row.set("RESOURCEID", resourceId);
		row.set("RESOURCECOSTFACTORID", costFactorId);
		row.set("COST", cost);
		row.set("DESCRIPTION", description);
		row.set("COSTDATE", System.currentTimeMillis());
		return row;
	}
}
