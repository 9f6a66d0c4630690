package com.adventnet.servicedesk.asset.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;

import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class DepreciationUtil {

    public void setDepreciationMethodName(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * Sets the vendor of the component and, as asked by modifyCost, its cost (already in the
     * default currency).
     */
    public void updateComponentVendor(Long componentId, Long vendorId, Double cost, String modifyCost)
            throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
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
        if (value != null && !value.trim().isEmpty()) {
            info.put(key, value.trim());
        }
    }

    public void saveResourceDepreciationInfo(Long resourceId, TreeMap depreciationInfo) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public TreeMap getComponentDepreciationInfoAsTreeMap(Long componentId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void addConfigureDepreciationEntryInResources(Long resourceId, boolean isConfigured) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void addCalculatedDepreciationEntryInResources(Long resourceId, boolean isCalculated) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void depreciationCalculation(Long resourceId, TreeMap depreciationInfo) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void depreciationCalculation(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public DataObject getProductDepreciationInfo(Long componentId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * Whether depreciation is configured for the resource; never null.
     */
    public Boolean getResourceTableInfo(Long resourceId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
