/*
 * Records a notification that a set of resources is now assigned to a user. notifyAssignOwnerInfo
 * reads the resources' names and writes a Notification row sent by the current user. A second
 * update then links each resource id to that row with NotificationEntity rows, and the method
 * returns the new notification id. A single lazily created instance serves all callers.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.StringJoiner;

public class AssetNotificationUtil {

    private static AssetNotificationUtil instance;

    private AssetNotificationUtil() {
    }

    public static synchronized AssetNotificationUtil getInstance() {
        if (instance == null) {
            instance = new AssetNotificationUtil();
        }
        return instance;
    }

    public Long notifyAssignOwnerInfo(Long[] resourceIds, Long userId) throws Exception {
        // Without a recipient, nothing is written and null is returned.
        if (userId == null) {
            return null;
        }
        StringJoiner names = new StringJoiner(", ");
        // An id with no Resources row adds no name here but still gets an entity row below.
        Iterator<Row> resources = DataAccessUtil.getInstance().get("Resources",
                new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds, QueryConstants.IN))
                .getRows("Resources");
        while (resources.hasNext()) {
            names.add((String) resources.next().get("RESOURCENAME"));
        }
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row notification = new Row("Notification");
        notification.set("MODULE", "asset");
        notification.set("RECIPIENTID", userId);
        notification.set("SENDERID", ServiceDeskUtil.getInstance().getUserId());
        notification.set("SUBJECT", "Assets assigned to you");
        notification.set("DESCRIPTION", "The following assets are now assigned to you: " + names);
        notification.set("SENTTIME", System.currentTimeMillis());
        dataObject.addRow(notification);
        DataAccessUtil.getInstance().update(dataObject);
        // The id is read only after the first update stores the notification, since every entity
        // row needs it.
        Long notificationId = notification.getLong("NOTIFICATIONID");
        for (Long resourceId : resourceIds) {
            Row entity = new Row("NotificationEntity");
            entity.set("NOTIFICATIONID", notificationId);
            entity.set("ENTITYID", resourceId);
            dataObject.addRow(entity);
        }
        DataAccessUtil.getInstance().update(dataObject);
        return notificationId;
    }
}
