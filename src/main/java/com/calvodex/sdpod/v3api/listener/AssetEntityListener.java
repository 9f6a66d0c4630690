/*
 * Runs side effects for asset and CI-backed asset records around v3 API writes: before the
 * database change, after it, and once at the start of a bulk request. On delete, beforeDBEvent
 * resolves the resource and CI ids and reads the parent, the associated assets and the active loan
 * while the asset still exists. It stores them as request transient values, and the delete branch
 * of afterDBEvent reads them back. On update, beforeDBEvent records the current state id, drops
 * the used-by-asset link when a new owner is set and rechecks bookings. afterDBEvent then writes
 * state and ownership history, associations, depreciation, costs, owner notifications and loan
 * changes. For single deletes, workstation and server cleanup happens per item; for bulk deletes,
 * bulkInitiationEvent does it once for the whole batch of ids.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so data passes between the before, after and bulk phases only through the
 * request's transient values.
 */
public class AssetEntityListener implements EntityListener {

	/**
	 * Delete is detected from the request operation and update from the event type. The update
	 * branch dereferences both beans, while the delete branch reads only the old JSON record.
	 */
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		EventType eventType = event.getType();

		AssetBean oldBean = (AssetBean) event.old_ro_beanobj;
		AssetBean newBean = (AssetBean) event.new_beanobj;

		// Keys are API field names such as "state", "user" or "product". A key is present only
		// when that field differs between the old and new record.
		Map<String, FieldDiff> diffMap = event.differingValues;
		if (event.request.operation != null && event.request.operation == EntityOperation.DELETE) {
			JSONObject currentObject = event.old_ro_beanobj;
			// The stored id is a string in the JSON record, so it is parsed here. A non-numeric
			// value throws NumberFormatException and aborts the hook.
			long resourceId = new Long((String) currentObject.get("id"));
			long ciId = -1L;
			String prodType = "";
			// For the "cmdb" group, the incoming id is a CI id, so the two ids are swapped. For
			// example, deleting CI 500 that is linked to resource 42 leaves ciId=500 and
			// resourceId=42. For any other group, the CI id is looked up from the resource id.
			if ("cmdb".equals(event.request.entity.getGroup())) {
				ciId = resourceId;
				resourceId = CMDBUtil.getInstance().getResourceID(ciId);
			} else {
				ciId = CMDBUtil.getInstance().getCIIDForResourceId(resourceId);
			}
			// prodType stays "" when product_type or its internal_name is null. In that case the
			// Workstation/Server cleanup below is skipped.
			if (!currentObject.isNull("product_type")) {
				JSONObject productType = (JSONObject) currentObject.get("product_type");
				if (!productType.isNull("internal_name")) {
					prodType = (String) productType.get("internal_name");
				}
			}
			// These lookups run while the asset still exists, and their results are handed to
			// afterDBEvent under the keys "parentId" and "associated_assets".
			Long parentId = AssetUtil.getInstance().getParentResourceID(resourceId);
			event.request.setTransientValue("parentId", parentId);
			event.request.setTransientValue("associated_assets",
					AssetUtil.getInstance().getAssociatedResources(resourceId));

			// In a service desk build, the bridge is loaded by class name through reflection and
			// told to update work order tables for this single asset. The -1 value is excluded.
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class
						.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")).newInstance();
				ArrayList<Long> assetList = new ArrayList<Long>();
				if (resourceId != -1L) {
					assetList.add(resourceId);
					sdpBridge.updateWOTablesOnAssetDeletion(assetList);
				}
			}
			// Failure here only prints the stack trace, so the delete goes on. "loan_id" is stored
			// only when an active loan exists, and afterDBEvent closes it.
			try {
				Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
				if (loanId != null) {
					event.request.setTransientValue("loan_id", loanId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs only for single deletes; bulkInitiationEvent does the same cleanup once for a
			// whole batch. For Workstation and Server products, it removes recent items, installed
			// software, CAL usage rows keyed by WORKSTATIONID and audit history. Any exception is
			// printed and swallowed.
			try {
				if (!event.request.isBulkOperation()) {
					if ("Workstation".equals(prodType) || "Server".equals(prodType)) {
						AssetApiUtil.removeRecentItems(new ArrayList<>(Arrays.asList(resourceId)));
						AssetUtil.getInstance().deleteInstalledSoftwares(resourceId);
						Criteria calDeleteCriteria = new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"),
								resourceId, QueryConstants.EQUAL);
						ResourcesUtil.getInstance().delete(calDeleteCriteria);
					}
					if ("Workstation".equals(prodType) || "Server".equals(prodType)) {
						AssetApiUtil.removeAuditHistory(new ArrayList<>(Arrays.asList(resourceId)));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (eventType.equals(EventType.UPDATE)) {
			// The persisted state id is exposed to later phases as "currentAssetStateId".
			Long resId = oldBean.getId();
			Long currentStateId = AssetUtil.getInstance().getResourceStateId(resId);
			event.request.setTransientValue("currentAssetStateId", currentStateId);
			// A license check comparing the old and new beans runs only when the state field is
			// part of the update.
			if (diffMap.containsKey("state")) {
				AssetApiUtil.checkLicense(oldBean, newBean);
			}
			if (diffMap.containsKey("product") || diffMap.containsKey("product_type")
					|| diffMap.containsKey("asset_type") || diffMap.containsKey("asset_category")
					|| diffMap.containsKey("site")) {
				// primary fields which impacts bookings has been edited
				AssetBookingUtil.getInstance().checkAndUpdateBookings(newBean.getId(), true, false);
			} else if (diffMap.size() > 0 && newBean.getProductType() != null) {
				// even non-primary fields may have impacted e.g fields of a group has changed
				Long productTypeId = newBean.getProductType().optLong("id");
				// Each booking-impact field of the product type is matched by group name first,
				// then by field name. Every match triggers another recheck, so two matching fields
				// cause two calls. For example, a diff containing group "hw" with a booking field
				// in that group triggers one call.
				JSONArray bookingImpactFields = AssetBookingUtil.getInstance().getFields(productTypeId, false);
				int len = bookingImpactFields.length();
				for (int i = 0; i < len; i++) {
					BookingFieldBean field = (BookingFieldBean) bookingImpactFields.optJSONObject(i);
					String groupName = field.getGroupName();
					String fieldName = field.getFieldName();
					if (diffMap.containsKey(groupName)) {
						// fields inside group has been updated
						AssetBookingUtil.getInstance().checkAndUpdateBookings(newBean.getId(), true, true);
					} else if (diffMap.containsKey(fieldName)) {
						// stand alone field has been updated
						AssetBookingUtil.getInstance().checkAndUpdateBookings(newBean.getId(), true, true);
					}
				}
			}

			// Setting a non-null user or department clears used_by_asset to JSONObject.NULL. For
			// example, an update with user=7 drops an existing association to a parent asset.
			if ((diffMap.containsKey("user") && newBean.getUserID() != null)
					|| (diffMap.containsKey("department") && newBean.getDepartmentID() != null)) {
				newBean.setUsedByAssetID(JSONObject.NULL);
			}
			// The association-change flag is set on the new bean only when none of user,
			// department or used_by_asset appear in the diff.
			if (!diffMap.containsKey("user") && !diffMap.containsKey("department")
					&& !diffMap.containsKey("used_by_asset")) {
				newBean.setAssociationChange(true);
			}
		}
	}

	/**
	 * Runs after the write. The resource id is taken from the new bean, falling back to the old
	 * bean when no new bean exists, as on delete.
	 */
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		Map<String, FieldDiff> diffMap = event.differingValues;
		AssetBean oldBean = (AssetBean) event.old_ro_beanobj;
		AssetBean newBean = (AssetBean) event.new_beanobj;
		String parentEntity = event.request.entity.getName();
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		Long resID = null;
		if (newBean != null) {
			resID = newBean.getId();
		} else {
			resID = oldBean.getId();
		}

		// CI entities carry the CI id; convert it to the resource id
		if ("assetci".equals(parentEntity) || "workstationci".equals(parentEntity)) {
			// Here the conversion is chosen by entity name, not by the "cmdb" group test used on
			// the delete path of beforeDBEvent.
			resID = CMDBUtil.getInstance().getResourceID(resID);
		}

		if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
			// When the bean has no product id, it is looked up from the stored resource.
			Long componentid = newBean.getProductID();
			Long newResourceStateId = newBean.getAssetStateId();
			if(componentid == null) {
				componentid = AssetApiUtil.getComponentID(resID);
			}
			if (event.getType().equals(EventType.ADD)) {

				// "isUser" and its companion values "userId", "resStateID" and "resSiteId" are
				// read from transient values set earlier on the same request. An absent flag means
				// false.
				boolean isUser = false;
				if (event.request.getTransientValue("isUser") != null) {
					isUser = (Boolean) event.request.getTransientValue("isUser");
				}
				if (isUser) {
					Long userId = (Long) event.request.getTransientValue("userId");
					Long resStateID = (Long) event.request.getTransientValue("resStateID");
					Long siteId = (Long) event.request.getTransientValue("resSiteId");
					Long leaseStart = null, leaseEnd = null;
					// A loan_start on the new asset creates a loan with the start and end "value"
					// fields. A null state comment is passed as "".
					if (!newBean.isNull("loan_start")) {
						leaseStart = newBean.getLoanStart().optLong("value");
						leaseEnd = newBean.getLoanEnd().optLong("value");
					}
					Long resourceIds[] = new Long[] { resID };
					if (!newBean.isNull("loan_start")) {
						AssetLoanUtil.getInstance().addLoan(new JSONArray().put(resID), resStateID, leaseStart,
								leaseEnd, userId, siteId,
								newBean.getStateComment() == null ? "" : newBean.getStateComment());
					} else {

						// Without a loan, the owner is notified. The returned notification id is
						// stamped on the ResourceOwnerHistory row that getRow returns for this
						// resource.
						Long notificationId = AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(resourceIds,
								userId);
						if (notificationId != null) {
							DataObject finalDO = DataAccessUtil.getInstance().get("ResourceOwnerHistory", new Criteria(
									Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resID, QueryConstants.EQUAL));
							Row row = finalDO.getRow("ResourceOwnerHistory");
							if (row != null) {
								row.set("ASSIGNNOTIFICATIONID", notificationId);
								finalDO.updateRow(row);
								DataAccessUtil.getInstance().update(finalDO);
							}

						}
					}
				}

				// Depreciation applies only when the product has a ComponentDepreciation config.
				// The in-memory row is flagged as configured, the calculation runs, the row is
				// flagged as calculated and then saved in one update.
				Long newCompID = newBean.getProductId();

				DataObject depreciationConfigForComponent = new DepreciationUtil()
						.getProductDepreciationInfo(newCompID);

				if (depreciationConfigForComponent != null
						&& depreciationConfigForComponent.containsTable("ComponentDepreciation")) {
					Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resID, QueryConstants.EQUAL);
					DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", c);
					if (resourceDO != null && resourceDO.containsTable("Resources")) {
						Row resRow = resourceDO.getFirstRow("Resources");
						resRow.set("ISDEPRECIATIONCONFIGURED", true);
						new DepreciationUtil().depreciationCalculation(resID);
						resRow.set("ISDEPRECIATIONCALCULATED", true);
						resourceDO.updateRow(resRow);
						ResourcesUtil.getInstance().update(resourceDO);
					}
				}
				// Costs are recomputed only when the new asset carries a non-empty "costs" array.
				if (!newBean.isNull("costs") && newBean.optJSONArray("costs").length() > 0) {
					AssetCostUtil.getInstance().updateAssetCosts(resID, true);
				}

			} else if (event.getType().equals(EventType.UPDATE)) {

				// Owner values captured before and after the update, compared at the owner-change
				// check below.
				Long oldUser = oldBean.getUserID();
				Long oldDept = oldBean.getDepartmentID();
				Long newUser = newBean.getUserID();
				Long newDept = newBean.getDepartmentID();
				Object stateHistoryId = null;
				boolean isLease = false;
				// to check if state of the asset is changing
				if (diffMap.containsKey("state")) {
					// A "state" diff key alone is not enough; the state ids must actually differ
					// for any state history to be written.
					boolean isStatechanged = !newResourceStateId.equals(oldBean.getAssetStateId());
					if (isStatechanged) {
						// Three paths. With no user, department or association, a plain state
						// change is made. With an owner but no loan_start, the state change goes
						// through the active loan and ownership history is rewritten. Otherwise
						// the lease path runs with isLease set and no loan id.
						if (newBean.isNull("user") && newBean.isNull("department")
								&& newBean.isNull("used_by_asset")) {
							stateHistoryId = AssetUtil.getInstance().handleState(false, resID, newBean.getAssetStateId(),
									userID, true, newBean.getStateComment());
						} else if (newBean.isNull("loan_start")) {
							Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resID);
							stateHistoryId = AssetApiUtil.handleStateChangeForOwnedAssets(loanId, resID,
									newBean.getAssetStateId(), userID, newBean.getStateComment());

							DataObject stateDO = DataAccessUtil.getInstance().constructDataObject();
							// True only when the new state is "In Repair" and that state does not
							// enable ownership. In that case the ownership history below is left
							// unchanged.
							boolean isStateAllowed = AssetApiUtil.getAssetStateId("In Repair")
									.equals(newBean.getAssetStateId())
									&& !ResourceStateInfoUtil.getInstance().isOwnershipEnabled(newBean.getAssetStateId());
							// With ownership fields unchanged, the open owner-history row (ENDTIME
							// null) is closed at the current time. A new row is then opened under
							// the new stateHistoryId, so the same owner is re-linked to the new
							// state entry.
							if (!diffMap.containsKey("user") && !diffMap.containsKey("department")
									&& !diffMap.containsKey("used_by_asset") && !isStateAllowed) {

								Criteria ownerCriteria = new Criteria(
										Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resID,
										QueryConstants.EQUAL);
								ownerCriteria = ownerCriteria.and(new Criteria(
										Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, QueryConstants.EQUAL));
								DataObject dObj = DataAccessUtil.getInstance().get("ResourceOwnerHistory",
										ownerCriteria);
								if (dObj.containsTable("ResourceOwnerHistory")) {
									Row existingRow = dObj.getFirstRow("ResourceOwnerHistory");
									existingRow.set("ENDTIME", System.currentTimeMillis());
									dObj.updateRow(existingRow);
									ResourcesUtil.getInstance().update(dObj);
								}

								Row row = new Row("ResourceOwnerHistory");
								row.set("RESOURCEID", resID);
								row.set("STATEHISTORYID", stateHistoryId);
								row.set("USERID", newBean.getUserID());
								row.set("DEPTID", newBean.getDepartmentID());
								row.set("ISLEASED", false);
								row.set("STARTTIME", System.currentTimeMillis());
								row.set("TASKUSERID", ServiceDeskUtil.getInstance().getUserId());
								row.set("ASSIGNNOTIFICATIONID", null);
								stateDO.addRow(row);

								// Either an association row or an owner row goes into the same
								// stateDO. The owner row is written only when a loan exists and a
								// user or department is set. The CI owner link uses the user's CI
								// when there is a user, otherwise the department's CI.
								if (newBean.getUsedByAssetID() != null) {
									Row row2 = new Row("ResourceAssociationHistory");
									row2.set("RESOURCEID", resID);
									row2.set("ASSTTORESOURCEID", newBean.getUsedByAssetID());
									row2.set("RESOURCEOWNERID", row.get("RESOURCEOWNERID"));
									stateDO.addRow(row2);
								} else if (loanId != null
										&& (newBean.getUser() != null || newBean.getDepartment() != null)) {
									Row row2 = new Row("ResourceOwner");
									row2.set("RESOURCEID", resID);
									row2.set("USERID", newBean.getUserID());

									row2.set("DEPTID", newBean.getDepartmentID());
									stateDO.addRow(row2);
									Long ciId2 = null;
									if (newUser != null) {
										ciId2 = CMDBUtil.getInstance().getCIIDForUser(newUser);
									} else {
										ciId2 = CMDBUtil.getInstance().getCIIDForDepartment(newDept);
									}
									CMDBUtil.getInstance().addAssetOwnerDetails(stateDO,
											CMDBUtil.getInstance().getConfigurationItemID(resID), ciId2);

								}
							}
							// Saves every row gathered in stateDO in one update; the set is empty
							// when the condition at 258 failed.
							ResourcesUtil.getInstance().update(stateDO);
						} else {
							isLease = true;
							stateHistoryId = AssetApiUtil.handleStateChangeForOwnedAssets(null, resID,
									newBean.getAssetStateId(), userID, newBean.getStateComment());
						}

					}
				}

				// Checks both directions, so setting, clearing or replacing a user or department
				// counts. For example, old user 5 and new user null is a change. The check is
				// skipped when this update links to a non-null used_by_asset, which is handled
				// just below.
				if (((oldUser != null && !oldUser.equals(newUser)) || (newUser != null && !newUser.equals(oldUser))
						|| (newDept != null && !newDept.equals(oldDept))
						|| (oldDept != null && !oldDept.equals(newDept)))
						&& (!diffMap.containsKey("used_by_asset") || newBean.getUsedByAssetID() == null)) {
					AssetApiUtil.populateAssetOwnerHistory(resID, stateHistoryId, isLease, APIContext.getLoggedInUserId(),
							newUser, newDept, newBean.getUsedByAssetID(), newBean.getAssetStateId(),
							newBean.getStateComment());
				}

				// association fields affected?
				if (diffMap.containsKey("used_by_asset") && newBean.getUsedByAssetID() != null) {
					Long assetToAssociate = newBean.getUsedByAssetID();
					AssetApiUtil.handleAssociationChange(resID, assetToAssociate.toString(), userID, stateHistoryId,
							newBean.getStateComment());
				}

				// association removed while the user or department stays: record the ownership history
				if (diffMap.containsKey("used_by_asset") && newBean.getUsedByAssetID() == null
						&& !diffMap.containsKey("user") && !diffMap.containsKey("department")
						&& (newBean.getUserID() != null || newBean.getDepartmentID() != null)
						&& (!diffMap.containsKey("loan_start") || !diffMap.containsKey("loan_end"))) {
					// The final clause is false only when both loan dates changed. The open state
					// history entry is reused. If there is none, one is created with the current
					// state and no previous state, and its STATEHISTORYID is read from the row
					// after the update.
					Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resID,
							QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null,
							QueryConstants.EQUAL));

					DataObject resoStHistoryDO = DataAccessUtil.getInstance().get("ResourceStateHistory", criteria);

					Long prevStateId = null;
					if (resoStHistoryDO.containsTable("ResourceStateHistory")) {
						Row stHisRow = resoStHistoryDO.getFirstRow("ResourceStateHistory");
						prevStateId = (Long) stHisRow.get("STATEHISTORYID");
					}
					if (prevStateId == null) {
						Row row = new Row("ResourceStateHistory");
						row.set("RESOURCEID", resID);
						row.set("RESOURCESTATEID", newResourceStateId);
						row.set("PREVRESOURCESTATEID", null);
						row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
						row.set("STARTTIME", System.currentTimeMillis());
						resoStHistoryDO.addRow(row);
						DataAccessUtil.getInstance().update(resoStHistoryDO);
						prevStateId = row.getLong("STATEHISTORYID");
					}

					Criteria ownerCriteria = new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"),
							resID, QueryConstants.EQUAL);
					ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"),
							null, QueryConstants.EQUAL));
					// Closing the old owner row and adding the new one share dObj, so both are
					// saved by the single update at the end.
					DataObject dObj = DataAccessUtil.getInstance().get("ResourceOwnerHistory", ownerCriteria);
					if (dObj.containsTable("ResourceOwnerHistory")) {
						Row existingRow = dObj.getFirstRow("ResourceOwnerHistory");
						existingRow.set("ENDTIME", System.currentTimeMillis());
						dObj.updateRow(existingRow);
					}

					Row row = new Row("ResourceOwnerHistory");
					row.set("RESOURCEID", resID);
					row.set("STATEHISTORYID", prevStateId);
					row.set("USERID", newBean.getUserID());
					row.set("DEPTID", newBean.getDepartmentID());
					row.set("ISLEASED", false);
					row.set("STARTTIME", System.currentTimeMillis());
					row.set("TASKUSERID", ServiceDeskUtil.getInstance().getUserId());
					row.set("ASSIGNNOTIFICATIONID", null);
					dObj.addRow(row);
					DataAccessUtil.getInstance().update(dObj);
				}

				// user or department got updated
				if (diffMap.containsKey("user") || diffMap.containsKey("department")) {
					// Immediately associated resources are found under the old site. Each one is
					// moved to "In Use", associated with this asset, with both the new and old
					// site ids passed along.
					List associatedResources = AssetUtil.getInstance().getImmediateAssociatedResources(resID,
							oldBean.getSiteID());
					for (int i = 0; i < associatedResources.size(); i++) {
						Long rId = (Long) associatedResources.get(i);
						Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
						AssetUtil.getInstance().handleAssociationChange(rId, resID.toString(), inUseStateId, userID,
								newBean.getSiteID(), oldBean.getSiteID(), newBean.getStateComment());
					}
				}

				// association unchanged: refresh the parent asset's costs
				if (!diffMap.containsKey("used_by_asset")) {
					// Recomputes the costs of the current parent, if there is one.
					Long associatedAssetId = AssetUtil.getInstance().getParentResourceID(resID);
					if (associatedAssetId != null) {
						AssetCostUtil.getInstance().updateAssetCosts(associatedAssetId, true);
					}
				}

				Long newCompID = newBean.getProductId();
				// Unlike the add path, this path only recalculates, and only when the resource is
				// already flagged as depreciation-configured. ISDEPRECIATIONCONFIGURED is left as
				// it is.
				Boolean isDepreciationConfigured = new DepreciationUtil().getResourceTableInfo(resID);

				if (isDepreciationConfigured) {
					Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resID, QueryConstants.EQUAL);
					DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", c);
					if (resourceDO != null && resourceDO.containsTable("Resources")) {
						Row resRow = resourceDO.getFirstRow("Resources");
						new DepreciationUtil().depreciationCalculation(resID);
						resRow.set("ISDEPRECIATIONCALCULATED", true);
						resourceDO.updateRow(resRow);
						ResourcesUtil.getInstance().update(resourceDO);
					}
				}

				// A cost list or a purchase cost triggers recalculation. When a component loses
				// its used_by_asset link, the former parent is recalculated too.
				if ((!newBean.isNull("costs") && newBean.optJSONArray("costs").length() > 0) || !newBean.isNull("purchase_cost")) {
					AssetCostUtil.getInstance().updateAssetCosts(resID, true);
					// recalculate the former parent's cost when a component is detached from it
					if (AssetUtil.getInstance().isComponent(newCompID) && !oldBean.isNull("used_by_asset")
							&& newBean.isNull("used_by_asset")) {
						AssetCostUtil.getInstance().updateAssetCosts(oldBean.getUsedByAssetID(), true);
					}
				}

				// When the product changes from a non-component to a component, the asset and
				// every associated child are moved to state id 1.
				if (!newCompID.equals(oldBean.getProductId()) && AssetUtil.getInstance().isComponent(newCompID)
						&& !AssetUtil.getInstance().isComponent(oldBean.getProductId())) {

					ArrayList<Long> childAssets = (ArrayList<Long>) AssetUtil.getInstance().getAssociatedResources(resID);
					AssetUtil.getInstance().handleState(resID, 1L, userID, false);
					for (int ind = 0; ind < childAssets.size(); ind++) {
						Long resourceId = childAssets.get(ind);
						AssetUtil.getInstance().handleState(resourceId, 1L, userID, false);
					}

				}
				// A user change sends an assignment notification and stamps its id on the
				// owner-history row, the same way as on add.
				if (diffMap.containsKey("user")) {

					Long resourceIds[] = new Long[] { resID };
					Long userId = newBean.getUserID();
					Long notificationId = AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(resourceIds,
							userId);
					if (notificationId != null) {
						DataObject finalDO = DataAccessUtil.getInstance().get("ResourceOwnerHistory", new Criteria(
								Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resID, QueryConstants.EQUAL));
						Row row = finalDO.getRow("ResourceOwnerHistory");
						if (row != null) {
							row.set("ASSIGNNOTIFICATIONID", notificationId);
							finalDO.updateRow(row);
							DataAccessUtil.getInstance().update(finalDO);
						}

					}
				}

				// Uses the old loanable flag, so an asset made non-loanable in this update still
				// gets its bookings rechecked, because "is_loanable" is in the diff.
				if (oldBean.isLoanable()) {
					if (diffMap.containsKey("is_loanable") || diffMap.containsKey("product")
							|| diffMap.containsKey("product_type") || diffMap.containsKey("asset_type")
							|| diffMap.containsKey("asset_category") || diffMap.containsKey("site")) {
						// primary fields which impacts bookings has been edited
						AssetBookingUtil.getInstance().checkAndUpdateBookings(newBean.getId(), true, false);
					} else if (diffMap.size() > 0) {
						// even non-primary fields may have impacted e.g fields of a group has changed
						Long productTypeId = newBean.getProductType().optLong("id");
						JSONArray bookingImpactFields = AssetBookingUtil.getInstance().getFields(productTypeId, false);
						int length = bookingImpactFields.length();
						for (int i = 0; i < length; i++) {
							BookingFieldBean field = (BookingFieldBean) bookingImpactFields.optJSONObject(i);
							String groupName = field.getGroupName();
							String fieldName = field.getFieldName();
							if (diffMap.containsKey(groupName)) {
								// fields inside group has been updated
								AssetBookingUtil.getInstance().checkAndUpdateBookings(newBean.getId(), true, true);
							} else if (diffMap.containsKey(fieldName)) {
								// stand alone field has been updated
								AssetBookingUtil.getInstance().checkAndUpdateBookings(newBean.getId(), true, true);
							}
						}
					}
				}
			}

		}
		// specially handled loan change for asset.
		if (event.request.operation == EntityOperation.UPDATE
				&& (diffMap.containsKey("loan_start") || diffMap.containsKey("loan_end") || diffMap.containsKey("user")
						|| diffMap.containsKey("department") || diffMap.containsKey("state"))) {

			// For an update touching loan dates, owner or state, the active loan is found first.
			// If both dates are now null, the asset is returned without changing its state. The
			// loan is then passed to checkAndCloseLoan in either case.
			Long loan_id = AssetLoanUtil.getInstance().getActiveLoanId(resID);
			if (loan_id != null) {

				if (newBean.isNull("loan_start") && newBean.isNull("loan_end")) {
					AssetApiUtil.returnLoanedAssetWithoutChangingState(resID, loan_id);
				}
				AssetLoanUtil.getInstance().checkAndCloseLoan(loan_id);
			}

			// asset is loaned out
			if (!newBean.isNull("loan_start") && !newBean.isNull("loan_end")) {
				// When both dates are set, the loan is recorded or changed. User, department and
				// site ids are passed as strings, or null when absent.
				AssetLoanUtil.getInstance().handleLoanChange(new Long[] { resID }, newBean.getAssetStateId(),
						newBean.getUserID() != null ? newBean.getUserID().toString() : null,
						newBean.getDepartmentID() != null ? newBean.getDepartmentID().toString() : null,
						newBean.getSiteID() != null ? newBean.getSiteID().toString() : null, true,
						newBean.getLoanStart().optLong("value"), newBean.getLoanEnd().optLong("value"), userID,
						null, System.currentTimeMillis(), true);
			}

		}
		// Delete cleanup uses values that beforeDBEvent stored on the same request, because the
		// record is already gone.
		if (event.request.operation == EntityOperation.DELETE) {

			JSONObject oldObject = event.old_ro_beanobj;
			Long barcodeId = null;
			Long parentId = null;
			ArrayList associatedResourceIds = new ArrayList();

			if (!oldObject.isNull("barcode_id")) {
				barcodeId = new Long((String) oldObject.get("barcode_id"));
			}

			if (event.request.getTransientValue("parentId") != null) {
				parentId = (Long) event.request.getTransientValue("parentId");
			}
			if (event.request.getTransientValue("associated_assets") != null) {
				associatedResourceIds = (ArrayList) event.request.getTransientValue("associated_assets");
			}

			// Also runs when no "loan_id" was stored; any exception is printed and ignored.
			try {
				Long loanId = (Long) event.request.getTransientValue("loan_id");
				AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The former parent's costs are recomputed now that this asset no longer counts toward
			// them.
			AssetCostUtil.getInstance().updateAssetCosts(parentId, true);

			Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
			// Every previously associated asset is moved to "In Store" with a fixed history
			// comment.
			for (int i = 0; i < associatedResourceIds.size(); i++) {
				Long resId = (Long) associatedResourceIds.get(i);
				AssetUtil.getInstance().handleState(resId, inStoreStateId, ServiceDeskUtil.getInstance().getUserId(),
						true, "After deleting main asset the associated resources are moved to In Store state.");
			}
			// Removes the barcode row of the deleted asset by its BARCODEID.
			Criteria barcodeCrit = new Criteria(Column.getColumn("Barcodes", "BARCODEID"), barcodeId,
					QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(barcodeCrit);

		}
	}

	/**
	 * Returns false for every call.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	/**
	 * For asset-type entity names (asset, workstation, virtual_host, virtual_machine), the ids are
	 * resource ids mapped to CI ids. For any other entity, the ids are CI ids mapped to resource
	 * ids, and unmapped ones are dropped. For example, resources [10, 11] where 11 is a
	 * workstation give workstationIds=[11].
	 */
	@Override
	public void bulkInitiationEvent(EntityEvent event) throws Exception {
		EntityListener.super.bulkInitiationEvent(event);
		APIRequest apiRequest = event.request;
		ArrayList<Long> assetIds = new ArrayList<Long>();
		ArrayList<Long> ciIds = new ArrayList<Long>();
		ArrayList<Long> workstationIds = null;
		if (apiRequest.entity.getName().equals("asset") || apiRequest.entity.getName().equals("workstation")
				|| apiRequest.entity.getName().equals("virtual_host")
				|| apiRequest.entity.getName().equals("virtual_machine")) {
			// The cast requires getEntityIDs to return a Long[] at runtime; otherwise it throws
			// ClassCastException.
			assetIds = new ArrayList<Long>(Arrays.asList((Long[]) apiRequest.inputData.getEntityIDs()));
			for (int i = 0; i < assetIds.size(); i++) {
				Long assetId = assetIds.get(i);
				Long ciId = CMDBUtil.getInstance().getCIIDForResourceId(assetId);
				if (ciId != null) {
					ciIds.add(ciId);
				}
				// workstationIds is created on the first workstation found and stays null when
				// there is none.
				if (AssetUtil.getInstance().isWorkstation(assetId)) {
					if (workstationIds == null) {
						workstationIds = new ArrayList<Long>();
						workstationIds.add(assetId);
					} else {
						workstationIds.add(assetId);
					}
				}
			}
		} else {
			ciIds = new ArrayList<Long>(Arrays.asList((Long[]) apiRequest.inputData.getEntityIDs()));
			for (int i = 0; i < ciIds.size(); i++) {
				Long ciId = ciIds.get(i);
				Long assetId = CMDBUtil.getInstance().getResourceID(ciId);
				if (assetId != null) {
					assetIds.add(assetId);
					if (AssetUtil.getInstance().isWorkstation(assetId)) {
						if (workstationIds == null) {
							workstationIds = new ArrayList<Long>();
							workstationIds.add(assetId);
						} else {
							workstationIds.add(assetId);
						}
					}
				}

			}
		}
		// Only for bulk deletes: work order tables are updated for all asset ids in one bridge
		// call, and workstation cleanup runs once for the batch. Exceptions are printed and
		// swallowed.
		if (event.request.operation != null && event.request.operation.equals(EntityOperation.DELETE)) {
			try {
				if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class
							.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")).newInstance();
					sdpBridge.updateWOTablesOnAssetDeletion(assetIds);

				}
				if (workstationIds != null && workstationIds.size() > 0) {
					AssetApiUtil.removeAuditHistory(workstationIds);
					AssetApiUtil.removeRecentItems(workstationIds);

					AssetApiUtil.getInstance().deleteInstalledSoftwares(workstationIds);
					Criteria calDeleteCriteria = new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"),
							workstationIds.toArray(), QueryConstants.EQUAL);
					ResourcesUtil.getInstance().delete(calDeleteCriteria);

				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

}
