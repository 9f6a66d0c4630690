/*
 * Holds a large set of bean properties for an ActionForm subclass. Each private field has a public
 * getter that returns it and a setter that overwrites it. No accessor validates, trims, converts
 * or copies, and none affects another property. Single values are Strings, repeated hardware
 * values are String arrays, and the rest are a DataObject, two raw HashMaps and one boolean. Any
 * property read before its setter runs gives null, or false for updateCiChanges.
 */
package com.adventnet.servicedesk.asset.form;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

public class AddWorkstationForm extends ActionForm {
    /**
     * The four button properties are unrelated Strings, and nothing here stops more than one of
     * them being non-null at once, so a check for which one is set depends on the order the caller
     * tests them in.
     */
    private String addButton;
    private String cancelButton;
    private String saveButton;
    private String addAnotherButton;
    /**
     * The identifier is kept as text; an empty or non-numeric value is stored as given, so
     * converting it to a number is left to whoever reads the property.
     */
    private String workstationId;
    /**
     * site and previousSite are independent: setSite does not move the old value into
     * previousSite, so whoever fills the form must set both before they can be compared.
     */
    private String site;
    private String previousSite;
    private String department;
    private String asset;
    private String user;
    private String isServer;
    private String vendor;
    /**
     * The price is the raw text as set; no parsing, range or currency check happens here, so
     * values like "12,50" or "abc" are kept unchanged.
     */
    private String assetPrice;
    /**
     * Name, model and bar code are stored exactly as given; an empty string stays empty rather
     * than becoming null.
     */
    private String wsName;
    private String wsModel;
    private String barCode;
    private String componentID;
    /**
     * The two type strings have no fixed set of allowed values in this class; any String, null
     * included, is accepted.
     */
    private String assignedType;
    private String ownerType;
    /**
     * The DataObject is held by reference: getCiHisDetailsDO returns the very object given to the
     * setter, so rows added to it later are seen through the form.
     */
    private DataObject ciHisDetailsDO;
    /**
     * Raw HashMap with no key or value types, so readers must cast what they take out; like the
     * DataObject, the map itself is shared, not copied.
     */
    private HashMap formNameVsTableName;
    private String ciName;
    private String ciTypeId;
    private String ciId;
    private String ciDescription;
    /**
     * A primitive boolean, so it starts false rather than null; its getter uses the is prefix,
     * which gives the bean property name updateCiChanges.
     */
    private boolean updateCiChanges;
    /**
     * Raw HashMap shared by reference, in the same way as formNameVsTableName.
     */
    private HashMap allCIDataHash;
    /**
     * The depreciation inputs are plain text. Nothing here checks that percentages fall within 0
     * to 100 or that usefulLife is a whole number, and nothing clears the inputs that do not match
     * depreciationTypeRadio.
     */
    private String depreciationTypeId;
    private String salvageValue;
    private String declinePercent;
    private String usefulLife;
    private String depreciationPercent;
    private String depreciationTypeRadio;
    /**
     * Tag and serial number are separate texts; the form does not compare them with each other or
     * with serviceTag.
     */
    private String resourceTag;
    private String resourceSlNo;
    /**
     * Dates are Strings in whatever format the setter received; no parsing or ordering check, such
     * as acqDate before expiryDate, is made.
     */
    private String acqDate;
    private String expiryDate;
    private String warrantyExpDate;
    private String location;
    private String serviceTag;
    private String wsManufacturer;
    /**
     * Capacities are kept as text with no unit attached, so the unit is whatever the caller used.
     */
    private String memoryCapacity;
    private String virtualCapacity;
    private String osName;
    private String osServicePack;
    /**
     * The nine network values are separate String arrays whose lengths are not tied together;
     * index i of ipAddress matches index i of macAddress only if the caller keeps every array
     * aligned.
     */
    private String[] ipAddress;
    private String[] macAddress;
    private String[] nicInfo;
    private String[] gateway;
    private String[] netAddress;
    private String[] dhcpEnabled;
    private String[] dhcpServer;
    private String[] dnsServer;
    private String[] ipNetmask;
    /**
     * Monitor values are arrays, so several monitors fit. The keyboard and mouse fields below are
     * single Strings and carry at most one of each.
     */
    private String[] monitorType;
    private String[] monitorManufacturer;
    private String[] monitorSerialNumber;
    private String keyboardType;
    private String keyboardManufacturer;
    private String keyboardSerialNumber;
    private String mouseType;
    private String mouseManufacturer;
    private String mouseSerialNumber;
    /**
     * Free text; the class sets no length limit.
     */
    private String comments;
    private String domain;
    /**
     * VM and lease flags are Strings, not booleans, so they may be null, empty or any text; their
     * getters use the get prefix, so getIsVMHost gives the bean property isVMHost.
     */
    private String isVMHost;
    private String allowedVMs;
    private String isVirtualMachine;
    /**
     * vmHost and selectedVMHost are stored separately; setting one never changes the other.
     */
    private String vmHost;
    private String selectedVMHost;
    private String resourceState;
    /**
     * Each lease date has a _Display twin that is kept independently, so setLeaseStart leaves
     * leaseStart_Display as it was; the underscore is part of the bean property name.
     */
    private String isLeased;
    private String leaseStart;
    private String leaseStart_Display;
    private String leaseEnd;
    private String leaseEnd_Display;
    /**
     * Processor, motherboard and hard disk values follow the same pattern as the network arrays:
     * four processor, ten motherboard and three hard disk arrays, none checked against another's
     * length.
     */
    private String[] processorCore;
    private String[] processorType;
    private String[] processorSpeed;
    private String[] processorManufacturer;
    private String[] motherboardSerialNumber;
    private String[] motherboardManufacturer;
    private String[] motherboardProduct;
    private String[] motherboardModel;
    private String[] motherboardVersion;
    private String[] motherboardPartNo;
    private String[] motherboardPrimaryBusType;
    private String[] motherboardSecondaryBusType;
    private String[] motherboardDeviceStatus;
    private String[] motherboardDescription;
    private String[] hardDiskModel;
    private String[] hardDiskSerialNumber;
    private String[] hardDiskCapacity;

    /**
     * Every accessor below is a one-line pass-through: a getter returns the field and a setter
     * replaces it, with no null check and no notification of other code.
     */
    public String getAddButton() { return addButton; }
    public void setAddButton(String addButton) { this.addButton = addButton; }
    public String getCancelButton() { return cancelButton; }
    public void setCancelButton(String cancelButton) { this.cancelButton = cancelButton; }
    public String getSaveButton() { return saveButton; }
    public void setSaveButton(String saveButton) { this.saveButton = saveButton; }
    public String getAddAnotherButton() { return addAnotherButton; }
    public void setAddAnotherButton(String addAnotherButton) { this.addAnotherButton = addAnotherButton; }
    public String getWorkstationId() { return workstationId; }
    public void setWorkstationId(String workstationId) { this.workstationId = workstationId; }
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
    public String getIsServer() { return isServer; }
    public void setIsServer(String isServer) { this.isServer = isServer; }
    public String getVendor() { return vendor; }
    public void setVendor(String vendor) { this.vendor = vendor; }
    public String getAssetPrice() { return assetPrice; }
    public void setAssetPrice(String assetPrice) { this.assetPrice = assetPrice; }
    public String getWsName() { return wsName; }
    public void setWsName(String wsName) { this.wsName = wsName; }
    public String getWsModel() { return wsModel; }
    public void setWsModel(String wsModel) { this.wsModel = wsModel; }
    public String getBarCode() { return barCode; }
    public void setBarCode(String barCode) { this.barCode = barCode; }
    public String getComponentID() { return componentID; }
    public void setComponentID(String componentID) { this.componentID = componentID; }
    public String getAssignedType() { return assignedType; }
    public void setAssignedType(String assignedType) { this.assignedType = assignedType; }
    public String getOwnerType() { return ownerType; }
    public void setOwnerType(String ownerType) { this.ownerType = ownerType; }
    public DataObject getCiHisDetailsDO() { return ciHisDetailsDO; }
    public void setCiHisDetailsDO(DataObject ciHisDetailsDO) { this.ciHisDetailsDO = ciHisDetailsDO; }
    public HashMap getFormNameVsTableName() { return formNameVsTableName; }
    public void setFormNameVsTableName(HashMap formNameVsTableName) { this.formNameVsTableName = formNameVsTableName; }
    public String getCiName() { return ciName; }
    public void setCiName(String ciName) { this.ciName = ciName; }
    public String getCiTypeId() { return ciTypeId; }
    public void setCiTypeId(String ciTypeId) { this.ciTypeId = ciTypeId; }
    public String getCiId() { return ciId; }
    public void setCiId(String ciId) { this.ciId = ciId; }
    public String getCiDescription() { return ciDescription; }
    public void setCiDescription(String ciDescription) { this.ciDescription = ciDescription; }
    public boolean isUpdateCiChanges() { return updateCiChanges; }
    public void setUpdateCiChanges(boolean updateCiChanges) { this.updateCiChanges = updateCiChanges; }
    public HashMap getAllCIDataHash() { return allCIDataHash; }
    public void setAllCIDataHash(HashMap allCIDataHash) { this.allCIDataHash = allCIDataHash; }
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
    public String getResourceTag() { return resourceTag; }
    public void setResourceTag(String resourceTag) { this.resourceTag = resourceTag; }
    public String getResourceSlNo() { return resourceSlNo; }
    public void setResourceSlNo(String resourceSlNo) { this.resourceSlNo = resourceSlNo; }
    public String getAcqDate() { return acqDate; }
    public void setAcqDate(String acqDate) { this.acqDate = acqDate; }
    public String getExpiryDate() { return expiryDate; }
    public void setExpiryDate(String expiryDate) { this.expiryDate = expiryDate; }
    public String getWarrantyExpDate() { return warrantyExpDate; }
    public void setWarrantyExpDate(String warrantyExpDate) { this.warrantyExpDate = warrantyExpDate; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getServiceTag() { return serviceTag; }
    public void setServiceTag(String serviceTag) { this.serviceTag = serviceTag; }
    public String getWsManufacturer() { return wsManufacturer; }
    public void setWsManufacturer(String wsManufacturer) { this.wsManufacturer = wsManufacturer; }
    public String getMemoryCapacity() { return memoryCapacity; }
    public void setMemoryCapacity(String memoryCapacity) { this.memoryCapacity = memoryCapacity; }
    public String getVirtualCapacity() { return virtualCapacity; }
    public void setVirtualCapacity(String virtualCapacity) { this.virtualCapacity = virtualCapacity; }
    public String getOsName() { return osName; }
    public void setOsName(String osName) { this.osName = osName; }
    public String getOsServicePack() { return osServicePack; }
    public void setOsServicePack(String osServicePack) { this.osServicePack = osServicePack; }
    /**
     * Returns the stored array itself, so writing into the result changes the form's value too;
     * the same holds for every array getter below.
     */
    public String[] getIpAddress() { return ipAddress; }
    public void setIpAddress(String[] ipAddress) { this.ipAddress = ipAddress; }
    public String[] getMacAddress() { return macAddress; }
    public void setMacAddress(String[] macAddress) { this.macAddress = macAddress; }
    public String[] getNicInfo() { return nicInfo; }
    public void setNicInfo(String[] nicInfo) { this.nicInfo = nicInfo; }
    public String[] getGateway() { return gateway; }
    public void setGateway(String[] gateway) { this.gateway = gateway; }
    public String[] getNetAddress() { return netAddress; }
    public void setNetAddress(String[] netAddress) { this.netAddress = netAddress; }
    public String[] getDhcpEnabled() { return dhcpEnabled; }
    public void setDhcpEnabled(String[] dhcpEnabled) { this.dhcpEnabled = dhcpEnabled; }
    public String[] getDhcpServer() { return dhcpServer; }
    public void setDhcpServer(String[] dhcpServer) { this.dhcpServer = dhcpServer; }
    public String[] getDnsServer() { return dnsServer; }
    public void setDnsServer(String[] dnsServer) { this.dnsServer = dnsServer; }
    public String[] getIpNetmask() { return ipNetmask; }
    public void setIpNetmask(String[] ipNetmask) { this.ipNetmask = ipNetmask; }
    public String[] getMonitorType() { return monitorType; }
    public void setMonitorType(String[] monitorType) { this.monitorType = monitorType; }
    public String[] getMonitorManufacturer() { return monitorManufacturer; }
    public void setMonitorManufacturer(String[] monitorManufacturer) { this.monitorManufacturer = monitorManufacturer; }
    public String[] getMonitorSerialNumber() { return monitorSerialNumber; }
    public void setMonitorSerialNumber(String[] monitorSerialNumber) { this.monitorSerialNumber = monitorSerialNumber; }
    public String getKeyboardType() { return keyboardType; }
    public void setKeyboardType(String keyboardType) { this.keyboardType = keyboardType; }
    public String getKeyboardManufacturer() { return keyboardManufacturer; }
    public void setKeyboardManufacturer(String keyboardManufacturer) { this.keyboardManufacturer = keyboardManufacturer; }
    public String getKeyboardSerialNumber() { return keyboardSerialNumber; }
    public void setKeyboardSerialNumber(String keyboardSerialNumber) { this.keyboardSerialNumber = keyboardSerialNumber; }
    public String getMouseType() { return mouseType; }
    public void setMouseType(String mouseType) { this.mouseType = mouseType; }
    public String getMouseManufacturer() { return mouseManufacturer; }
    public void setMouseManufacturer(String mouseManufacturer) { this.mouseManufacturer = mouseManufacturer; }
    public String getMouseSerialNumber() { return mouseSerialNumber; }
    public void setMouseSerialNumber(String mouseSerialNumber) { this.mouseSerialNumber = mouseSerialNumber; }
    public String getComments() { return comments; }
    public void setComments(String comments) { this.comments = comments; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getIsVMHost() { return isVMHost; }
    public void setIsVMHost(String isVMHost) { this.isVMHost = isVMHost; }
    public String getAllowedVMs() { return allowedVMs; }
    public void setAllowedVMs(String allowedVMs) { this.allowedVMs = allowedVMs; }
    public String getIsVirtualMachine() { return isVirtualMachine; }
    public void setIsVirtualMachine(String isVirtualMachine) { this.isVirtualMachine = isVirtualMachine; }
    public String getVmHost() { return vmHost; }
    public void setVmHost(String vmHost) { this.vmHost = vmHost; }
    public String getSelectedVMHost() { return selectedVMHost; }
    public void setSelectedVMHost(String selectedVMHost) { this.selectedVMHost = selectedVMHost; }
    public String getResourceState() { return resourceState; }
    public void setResourceState(String resourceState) { this.resourceState = resourceState; }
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
    public String[] getProcessorCore() { return processorCore; }
    public void setProcessorCore(String[] processorCore) { this.processorCore = processorCore; }
    public String[] getProcessorType() { return processorType; }
    public void setProcessorType(String[] processorType) { this.processorType = processorType; }
    public String[] getProcessorSpeed() { return processorSpeed; }
    public void setProcessorSpeed(String[] processorSpeed) { this.processorSpeed = processorSpeed; }
    public String[] getProcessorManufacturer() { return processorManufacturer; }
    public void setProcessorManufacturer(String[] processorManufacturer) { this.processorManufacturer = processorManufacturer; }
    public String[] getMotherboardSerialNumber() { return motherboardSerialNumber; }
    public void setMotherboardSerialNumber(String[] motherboardSerialNumber) { this.motherboardSerialNumber = motherboardSerialNumber; }
    public String[] getMotherboardManufacturer() { return motherboardManufacturer; }
    public void setMotherboardManufacturer(String[] motherboardManufacturer) { this.motherboardManufacturer = motherboardManufacturer; }
    public String[] getMotherboardProduct() { return motherboardProduct; }
    public void setMotherboardProduct(String[] motherboardProduct) { this.motherboardProduct = motherboardProduct; }
    public String[] getMotherboardModel() { return motherboardModel; }
    public void setMotherboardModel(String[] motherboardModel) { this.motherboardModel = motherboardModel; }
    public String[] getMotherboardVersion() { return motherboardVersion; }
    public void setMotherboardVersion(String[] motherboardVersion) { this.motherboardVersion = motherboardVersion; }
    public String[] getMotherboardPartNo() { return motherboardPartNo; }
    public void setMotherboardPartNo(String[] motherboardPartNo) { this.motherboardPartNo = motherboardPartNo; }
    public String[] getMotherboardPrimaryBusType() { return motherboardPrimaryBusType; }
    public void setMotherboardPrimaryBusType(String[] motherboardPrimaryBusType) { this.motherboardPrimaryBusType = motherboardPrimaryBusType; }
    public String[] getMotherboardSecondaryBusType() { return motherboardSecondaryBusType; }
    public void setMotherboardSecondaryBusType(String[] motherboardSecondaryBusType) { this.motherboardSecondaryBusType = motherboardSecondaryBusType; }
    public String[] getMotherboardDeviceStatus() { return motherboardDeviceStatus; }
    public void setMotherboardDeviceStatus(String[] motherboardDeviceStatus) { this.motherboardDeviceStatus = motherboardDeviceStatus; }
    public String[] getMotherboardDescription() { return motherboardDescription; }
    public void setMotherboardDescription(String[] motherboardDescription) { this.motherboardDescription = motherboardDescription; }
    public String[] getHardDiskModel() { return hardDiskModel; }
    public void setHardDiskModel(String[] hardDiskModel) { this.hardDiskModel = hardDiskModel; }
    public String[] getHardDiskSerialNumber() { return hardDiskSerialNumber; }
    public void setHardDiskSerialNumber(String[] hardDiskSerialNumber) { this.hardDiskSerialNumber = hardDiskSerialNumber; }
    public String[] getHardDiskCapacity() { return hardDiskCapacity; }
    public void setHardDiskCapacity(String[] hardDiskCapacity) { this.hardDiskCapacity = hardDiskCapacity; }
}
