/*
 * Holds asset form values as plain bean properties on an ActionForm subclass. Each private field
 * has a getter that returns it and a setter that overwrites it, with no checks or conversion.
 * Every property is a String except allCIDataHash, a raw HashMap held by reference, so an unset
 * property reads as null.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

public class AssetDefForm extends ActionForm {
    /**
     * The three action properties are independent Strings, so more than one can be non-null; which
     * one is acted on depends on the order a reader tests them in.
     */
    private String addAsset;
    private String addBulkAsset;
    private String updateAsset;
    private String assetID;
    /**
     * site and previousSite never update each other; a caller that needs the old site must set
     * previousSite itself.
     */
    private String site;
    private String previousSite;
    private String department;
    private String asset;
    private String user;
    /**
     * Ids such as vendorID, componentID and ownerID stay as text; a non-numeric value is stored
     * unchanged and fails only when something converts it.
     */
    private String vendorID;
    private String componentID;
    /**
     * The price is kept as the text set; no parsing, rounding or range check happens here.
     */
    private String assetPrice;
    private String assetBarCode;
    private String assetName;
    private String assetTag;
    private String assetSerialNo;
    /**
     * The checkbox value is a String, so it holds whatever text was set and is null by default.
     */
    private String personalCheckbox;
    /**
     * Assignment and owner type are free Strings; no fixed list is enforced, and ownerID is not
     * checked against ownerType.
     */
    private String assignedType;
    private String ownerType;
    private String ownerID;
    private String resourceState;
    private String ciName;
    private String ciTypeId;
    /**
     * Raw HashMap returned by reference; entries need casts, and changes made through the getter's
     * result are seen by every later reader.
     */
    private HashMap allCIDataHash;
    /**
     * Dates stay text in whatever format was set; there is no check that expDate or
     * warrantyExpDate come after acqDate.
     */
    private String acqDate;
    private String expDate;
    private String warrantyExpDate;
    /**
     * isLeased is a String flag. The lease dates and their _Display twins are stored whether or
     * not it is set, and setting one of a pair leaves the other unchanged.
     */
    private String isLeased;
    private String leaseStart;
    private String leaseStart_Display;
    private String leaseEnd;
    private String leaseEnd_Display;
    /**
     * Depreciation inputs are raw text: percentages, salvageValue and usefulLife get no range or
     * type check, and the choice in depreciationTypeRadio does not clear the unused inputs.
     */
    private String depreciationTypeId;
    private String salvageValue;
    private String declinePercent;
    private String usefulLife;
    private String depreciationPercent;
    private String depreciationTypeRadio;
    private String location;

    /**
     * The accessors below only read or replace their field; none validates, trims or triggers
     * other updates, so setters may be called in any order.
     */
    public String getAddAsset() { return addAsset; }
    public void setAddAsset(String addAsset) { this.addAsset = addAsset; }
    public String getAddBulkAsset() { return addBulkAsset; }
    public void setAddBulkAsset(String addBulkAsset) { this.addBulkAsset = addBulkAsset; }
    public String getUpdateAsset() { return updateAsset; }
    public void setUpdateAsset(String updateAsset) { this.updateAsset = updateAsset; }
    public String getAssetID() { return assetID; }
    public void setAssetID(String assetID) { this.assetID = assetID; }
    public String getSite() { return site; }
    public void setSite(String site) { this.site = site; }
    public String getPreviousSite() { return previousSite; }
    public void setPreviousSite(String previousSite) { this.previousSite = previousSite; }
    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }
    public String getAsset() { return asset; }
    public void setAsset(String asset) { this.asset = asset; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getVendorID() { return vendorID; }
    public void setVendorID(String vendorID) { this.vendorID = vendorID; }
    public String getComponentID() { return componentID; }
    public void setComponentID(String componentID) { this.componentID = componentID; }
    public String getAssetPrice() { return assetPrice; }
    public void setAssetPrice(String assetPrice) { this.assetPrice = assetPrice; }
    public String getAssetBarCode() { return assetBarCode; }
    public void setAssetBarCode(String assetBarCode) { this.assetBarCode = assetBarCode; }
    public String getAssetName() { return assetName; }
    public void setAssetName(String assetName) { this.assetName = assetName; }
    public String getAssetTag() { return assetTag; }
    public void setAssetTag(String assetTag) { this.assetTag = assetTag; }
    public String getAssetSerialNo() { return assetSerialNo; }
    public void setAssetSerialNo(String assetSerialNo) { this.assetSerialNo = assetSerialNo; }
    public String getPersonalCheckbox() { return personalCheckbox; }
    public void setPersonalCheckbox(String personalCheckbox) { this.personalCheckbox = personalCheckbox; }
    public String getAssignedType() { return assignedType; }
    public void setAssignedType(String assignedType) { this.assignedType = assignedType; }
    public String getOwnerType() { return ownerType; }
    public void setOwnerType(String ownerType) { this.ownerType = ownerType; }
    public String getOwnerID() { return ownerID; }
    public void setOwnerID(String ownerID) { this.ownerID = ownerID; }
    public String getResourceState() { return resourceState; }
    public void setResourceState(String resourceState) { this.resourceState = resourceState; }
    public String getCiName() { return ciName; }
    public void setCiName(String ciName) { this.ciName = ciName; }
    public String getCiTypeId() { return ciTypeId; }
    public void setCiTypeId(String ciTypeId) { this.ciTypeId = ciTypeId; }
    public HashMap getAllCIDataHash() { return allCIDataHash; }
    public void setAllCIDataHash(HashMap allCIDataHash) { this.allCIDataHash = allCIDataHash; }
    public String getAcqDate() { return acqDate; }
    public void setAcqDate(String acqDate) { this.acqDate = acqDate; }
    public String getExpDate() { return expDate; }
    public void setExpDate(String expDate) { this.expDate = expDate; }
    public String getWarrantyExpDate() { return warrantyExpDate; }
    public void setWarrantyExpDate(String warrantyExpDate) { this.warrantyExpDate = warrantyExpDate; }
    public String getIsLeased() { return isLeased; }
    public void setIsLeased(String isLeased) { this.isLeased = isLeased; }
    public String getLeaseStart() { return leaseStart; }
    public void setLeaseStart(String leaseStart) { this.leaseStart = leaseStart; }
    public String getLeaseStart_Display() { return leaseStart_Display; }
    public void setLeaseStart_Display(String leaseStart_Display) { this.leaseStart_Display = leaseStart_Display; }
    public String getLeaseEnd() { return leaseEnd; }
    public void setLeaseEnd(String leaseEnd) { this.leaseEnd = leaseEnd; }
    public String getLeaseEnd_Display() { return leaseEnd_Display; }
    public void setLeaseEnd_Display(String leaseEnd_Display) { this.leaseEnd_Display = leaseEnd_Display; }
    public String getDepreciationTypeId() { return depreciationTypeId; }
    public void setDepreciationTypeId(String depreciationTypeId) { this.depreciationTypeId = depreciationTypeId; }
    public String getSalvageValue() { return salvageValue; }
    public void setSalvageValue(String salvageValue) { this.salvageValue = salvageValue; }
    public String getDeclinePercent() { return declinePercent; }
    public void setDeclinePercent(String declinePercent) { this.declinePercent = declinePercent; }
    public String getUsefulLife() { return usefulLife; }
    public void setUsefulLife(String usefulLife) { this.usefulLife = usefulLife; }
    public String getDepreciationPercent() { return depreciationPercent; }
    public void setDepreciationPercent(String depreciationPercent) { this.depreciationPercent = depreciationPercent; }
    public String getDepreciationTypeRadio() { return depreciationTypeRadio; }
    public void setDepreciationTypeRadio(String depreciationTypeRadio) { this.depreciationTypeRadio = depreciationTypeRadio; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
}
