/*
 * Keeps an asset's bookings consistent with changes to the asset, and lists the fields that
 * bookings depend on. A lazily created singleton provides both operations.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;

import java.util.Iterator;

import org.json.JSONArray;

public class AssetBookingUtil {

    private static AssetBookingUtil instance;

    private AssetBookingUtil() {
    }

    public static synchronized AssetBookingUtil getInstance() {
        if (instance == null) {
            instance = new AssetBookingUtil();
        }
        return instance;
    }

    /**
     * The asset's bookings that have not ended: cancelled when a primary field (product, type,
     * category, site, loanable) changed, flagged for review when a booking-impact field changed.
     */
    public void checkAndUpdateBookings(Long assetId, boolean isAssetUpdated, boolean isFieldChange)
            throws Exception {
        // Only bookings still at "Booked" that end after now are changed, so past bookings and
        // other statuses are left alone.
        DataObject bookings = DataAccessUtil.getInstance().get("AssetBooking",
                new Criteria(Column.getColumn("AssetBooking", "RESOURCEID"), assetId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("AssetBooking", "STATUS"), "Booked", QueryConstants.EQUAL))
                        .and(new Criteria(Column.getColumn("AssetBooking", "ENDTIME"), System.currentTimeMillis(),
                                QueryConstants.GREATER_THAN)));
        for (Iterator<Row> rows = bookings.getRows("AssetBooking"); rows.hasNext();) {
            Row booking = rows.next();
            booking.set("STATUS", isFieldChange ? "Needs Review" : "Cancelled");
            bookings.updateRow(booking);
        }
        // All of the status changes are written in one update.
        DataAccessUtil.getInstance().update(bookings);
    }

    /**
     * The fields of the product type (and of every type) that bookings depend on, as
     * BookingFieldBean elements.
     */
    public JSONArray getFields(Long productTypeId, boolean includeAll) throws Exception {
        Column typeColumn = Column.getColumn("AssetBookingField", "COMPONENTTYPEID");
        // Fields with a null COMPONENTTYPEID apply to every type, so they are returned together
        // with the ones for this type.
        DataObject fields = DataAccessUtil.getInstance().get("AssetBookingField",
                new Criteria(typeColumn, productTypeId, QueryConstants.EQUAL)
                        .or(new Criteria(typeColumn, null, QueryConstants.EQUAL)));
        JSONArray result = new JSONArray();
        for (Iterator<Row> rows = fields.getRows("AssetBookingField"); rows.hasNext();) {
            Row field = rows.next();
            result.put(new BookingFieldBean((String) field.get("GROUPNAME"), (String) field.get("FIELDNAME")));
        }
        return result;
    }
}
