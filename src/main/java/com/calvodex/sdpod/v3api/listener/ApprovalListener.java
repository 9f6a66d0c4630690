/*
 * Maintains the approval workflow records in the database. Its EntityListener callbacks set the
 * opening values of added approvals and levels, and soft-delete the approvals of a deleted level.
 * The action handlers move approvals from to-be-sent to pending and then to approved or rejected.
 * Each one also writes notifications, reminders and history, and clears the cached
 * pending-approval count. An approved level hands off to the following level through send, so a
 * chain of levels advances one level per decision.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.ApprovalModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As the listener of the approval entities it sets what a new level or approval starts with, and
 * deletes the approvals of a deleted level.
 */
public class ApprovalListener implements EntityListener {

	/**
	 * One shared stateless instance, so every caller goes through the same listener object.
	 */
	private static final ApprovalListener INSTANCE = new ApprovalListener();

	/**
	 * One day in milliseconds (86,400,000), used to turn the configured reminder days into an
	 * offset.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	public static ApprovalListener getInstance() {
		return INSTANCE;
	}

	/**
	 * Only ADD events change anything, and every added approval or level starts as to_be_sent.
	 */
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (event.getType() != EventType.ADD) {
			return;
		}
		EntityBeanObject bean = event.new_beanobj;
		bean.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.to_be_sent));
		if (event.request.entity.getName().contains("approval_level")) {
			JSONObject stage = bean.optJSONObject("stage");
			// The level rows are read for the module record and, when the bean names a stage, for
			// that stage only.
			Iterator<Row> levels = MultiLevelApprovalUtil.getInstance().getLevels((String) event.request.getTransientValue("approval_module"),
					(Long) event.request.getTransientValue("approval_module_id"), stage != null ? stage.getLong("id") : null).getRows("ApprovalLevel");
			// The new level gets the order of the last row returned plus one, or 1 when the record
			// has no levels yet. For example, rows with orders 1 and then 2 give 3.
			long levelOrder = 1;
			while (levels.hasNext()) {
				levelOrder = levels.next().getLong("level_order") + 1;
			}
			// A level_order supplied in the request wins over the derived one.
			bean.put("level_order", bean.optLong("level_order", levelOrder));
			bean.put("created_by", new JSONObject().put("id", event.request.userId));
			bean.put("created_time", System.currentTimeMillis());
		}
	}

	/**
	 * Deleting a level marks its approvals with ISDELETED instead of removing them, and writes
	 * them all in one update.
	 */
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.getType() == EventType.DELETE && event.request.entity.getName().contains("approval_level")) {
			DataObject approvals = MultiLevelApprovalUtil.getInstance().getApprovals(event.old_ro_beanobj.getId());
			Iterator<Row> rows = approvals.getRows("ApprovalDetails");
			while (rows.hasNext()) {
				Row approval = rows.next();
				approval.set("ISDELETED", true);
				approvals.updateRow(approval);
			}
			DataAccess.update(approvals);
		}
	}

	/** Sends the addressed approval, or every approval of the level still to be sent. */
	public void handleSendForRecommendation(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long approvalLevelId, String module, Long moduleId) throws Exception {
		// Starts from the default subject and description of the module record, and either can be
		// replaced by the request's "notification" object.
		JSONObject content = notificationContent(module, moduleId);
		JSONObject notification = input(apiRequest, "notification");
		if (notification != null) {
			content.put("subject", notification.optString("subject", content.getString("subject")));
			content.put("description", notification.optString("description", content.getString("description")));
		}
		// apiRequest.entityId selects a single approval, and when it is null every to-be-sent
		// approval of the level is sent.
		send(apiRequest, approvalLevelId, apiRequest.entityId, content);
	}

	/**
	 * Only approvals still at to_be_sent are picked, so an approval that is already pending or
	 * decided is never sent again.
	 */
	private void send(APIRequest apiRequest, Long approvalLevelId, Long approvalId, JSONObject content) throws Exception {
		MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
		long now = System.currentTimeMillis();
		// A null reminder setting means no reminder rows are written. A non-numeric value makes
		// Long.parseLong throw while the loop is running, before anything has been written.
		String reminderDays = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ApprovalReminderDays", "Approvals");
		DataObject approvals = util.getApprovals(approvalLevelId);
		DataObject written = DataAccess.constructDataObject();
		Criteria toSend = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.to_be_sent, QueryConstants.EQUAL);
		if (approvalId != null) {
			toSend = toSend.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
		}
		Iterator<Row> rows = approvals.getRows("ApprovalDetails", toSend);
		while (rows.hasNext()) {
			Row approval = rows.next();
			approval.set("STATUSID", MultiLevelApprovalUtil.pending);
			approval.set("SENTBY", apiRequest.userId);
			approval.set("SENTON", now);
			// Each send issues a fresh random approval key.
			approval.set("APPROVALKEY", UUID.randomUUID().toString());
			approvals.updateRow(approval);
			Row notification = new Row("Notification");
			notification.set("MODULE", "approval");
			notification.set("RECIPIENTID", approval.get("APPROVERID"));
			notification.set("SENDERID", apiRequest.userId);
			notification.set("SUBJECT", content.getString("subject"));
			notification.set("DESCRIPTION", content.getString("description"));
			notification.set("SENTTIME", now);
			// The notification is added on its own, ahead of the batch, because its NOTIFICATIONID
			// is needed next for the NotificationEntity link row.
			DataObject notificationDO = DataAccess.constructDataObject();
			notificationDO.addRow(notification);
			DataAccess.add(notificationDO);
			Row entity = new Row("NotificationEntity");
			entity.set("NOTIFICATIONID", notification.get("NOTIFICATIONID"));
			entity.set("ENTITYID", approval.get("APPROVALID"));
			written.addRow(entity);
			if (reminderDays != null) {
				Row reminder = new Row("ApprovalReminder");
				reminder.set("APPROVALID", approval.get("APPROVALID"));
				// For example, a setting of "3" puts the reminder at now plus 259,200,000 ms.
				reminder.set("REMINDTIME", now + Long.parseLong(reminderDays) * DAY);
				written.addRow(reminder);
			}
			util.addHistory(apiRequest, approvalLevelId, approval.getLong("APPROVALID"), "SEND", "Sent for approval to " + util.getUserName(approval.getLong("APPROVERID")));
		}
		// The approval status changes are written before the batched link and reminder rows are
		// added.
		DataAccess.update(approvals);
		DataAccess.add(written);
		Row level = DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), approvalLevelId, QueryConstants.EQUAL)).getRow("ApprovalLevel");
		// The level becomes pending only the first time it is sent. A later resend of single
		// approvals leaves a pending level as it is.
		if (MultiLevelApprovalUtil.to_be_sent.equals(level.getLong("status_id"))) {
			setLevelStatus(level, MultiLevelApprovalUtil.pending, null, null);
		}
		util.clearPendingApprovalsCountCache();
	}

	/**
	 * Passing nulls for the actor and time clears them, as the send path does when a level turns
	 * pending.
	 */
	private void setLevelStatus(Row level, Long statusId, Long actionTakenBy, Long actionTakenOn) throws Exception {
		level.set("status_id", statusId);
		level.set("action_taken_by", actionTakenBy);
		level.set("action_taken_on", actionTakenOn);
		DataObject levelDO = DataAccess.constructDataObject();
		levelDO.updateRow(level);
		DataAccess.update(levelDO);
	}

	/**
	 * For example, module "service_request", id 42 and title "Laptop" give the subject "Approval
	 * required for service request #42: Laptop". A null DESCRIPTION becomes "".
	 */
	private JSONObject notificationContent(String module, Long moduleId) throws Exception {
		ApprovalModuleHandler handler = MultiLevelApprovalUtil.getHandler(module);
		Row record = DataAccess.get(handler.recordTable, new Criteria(Column.getColumn(handler.recordTable, handler.recordKey), moduleId, QueryConstants.EQUAL)).getRow(handler.recordTable);
		String description = record.getString("DESCRIPTION");
		return new JSONObject().put("subject", "Approval required for " + module.replace('_', ' ') + " #" + moduleId + ": " + record.getString("TITLE"))
				.put("description", description != null ? description : "");
	}

	/**
	 * Records one approver's decision, then decides the whole level when the decision is a
	 * rejection or when it completes the set of approvals.
	 */
	public void handleApprovalActions(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long moduleId, String module, Long approvalLevelId, JSONObject approvalLevel, JSONObject approval, JSONArray approvals, Long approvalId, Long statusId) throws Exception {
		MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
		long now = System.currentTimeMillis();
		DataObject approvalDO = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
		Row row = approvalDO.getRow("ApprovalDetails");
		row.set("STATUSID", statusId);
		row.set("ACTIONTAKENBY", apiRequest.userId);
		row.set("ACTIONTAKENON", now);
		JSONObject input = input(apiRequest, "approval");
		if (input != null && input.has("comments")) {
			row.set("COMMENTS", input.getString("comments"));
		}
		approvalDO.updateRow(row);
		DataAccess.update(approvalDO);
		util.deleteReminder(approvalId);
		util.addHistory(apiRequest, approvalLevelId, approvalId, MultiLevelApprovalUtil.approved.equals(statusId) ? "APPROVE" : "REJECT",
				(MultiLevelApprovalUtil.approved.equals(statusId) ? "Approved by " : "Rejected by ") + util.getUserName(apiRequest.userId));
		boolean allApproved = true;
		for (int i = 0; i < approvals.length(); i++) {
			JSONObject other = approvals.getJSONObject(i);
			// The approval just acted on counts as approved whatever its old status was, and every
			// other entry must already be approved. An empty array leaves the result true.
			allApproved &= other.getLong("id") == approvalId || MultiLevelApprovalUtil.approved.equals(other.getJSONObject("status").getLong("id"));
		}
		// A single rejection decides the level at once. An approval only decides it when no other
		// approval is outstanding.
		if (MultiLevelApprovalUtil.rejected.equals(statusId) || allApproved) {
			decideLevel(apiRequest, module, moduleId, approvalLevelId, statusId, now);
		}
		util.clearPendingApprovalsCountCache();
		// The response carries the entity as re-read after all of these writes.
		apiRequest.er.setData(apiRequest.entity.getHandlerInstance().get(apiRequest));
	}

	private void decideLevel(APIRequest apiRequest, String module, Long moduleId, Long approvalLevelId, Long statusId, long now) throws Exception {
		MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
		// The levels are loaded for the same module record and for the stage of the decided level.
		DataObject levels = util.getLevels(module, moduleId, util.getStageIdFromDB(approvalLevelId));
		Row level = levels.getRows("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), approvalLevelId, QueryConstants.EQUAL)).next();
		setLevelStatus(level, statusId, apiRequest.userId, now);
		util.addHistory(apiRequest, approvalLevelId, null, MultiLevelApprovalUtil.approved.equals(statusId) ? "APPROVE" : "REJECT",
				"Level " + level.getString("name") + (MultiLevelApprovalUtil.approved.equals(statusId) ? " approved" : " rejected"));
		if (MultiLevelApprovalUtil.approved.equals(statusId)) {
			// After an approval, the first returned level with a higher level_order is sent, and a
			// rejection stops the chain.
			Iterator<Row> next = levels.getRows("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "level_order"), level.get("level_order"), QueryConstants.GREATER_THAN));
			if (next.hasNext()) {
				send(apiRequest, next.next().getLong("id"), null, notificationContent(module, moduleId));
			}
		}
	}

	/**
	 * Null when the request has no input JSON or when the key does not hold an object.
	 */
	private static JSONObject input(APIRequest apiRequest, String key) {
		JSONObject input = apiRequest.inputData.getInputJSON();
		return input != null ? input.optJSONObject(key) : null;
	}

	/**
	 * Returns the default notification text for the module record, with no request overrides
	 * applied.
	 */
	public APIResult getNotificationContent(APIRequest apiRequest) throws Exception {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
		er.setData(notificationContent((String) apiRequest.getTransientValue("approval_module"), (Long) apiRequest.getTransientValue("approval_module_id")));
		return new APIResult(er);
	}

	/**
	 * Decides the level directly with the given status, whatever the individual approvals hold.
	 * Any comments are saved before the decision.
	 */
	public void handleApprovalLevelActions(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long moduleId, String module, Long approvalLevelId, String convenienceOperation, JSONObject approvalLevel, Long statusId) throws Exception {
		JSONObject input = input(apiRequest, "approval_level");
		if (input != null && input.has("comments")) {
			DataObject levelDO = DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), approvalLevelId, QueryConstants.EQUAL));
			levelDO.set("ApprovalLevel", "comments", input.getString("comments"));
			DataAccess.update(levelDO);
		}
		decideLevel(apiRequest, module, moduleId, approvalLevelId, statusId, System.currentTimeMillis());
		MultiLevelApprovalUtil.getInstance().clearPendingApprovalsCountCache();
	}

	public void handleResetLevels(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long moduleId, String module) throws Exception {
		MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
		JSONArray stages = (JSONArray) apiRequest.getTransientValue("stageid");
		ArrayList<Object> stageIds = new ArrayList<Object>();
		// A null stageid array means all levels are reset. An empty array matches no level, so the
		// method returns early without changes.
		for (int i = 0; stages != null && i < stages.length(); i++) {
			stageIds.add(stages.getJSONObject(i).getLong("id"));
		}
		DataObject levels = util.getLevels(module, moduleId, null);
		ArrayList<Object> levelIds = new ArrayList<Object>();
		Iterator<Row> rows = levels.getRows("ApprovalLevel");
		while (rows.hasNext()) {
			Row level = rows.next();
			// Both sides of the match are Long values, so the contains check compares stage ids by
			// value.
			if (stages == null || stageIds.contains(level.getLong("stage_id"))) {
				level.set("status_id", MultiLevelApprovalUtil.to_be_sent);
				level.set("action_taken_by", null);
				level.set("action_taken_on", null);
				level.set("comments", null);
				levels.updateRow(level);
				levelIds.add(level.get("id"));
			}
		}
		if (levelIds.isEmpty()) {
			return;
		}
		// Only the approvals of the reset levels are cleared and put back to to_be_sent, and their
		// reminders are removed.
		DataObject approvals = util.getApprovals(levelIds.toArray());
		rows = approvals.getRows("ApprovalDetails");
		while (rows.hasNext()) {
			Row approval = rows.next();
			for (String column : new String[] {"SENTBY", "SENTON", "ACTIONTAKENBY", "ACTIONTAKENON", "COMMENTS", "APPROVALKEY"}) {
				approval.set(column, null);
			}
			approval.set("STATUSID", MultiLevelApprovalUtil.to_be_sent);
			approvals.updateRow(approval);
			util.deleteReminder(approval.getLong("APPROVALID"));
		}
		DataAccess.update(levels);
		DataAccess.update(approvals);
		util.addHistory(apiRequest, null, null, "RESET", "Approval levels reset");
		util.clearPendingApprovalsCountCache();
	}
}
