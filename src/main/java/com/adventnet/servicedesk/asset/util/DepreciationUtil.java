/*
 * Keeps depreciation settings for products (ComponentDepreciation) and assets
 * (ResourceDepreciation), and turns them into a yearly schedule in ResourceDepreciationValue.
 * Settings travel as a TreeMap of strings keyed DepreciationTypeId, SalvageValue, UsefulLife and
 * DeclinePercent or DepreciationPercent. getDepreciationInfo builds that map from a posted form
 * and toTreeMap builds it from stored rows. saveResourceDepreciationInfo stores the map, and
 * depreciationCalculation turns it into the schedule. The schedule needs the asset's purchase cost
 * in ResourceCost and its acquisition date, and it marks the asset as calculated in Resources once
 * written.
 */
package com.adventnet.servicedesk.asset.util;

import static com.adventnet.servicedesk.cmdb.util.CMDBUtil.eq;
import static com.adventnet.servicedesk.cmdb.util.CMDBUtil.lookup;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class DepreciationUtil {

    /** Request attribute "depreciationMethods": DepreciationType id to name. */
    public void setDepreciationMethodName(HttpServletRequest request) throws Exception {
        // A LinkedHashMap keeps the methods in the order the rows come back.
        LinkedHashMap<Long, String> methods = new LinkedHashMap<Long, String>();
        for (Iterator<Row> rows = DataAccess.get("DepreciationType", null).getRows("DepreciationType"); rows.hasNext();) {
            Row row = rows.next();
            methods.put((Long) row.get("DEPRECIATIONTYPEID"), (String) row.get("DEPRECIATIONTYPE"));
        }
        request.setAttribute("depreciationMethods", methods);
    }

    /**
     * Links the vendor to the component at the cost (already in the default currency); the price of an existing
     * link changes only when modifyCost asks for it.
     */
    public void updateComponentVendor(Long componentId, Long vendorId, Double cost, String modifyCost)
            throws Exception {
        DataObject links = DataAccess.get("ComponentVendor", eq("ComponentVendor", "COMPONENTID", componentId)
                .and(eq("ComponentVendor", "VENDORID", vendorId)));
        Row link = links.getFirstRow("ComponentVendor");
        if (link == null) {
            link = new Row("ComponentVendor");
            link.set("COMPONENTID", componentId);
            link.set("VENDORID", vendorId);
            links.addRow(link);
        } else if (modifyCost == null || "false".equals(modifyCost)) {
            return;
        }
        link.set("PRICE", cost);
        links.updateRow(link);
        // One write stores either the new link row or the changed price.
        DataAccess.update(links);
    }

    public TreeMap getFormDepreciationInfoAsTreeMap(AddWorkstationForm form) {
        return getDepreciationInfo(form.getDepreciationTypeId(), form.getSalvageValue(),
                form.getDepreciationTypeRadio(), form.getDeclinePercent(), form.getUsefulLife(),
                form.getDepreciationPercent());
    }

    public TreeMap getFormDepreciationInfoAsTreeMap(AssetDefForm form) {
        return getDepreciationInfo(form.getDepreciationTypeId(), form.getSalvageValue(),
                form.getDepreciationTypeRadio(), form.getDeclinePercent(), form.getUsefulLife(),
                form.getDepreciationPercent());
    }

    /**
     * Of decline percent, useful life and depreciation percent only the one the radio names
     * ("DeclinePercent", "UsefulLife", "DepreciationPercent") is kept; empty values are left out.
     */
    private TreeMap getDepreciationInfo(String depreciationTypeId, String salvageValue, String radio,
            String declinePercent, String usefulLife, String depreciationPercent) {
        TreeMap<String, String> info = new TreeMap<String, String>();
        putIfPresent(info, "DepreciationTypeId", depreciationTypeId);
        putIfPresent(info, "SalvageValue", salvageValue);
        // A null or unknown radio keeps none of the three values, so the map then holds at most
        // the type and salvage value, and depreciationCalculation writes no schedule for it.
        if ("DeclinePercent".equals(radio)) {
            putIfPresent(info, "DeclinePercent", declinePercent);
        } else if ("UsefulLife".equals(radio)) {
            putIfPresent(info, "UsefulLife", usefulLife);
        } else if ("DepreciationPercent".equals(radio)) {
            putIfPresent(info, "DepreciationPercent", depreciationPercent);
        }
        return info;
    }

    private void putIfPresent(TreeMap<String, String> info, String key, String value) {
        // Values are stored trimmed. A null, "" or whitespace-only value leaves the key out, so a
        // later get returns null for it.
        if (value != null && !value.trim().isEmpty()) {
            info.put(key, value.trim());
        }
    }

    /**
     * The depreciation linked to the id by ComponentDepreciation (COMPONENTID) or ResourceDepreciation
     * (RESOURCEID), with its DepreciationDetails and DepreciationType rows.
     */
    private DataObject getDepreciationDO(String linkTable, String keyColumn, Long id) throws Exception {
        // The query starts from the link table and uses inner joins. So an id with no link, or a
        // link whose details or type row is missing, gives a DataObject without any of the three
        // tables.
        SelectQuery query = new SelectQueryImpl(Table.getTable(linkTable));
        query.addJoin(new Join(linkTable, "DepreciationDetails", new String[] {"DEPRECIATIONID"},
                new String[] {"DEPRECIATIONID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DepreciationDetails", "DepreciationType", new String[] {"DEPRECIATIONTYPEID"},
                new String[] {"DEPRECIATIONTYPEID"}, Join.INNER_JOIN));
        query.setCriteria(eq(linkTable, keyColumn, id));
        return DataAccess.get(query);
    }

    private TreeMap<String, String> toTreeMap(DataObject depreciation) {
        TreeMap<String, String> info = new TreeMap<String, String>();
        Row details = depreciation.getFirstRow("DepreciationDetails");
        if (details != null) {
            putIfPresent(info, "DepreciationTypeId", details.getString("DEPRECIATIONTYPEID"));
            putIfPresent(info, "SalvageValue", details.getString("SALVAGEVALUE"));
            putIfPresent(info, "UsefulLife", details.getString("USEFULLIFE"));
            // One DEPRECIATIONPERCENT column holds both kinds of percent, and the type name picks
            // the key: a "Declining Balance" type gives DeclinePercent and any other type gives
            // DepreciationPercent. Unlike the form map, this map can hold both UsefulLife and a
            // percent.
            putIfPresent(info, "Declining Balance".equals(depreciation.getFirstValue("DepreciationType", "DEPRECIATIONTYPE"))
                    ? "DeclinePercent" : "DepreciationPercent", details.getString("DEPRECIATIONPERCENT"));
        }
        return info;
    }

    private static Double toDouble(Object value) {
        // Parses via toString, so both a Double and a numeric String work. Text that is not a
        // number throws NumberFormatException.
        return value == null ? null : Double.valueOf(value.toString());
    }

    /**
     * Creates the details row when the resource has none. DepreciationTypeId must be present and
     * numeric, since Long.valueOf throws on null or on text.
     */
    public void saveResourceDepreciationInfo(Long resourceId, TreeMap depreciationInfo) throws Exception {
        DataObject depreciation = getDepreciationDO("ResourceDepreciation", "RESOURCEID", resourceId);
        Row details = depreciation.getFirstRow("DepreciationDetails");
        if (details == null) {
            details = new Row("DepreciationDetails");
            depreciation.addRow(details);
        }
        // DeclinePercent wins when the map holds both percents. Either one goes to the single
        // DEPRECIATIONPERCENT column.
        Object percent = depreciationInfo.get("DeclinePercent") != null ? depreciationInfo.get("DeclinePercent")
                : depreciationInfo.get("DepreciationPercent");
        details.set("DEPRECIATIONTYPEID", Long.valueOf((String) depreciationInfo.get("DepreciationTypeId")));
        details.set("SALVAGEVALUE", toDouble(depreciationInfo.get("SalvageValue")));
        // A missing UsefulLife or salvage value clears the stored column rather than keeping the
        // old one.
        details.set("USEFULLIFE", depreciationInfo.get("UsefulLife") == null ? null
                : Long.valueOf((String) depreciationInfo.get("UsefulLife")));
        details.set("DEPRECIATIONPERCENT", toDouble(percent));
        depreciation.updateRow(details);
        // The details are written before the link so that the link can copy the DEPRECIATIONID of
        // the stored details row.
        DataAccess.update(depreciation);
        // With no link before, the query returned no ResourceDepreciation rows, so the link is
        // added here in a second write.
        if (!depreciation.containsTable("ResourceDepreciation")) {
            Row link = new Row("ResourceDepreciation");
            link.set("RESOURCEID", resourceId);
            link.set("DEPRECIATIONID", details.get("DEPRECIATIONID"));
            depreciation.addRow(link);
            DataAccess.update(depreciation);
        }
    }

    public TreeMap getComponentDepreciationInfoAsTreeMap(Long componentId) throws Exception {
        return toTreeMap(getProductDepreciationInfo(componentId));
    }

    /**
     * Sets the named flag column on the resource's Resources row and writes it back.
     */
    private void setResourceFlag(Long resourceId, String column, boolean value) throws Exception {
        DataObject resource = DataAccess.get("Resources", eq("Resources", "RESOURCEID", resourceId));
        resource.set("Resources", column, value);
        DataAccess.update(resource);
    }

    public void addConfigureDepreciationEntryInResources(Long resourceId, boolean isConfigured) throws Exception {
        setResourceFlag(resourceId, "ISDEPRECIATIONCONFIGURED", isConfigured);
    }

    public void addCalculatedDepreciationEntryInResources(Long resourceId, boolean isCalculated) throws Exception {
        setResourceFlag(resourceId, "ISDEPRECIATIONCALCULATED", isCalculated);
    }

    /**
     * Replaces the resource's ResourceDepreciationValue rows with one row a year from the acquisition date, from
     * the purchase cost down to the salvage value: straight line spreads (cost - salvage) over the useful life
     * (or takes the percent of it each year); declining balance takes the percent (else 200 / useful life) of the
     * opening value each year, the last year of the useful life taking what is left.
     */
    public void depreciationCalculation(Long resourceId, TreeMap depreciationInfo) throws Exception {
        // Old rows are removed first. So with neither a percent nor a useful life, the resource
        // ends up with no schedule and its calculated flag is left as it was.
        DataAccess.delete(eq("ResourceDepreciationValue", "RESOURCEID", resourceId));
        Double percent = toDouble(depreciationInfo.get("DeclinePercent") != null
                ? depreciationInfo.get("DeclinePercent") : depreciationInfo.get("DepreciationPercent"));
        Double usefulLife = toDouble(depreciationInfo.get("UsefulLife"));
        if (percent == null && usefulLife == null) {
            return;
        }
        boolean declining = "Declining Balance".equals(lookup("DepreciationType", "DEPRECIATIONTYPEID",
                Long.valueOf((String) depreciationInfo.get("DepreciationTypeId")), "DEPRECIATIONTYPE"));
        Double salvageValue = toDouble(depreciationInfo.get("SalvageValue"));
        double salvage = salvageValue == null ? 0 : salvageValue;
        // The purchase cost is the opening value. A missing cost counts as 0, which with a salvage
        // of 0 or more yields no rows.
        Object cost = DBUtilities.getInstance().getResultObject("ResourceCost", eq("ResourceCost", "RESOURCEID", resourceId)
                .and(eq("ResourceCost", "RESOURCECOSTFACTORID", CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"))), "COST");
        double value = cost == null ? 0 : (Double) cost;
        double depreciable = value - salvage;
        Long acquired = (Long) lookup("Resources", "RESOURCEID", resourceId, "ACQUISITIONDATE");
        Calendar period = Calendar.getInstance();
        // Periods start at the acquisition date, or now when there is none. Each PERIODEND is one
        // millisecond before the next PERIODSTART.
        period.setTimeInMillis(acquired != null ? acquired : System.currentTimeMillis());
        DataObject values = new WritableDataObject();
        // The loop stops once less than half a cent is left above salvage, or after 100 periods.
        // The cap bounds a declining balance that has no useful life.
        for (int n = 1; value - salvage > 0.005 && n <= 100; n++) {
            // Straight line, cost 1000, salvage 100, life 3: 300 a year, going 1000 to 700 to 400,
            // and year 3 (n >= life) takes the 300 left, closing at 100. Declining, life 4, no
            // percent: the rate is 200 / 4 = 50%, so 500, 250, 125, then year 4 takes 125 - 100 =
            // 25. Straight line by percent, 20% of 900: 180 a year for 5 years.
            double amount = usefulLife != null && n >= usefulLife ? value - salvage
                    : declining ? value * (percent != null ? percent : 200 / usefulLife) / 100
                    : usefulLife != null ? depreciable / usefulLife : depreciable * percent / 100;
            // Amounts are rounded to cents and never take the value below salvage. A rate that
            // rounds to 0 ends the schedule.
            amount = Math.min(Math.round(amount * 100) / 100.0, value - salvage);
            if (amount <= 0) {
                break;
            }
            Row row = new Row("ResourceDepreciationValue");
            row.set("RESOURCEID", resourceId);
            row.set("PERIODNO", (long) n);
            row.set("PERIODSTART", period.getTimeInMillis());
            period.add(Calendar.YEAR, 1);
            row.set("PERIODEND", period.getTimeInMillis() - 1);
            row.set("OPENINGVALUE", value);
            row.set("DEPRECIATIONVALUE", amount);
            value -= amount;
            row.set("CLOSINGVALUE", value);
            values.addRow(row);
        }
        // All rows are written in one add. The flag is set even when no rows were made, for
        // example when the cost does not exceed the salvage value.
        DataAccess.add(values);
        addCalculatedDepreciationEntryInResources(resourceId, true);
    }

    /** With the resource's own depreciation, else its product's. */
    public void depreciationCalculation(Long resourceId) throws Exception {
        // The resource's own settings win. Its product's settings are used only when the resource
        // has no joined details.
        DataObject depreciation = getDepreciationDO("ResourceDepreciation", "RESOURCEID", resourceId);
        if (!depreciation.containsTable("DepreciationDetails")) {
            depreciation = getProductDepreciationInfo((Long) lookup("Resources", "RESOURCEID", resourceId, "COMPONENTID"));
        }
        depreciationCalculation(resourceId, toTreeMap(depreciation));
    }

    public DataObject getProductDepreciationInfo(Long componentId) throws Exception {
        return getDepreciationDO("ComponentDepreciation", "COMPONENTID", componentId);
    }

    /**
     * Whether depreciation is configured for the resource; never null.
     */
    public Boolean getResourceTableInfo(Long resourceId) throws Exception {
        // A null or missing flag, or an unknown resource, gives false.
        return Boolean.TRUE.equals(lookup("Resources", "RESOURCEID", resourceId, "ISDEPRECIATIONCONFIGURED"));
    }
}
