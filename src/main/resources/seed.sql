-- Rows the jobs need. Explicit ids stay below 1000; generated ids start at 1000.
-- Times: 1704067200000 = 2024-01-01, 1924992000000 = 2031-01-01 (UTC).

INSERT INTO GlobalConfig (PARAMETER, CATEGORY, PARAMVALUE) VALUES
    ('CMDBEnabled', 'CMDB', 'false'),
    ('DeletePendingApprovals', 'Approvals', 'false'),
    ('ApprovalReminderDays', 'Approvals', '1'),
    ('DBServer', 'Database', 'postgres'),
    ('SystemUser', 'Users', '1'),
    ('ITHelpdesk', 'Product', 'true'),
    ('MDHSetup', 'Product', 'false'),
    ('MSPLicense', 'Product', 'false'),
    ('AssetBuild', 'Product', 'false'),
    ('ServiceDeskBuild', 'Product', 'true'),
    ('ChangeModule', 'Modules', 'true'),
    ('Requests', 'Modules', 'true'),
    ('Purchase', 'Modules', 'true');

INSERT INTO HelpDesk (HELPDESKID, NAME, ISDEFAULT) VALUES
    (1, 'IT Support', TRUE),
    (2, 'Facilities', FALSE);

INSERT INTO RegionDefinition (REGIONID, REGIONNAME) VALUES
    (1, 'North Region');

INSERT INTO SDOrganization (ORG_ID, NAME) VALUES
    (10, 'Head Office'),
    (11, 'Branch Office'),
    (20, 'Acme Supplies'),
    (21, 'Old Parts Ltd');

INSERT INTO SiteDefinition (SITEID, REGIONID) VALUES
    (10, 1),
    (11, 1);

INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES
    (30, 'IT', 10),
    (31, 'Finance', 10),
    (32, 'Sales', 11);

INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES
    (1, 'System'),
    (2, 'Administrator'),
    (3, 'Tom Tech'),
    (4, 'Sam Sitetech'),
    (5, 'Alice Approver'),
    (6, 'Bob Approver'),
    (7, 'Ray Resigned'),
    (8, 'Emma Employee');

INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES
    (2, 2, 'admin'),
    (3, 3, 'tech'),
    (4, 4, 'sitetech'),
    (5, 5, 'approver1'),
    (6, 6, 'approver2'),
    (7, 7, 'resigned'),
    (8, 8, 'emma');

INSERT INTO AaaRole (ROLE_ID, NAME) VALUES
    (1, 'CreateInventoryWS'),
    (2, 'ModifyInventoryWS'),
    (3, 'Resources not in any site');

INSERT INTO AaaAuthorizedRole (USER_ID, ROLE_ID) VALUES
    (2, 1), (2, 2), (2, 3),
    (4, 1), (4, 2);

INSERT INTO SDUser (USERID, STATUS, ISTECHNICIAN, ISRESTRICTED, EMAIL, DEPTID, ORG_ID) VALUES
    (1, 'ACTIVE', TRUE, FALSE, NULL, NULL, 10),
    (2, 'ACTIVE', TRUE, FALSE, 'admin@example.com', 30, 10),
    (3, 'ACTIVE', TRUE, FALSE, 'tech@example.com', 30, 10),
    (4, 'ACTIVE', TRUE, TRUE, 'sitetech@example.com', 32, 11),
    (5, 'ACTIVE', FALSE, FALSE, 'alice@example.com', 31, 10),
    (6, 'ACTIVE', FALSE, FALSE, 'bob@example.com', 31, 10),
    (7, 'RESIGNED', FALSE, FALSE, 'ray@example.com', 31, 10),
    (8, 'ACTIVE', FALSE, FALSE, 'emma@example.com', 31, 10);

INSERT INTO TechnicianSite (USERID, SITEID) VALUES
    (4, 11);

INSERT INTO Currency (CURRENCYID, EXCHANGERATE, ISBASECURRENCY) VALUES
    (1, 1.0, TRUE);

INSERT INTO VendorDefinition (VENDORID, CURRENCYID, ISDELETED) VALUES
    (20, 1, FALSE),
    (21, 1, TRUE);

INSERT INTO ResourceType (RESOURCETYPEID, TYPE) VALUES
    (1, 'Asset'),
    (2, 'Component');

INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, INTERNALNAME, RESOURCETYPEID) VALUES
    (1, 'Workstation', 'Workstation', 1),
    (2, 'Server', 'Server', 1),
    (3, 'Printer', 'Printer', 1),
    (4, 'Router', 'Router', 1),
    (5, 'Keyboard', 'Keyboard', 2);

INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES
    (100, 'Dell OptiPlex 7090', 1),
    (101, 'HP ProLiant DL380', 2),
    (102, 'HP LaserJet Pro M404', 3),
    (103, 'Cisco ISR 4331', 4),
    (104, 'Logitech K120', 5);

INSERT INTO ResourceState (RESOURCESTATEID, DISPLAYSTATE, ISOWNERSHIPENABLED, COUNTEDINLICENSE) VALUES
    (1, 'In Store', FALSE, TRUE),
    (2, 'In Use', TRUE, TRUE),
    (3, 'In Repair', FALSE, TRUE),
    (4, 'Expired', FALSE, FALSE),
    (5, 'Disposed', FALSE, FALSE),
    (6, 'To Be Returned', FALSE, TRUE);

INSERT INTO ResourceCostFactor (RESOURCECOSTFACTORID, COSTFACTOR) VALUES
    (1, 'Purchase Cost'),
    (2, 'Maintenance Cost');

INSERT INTO DepreciationType (DEPRECIATIONTYPEID, DEPRECIATIONTYPE) VALUES
    (1, 'Straight Line'),
    (2, 'Declining Balance');

INSERT INTO DepreciationDetails (DEPRECIATIONID, DEPRECIATIONTYPEID, SALVAGEVALUE, USEFULLIFE, DEPRECIATIONPERCENT) VALUES
    (1, 1, 100.0, 5, NULL);

INSERT INTO ComponentDepreciation (COMPONENTID, DEPRECIATIONID) VALUES
    (100, 1);

INSERT INTO ContractStatus (STATUSID, STATUSNAME) VALUES
    (1, 'Active');

INSERT INTO MaintenanceContract (CONTRACTID, CONTRACTNAME, MAINTENANCEVENDOR, TODATE, STATUSID) VALUES
    (1, 'Annual Hardware Support', 20, 1924992000000, 1);

INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES
    (1, 'CORP');

-- Assets: workstation 500 (owned by Emma), printer 501 (under contract), keyboard 502 (attached to 500)
INSERT INTO Resources (RESOURCEID, RESOURCENAME, COMPONENTID, RESOURCESTATEID, VENDORID, ASSETTAG, SERIALNO, ISPERSONAL, ISLOANABLE, ISDEPRECIATIONCONFIGURED, ISDEPRECIATIONCALCULATED, ACQUISITIONDATE, EXPIRYDATE, WARRANTYEXPIRY, CREATEDBY, CREATEDTIME, LASTUPDATEDTIME) VALUES
    (500, 'WS-ADMIN-01', 100, 2, 20, 'TAG-500', 'SN-500', FALSE, FALSE, FALSE, FALSE, 1704067200000, NULL, 1924992000000, 2, 1704067200000, 1704067200000),
    (501, 'PRN-01', 102, 1, 20, 'TAG-501', 'SN-501', FALSE, TRUE, FALSE, FALSE, 1704067200000, NULL, NULL, 2, 1704067200000, 1704067200000),
    (502, 'KB-01', 104, 2, NULL, NULL, 'SN-502', FALSE, FALSE, FALSE, FALSE, NULL, NULL, NULL, 2, 1704067200000, 1704067200000);

INSERT INTO ResourceLocation (RESOURCEID, SITEID, LOCATION) VALUES
    (500, 10, 'Floor 1'),
    (501, 10, 'Floor 2'),
    (502, 10, 'Floor 1');

INSERT INTO ResourceOwner (RESOURCEOWNERID, RESOURCEID, USERID, DEPTID) VALUES
    (1, 500, 8, 31),
    (2, 502, NULL, NULL);

INSERT INTO ResourceAssociation (RESOURCEID, ASSTTORESOURCEID) VALUES
    (502, 500);

INSERT INTO Barcodes (BARCODEID, RESOURCEID, BARCODE) VALUES
    (1, 500, 'BC-0500');

INSERT INTO ResourceCost (RESOURCECOSTID, RESOURCEID, RESOURCECOSTFACTORID, COST, DESCRIPTION, COSTDATE) VALUES
    (1, 500, 1, 800.0, 'Purchase', 1704067200000),
    (2, 501, 1, 300.0, 'Purchase', 1704067200000);

INSERT INTO ContractDetails (CONTRACTID, RESOURCEID) VALUES
    (1, 501);

INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME, ISSERVER, MODEL, SERVICETAG, MANUFACTURER, PROCESSORCOUNT) VALUES
    (500, 'WS-ADMIN-01', FALSE, 'Dell OptiPlex 7090', 'SVC-500', 'Dell', 1);

INSERT INTO ProcessorInfo (PROCESSORID, WORKSTATIONID, CPUNAME, SPEED, NUMBEROFCORES, VENDOR) VALUES
    (1, 500, 'Intel Core i7-11700', 2500, 8, 'Intel');

INSERT INTO MemoryInfo (WORKSTATIONID, TOTALMEMORY, VIRTUALMEMORY) VALUES
    (500, 17179869184, 4294967296);

INSERT INTO HardDiskInfo (HARDDISKID, WORKSTATIONID, MODELNUMBER, SERIALNUMBER, CAPACITY) VALUES
    (1, 500, 'Samsung 980', 'HD-500', 512110190592);

INSERT INTO OsInfo (WORKSTATIONID, OSNAME, SERVICEPACK) VALUES
    (500, 'Windows 11 Pro', '23H2');

INSERT INTO NetworkInfo (NETWORKID, WORKSTATIONID, IPADDRESS, MACADDRESS, NICNAME, GATEWAY, NETWORK, ISDHCP, DHCPSERVER, IPNETMASK) VALUES
    (1, 500, '10.0.0.15', '00:1A:2B:3C:4D:5E', 'Intel Ethernet', '10.0.0.1', '10.0.0.0', 'false', NULL, '255.255.255.0');

INSERT INTO NetworkDnsInfo (DNSID, WORKSTATIONID, DNSSERVERNAME) VALUES
    (1, 500, '10.0.0.2');

INSERT INTO SystemInfoDomain (WORKSTATIONID, DOMAINID) VALUES
    (500, 1);

INSERT INTO ResourceStateHistory (STATEHISTORYID, RESOURCEID, RESOURCESTATEID, PREVRESOURCESTATEID, USERID, LOANID, STARTTIME, ENDTIME, COMMENTS) VALUES
    (1, 500, 2, NULL, 2, NULL, 1704067200000, NULL, NULL),
    (2, 501, 1, NULL, 2, NULL, 1704067200000, NULL, NULL),
    (3, 502, 2, NULL, 2, NULL, 1704067200000, NULL, NULL);

INSERT INTO ResourceOwnerHistory (RESOURCEOWNERID, RESOURCEID, STATEHISTORYID, USERID, DEPTID, ISLEASED, STARTTIME, ENDTIME, TASKUSERID, ASSIGNNOTIFICATIONID) VALUES
    (1, 500, 1, 8, 31, FALSE, 1704067200000, NULL, 2, NULL);

INSERT INTO ResourceAssociationHistory (ASSOCIATIONHISTORYID, RESOURCEID, ASSTTORESOURCEID, RESOURCEOWNERID, STARTTIME, ENDTIME) VALUES
    (1, 502, 500, NULL, 1704067200000, NULL);

INSERT INTO UDFDefinition (UDFID, TABLENAME, COLUMNNAME, LABEL, DATATYPE, FIELDTYPE, DEFAULTVALUE, ISMANDATORY, DISPLAYORDER) VALUES
    (1, 'Workstation_Fields', 'UDF_CHAR1', 'Rack Location', 'String', 'single-line', NULL, FALSE, 1),
    (2, 'Resource_Fields', 'UDF_CHAR1', 'Cost Center', 'String', 'single-line', NULL, FALSE, 1);

INSERT INTO AssetBookingField (FIELDID, COMPONENTTYPEID, GROUPNAME, FIELDNAME) VALUES
    (1, NULL, NULL, 'location');

INSERT INTO CIType (TYPEID, TYPENAME, MAPTO) VALUES
    (1, 'Workstation', 1),
    (2, 'Server', 2),
    (3, 'Printer', 3),
    (4, 'Router', 4),
    (5, 'Keyboard', 5),
    (6, 'User', NULL),
    (7, 'Department', NULL);

INSERT INTO CITypeAttribute (ATTRIBUTEID, CITYPEID, ATTRIBUTENAME, DISPLAYNAME, TABLENAME, COLUMNNAME, DATATYPE, FIELDTYPE, DEFAULTVALUE, ISMANDATORY, DISPLAYORDER) VALUES
    (1, 1, 'model', 'Model', 'SystemInfo', 'MODEL', 'String', 'pick-list', NULL, TRUE, 1),
    (2, 1, 'service_tag', 'Service Tag', 'SystemInfo', 'SERVICETAG', 'String', 'single-line', NULL, FALSE, 2),
    (3, 1, 'manufacturer', 'Manufacturer', 'SystemInfo', 'MANUFACTURER', 'String', 'single-line', NULL, FALSE, 3),
    (4, 1, 'processor', 'Processor', 'ProcessorInfo', 'CPUNAME', 'String', 'single-line', NULL, FALSE, 4),
    (5, 1, 'processor_speed', 'Processor Speed (MHz)', 'ProcessorInfo', 'SPEED', 'Long', 'single-line', NULL, FALSE, 5),
    (6, 1, 'processor_count', 'Processor Count', 'SystemInfo', 'PROCESSORCOUNT', 'Long', 'single-line', NULL, FALSE, 6),
    (7, 1, 'ip_address', 'IP Address', 'NetworkInfo', 'IPADDRESS', 'String', 'single-line', NULL, FALSE, 7),
    (8, 1, 'mac_address', 'MAC Address', 'NetworkInfo', 'MACADDRESS', 'String', 'single-line', NULL, FALSE, 8),
    (9, 1, 'subnet_mask', 'Subnet Mask', 'NetworkInfo', 'IPNETMASK', 'String', 'single-line', NULL, FALSE, 9),
    (10, 1, 'disk_capacity', 'Disk Capacity', 'HardDiskInfo', 'CAPACITY', 'Long', 'single-line', NULL, FALSE, 10),
    (11, 1, 'serial_number', 'Serial Number', 'Resources', 'SERIALNO', 'String', 'single-line', NULL, FALSE, 11),
    (12, 2, 'model', 'Model', 'SystemInfo', 'MODEL', 'String', 'pick-list', NULL, TRUE, 1),
    (13, 2, 'service_tag', 'Service Tag', 'SystemInfo', 'SERVICETAG', 'String', 'single-line', NULL, FALSE, 2),
    (14, 2, 'manufacturer', 'Manufacturer', 'SystemInfo', 'MANUFACTURER', 'String', 'single-line', NULL, FALSE, 3),
    (15, 2, 'processor', 'Processor', 'ProcessorInfo', 'CPUNAME', 'String', 'single-line', NULL, FALSE, 4),
    (16, 2, 'processor_speed', 'Processor Speed (MHz)', 'ProcessorInfo', 'SPEED', 'Long', 'single-line', NULL, FALSE, 5),
    (17, 2, 'processor_count', 'Processor Count', 'SystemInfo', 'PROCESSORCOUNT', 'Long', 'single-line', NULL, FALSE, 6),
    (18, 2, 'ip_address', 'IP Address', 'NetworkInfo', 'IPADDRESS', 'String', 'single-line', NULL, FALSE, 7),
    (19, 2, 'mac_address', 'MAC Address', 'NetworkInfo', 'MACADDRESS', 'String', 'single-line', NULL, FALSE, 8),
    (20, 2, 'subnet_mask', 'Subnet Mask', 'NetworkInfo', 'IPNETMASK', 'String', 'single-line', NULL, FALSE, 9),
    (21, 2, 'disk_capacity', 'Disk Capacity', 'HardDiskInfo', 'CAPACITY', 'Long', 'single-line', NULL, FALSE, 10),
    (22, 2, 'serial_number', 'Serial Number', 'Resources', 'SERIALNO', 'String', 'single-line', NULL, FALSE, 11),
    (23, 3, 'product', 'Product', 'ComponentDefinition', 'COMPONENTNAME', 'String', 'pick-list', NULL, TRUE, 1),
    (24, 3, 'serial_number', 'Serial Number', 'Resources', 'SERIALNO', 'String', 'single-line', NULL, FALSE, 2),
    (25, 3, 'asset_tag', 'Asset Tag', 'Resources', 'ASSETTAG', 'String', 'single-line', NULL, FALSE, 3),
    (26, 4, 'product', 'Product', 'ComponentDefinition', 'COMPONENTNAME', 'String', 'pick-list', NULL, TRUE, 1),
    (27, 4, 'serial_number', 'Serial Number', 'Resources', 'SERIALNO', 'String', 'single-line', NULL, FALSE, 2),
    (28, 4, 'asset_tag', 'Asset Tag', 'Resources', 'ASSETTAG', 'String', 'single-line', NULL, FALSE, 3),
    (29, 5, 'product', 'Product', 'ComponentDefinition', 'COMPONENTNAME', 'String', 'pick-list', NULL, TRUE, 1),
    (30, 5, 'serial_number', 'Serial Number', 'Resources', 'SERIALNO', 'String', 'single-line', NULL, FALSE, 2);

INSERT INTO CI (CIID, CINAME, CITYPEID, DESCRIPTION, RESOURCEID, USERID, DEPTID) VALUES
    (1, 'WS-ADMIN-01', 1, NULL, 500, NULL, NULL),
    (2, 'PRN-01', 3, NULL, 501, NULL, NULL),
    (3, 'KB-01', 5, NULL, 502, NULL, NULL);

-- Approvals (module record ids differ across modules: the cross-module list maps record ids to portals in one map)
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES
    (1, 'To Be Sent'),
    (2, 'Pending'),
    (3, 'Pending Clarification'),
    (4, 'Approved'),
    (5, 'Rejected');

INSERT INTO ChangeStage (STAGEID, NAME) VALUES
    (1, 'Submission'),
    (2, 'Planning'),
    (3, 'Approval'),
    (4, 'Implementation'),
    (5, 'Review'),
    (6, 'Close');

INSERT INTO ChangeDetails (CHANGEID, TITLE, DESCRIPTION, HELPDESKID) VALUES
    (1, 'Upgrade the mail server', 'Move the mail server to the new version', 1);

INSERT INTO ReleaseDetails (RELEASEID, TITLE, DESCRIPTION, HELPDESKID) VALUES
    (2, 'Quarterly release', 'Roll out the quarterly updates', 1);

INSERT INTO ReleaseToDescription (RELEASEID, FULLDESCRIPTION) VALUES
    (2, 'Roll out the quarterly updates to all offices');

INSERT INTO WorkOrder (WORKORDERID, TITLE, DESCRIPTION, HELPDESKID) VALUES
    (3, 'Replace the office chair', 'The chair in room 12 is broken', 2);

INSERT INTO PurchaseRequest (PURCHASEREQUESTID, TITLE, DESCRIPTION, HELPDESKID) VALUES
    (4, 'Buy five monitors', 'Monitors for the new starters', 1);

INSERT INTO PurchaseOrder (PURCHASEORDERID, TITLE, DESCRIPTION, HELPDESKID) VALUES
    (5, 'Desks from Acme', 'Ten desks for the second floor', 2);

INSERT INTO ApprovalLevel (id, name, status_id, level_order, stage_id, comments, action_taken_by, action_taken_on, created_by, created_time) VALUES
    (1, 'Level 1', 2, 1, 3, NULL, NULL, NULL, 2, 1704067200000),
    (2, 'Level 1', 2, 1, NULL, NULL, NULL, NULL, 2, 1704067200000),
    (3, 'Level 1', 1, 1, NULL, NULL, NULL, NULL, 2, 1704067200000),
    (4, 'Level 1', 2, 1, NULL, NULL, NULL, NULL, 2, 1704067200000),
    (5, 'Level 1', 2, 1, NULL, NULL, NULL, NULL, 2, 1704067200000);

INSERT INTO ChangeToApprovalLevel (APPROVAL_LEVEL_ID, CHANGEID) VALUES (1, 1);
INSERT INTO WorkOrderToApprovalLevel (APPROVAL_LEVEL_ID, WORKORDERID) VALUES (2, 3);
INSERT INTO PurchaseOrderToApprovalLevel (APPROVAL_LEVEL_ID, PURCHASEORDERID) VALUES (3, 5);
INSERT INTO ReleaseToApprovalLevel (APPROVAL_LEVEL_ID, RELEASEID) VALUES (4, 2);
INSERT INTO PurchaseRequestToApprovalLevel (APPROVAL_LEVEL_ID, PURCHASEREQUESTID) VALUES (5, 4);

INSERT INTO ApprovalDetails (APPROVALID, approval_level_id, APPROVERID, STATUSID, ISDELETED, COMMENTS, SENTBY, SENTON, ACTIONTAKENBY, ACTIONTAKENON, OBOAPPROVER, APPROVALKEY) VALUES
    (1, 1, 5, 2, FALSE, NULL, 2, 1704067200000, NULL, NULL, NULL, NULL),
    (2, 1, 6, 2, FALSE, NULL, 2, 1704067200000, NULL, NULL, NULL, NULL),
    (3, 2, 5, 2, FALSE, NULL, 2, 1704067200000, NULL, NULL, NULL, NULL),
    (4, 3, 6, 1, FALSE, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
    (5, 4, 5, 2, FALSE, NULL, 2, 1704067200000, NULL, NULL, NULL, NULL),
    (6, 5, 6, 2, FALSE, NULL, 2, 1704067200000, NULL, NULL, NULL, NULL);

ALTER TABLE HelpDesk ALTER COLUMN HELPDESKID RESTART WITH 1000;
ALTER TABLE RegionDefinition ALTER COLUMN REGIONID RESTART WITH 1000;
ALTER TABLE SDOrganization ALTER COLUMN ORG_ID RESTART WITH 1000;
ALTER TABLE DepartmentDefinition ALTER COLUMN DEPTID RESTART WITH 1000;
ALTER TABLE AaaUser ALTER COLUMN USER_ID RESTART WITH 1000;
ALTER TABLE AaaLogin ALTER COLUMN LOGIN_ID RESTART WITH 1000;
ALTER TABLE AaaRole ALTER COLUMN ROLE_ID RESTART WITH 1000;
ALTER TABLE Currency ALTER COLUMN CURRENCYID RESTART WITH 1000;
ALTER TABLE ResourceType ALTER COLUMN RESOURCETYPEID RESTART WITH 1000;
ALTER TABLE ComponentType ALTER COLUMN COMPONENTTYPEID RESTART WITH 1000;
ALTER TABLE ComponentDefinition ALTER COLUMN COMPONENTID RESTART WITH 1000;
ALTER TABLE ResourceState ALTER COLUMN RESOURCESTATEID RESTART WITH 1000;
ALTER TABLE Resources ALTER COLUMN RESOURCEID RESTART WITH 1000;
ALTER TABLE ResourceOwner ALTER COLUMN RESOURCEOWNERID RESTART WITH 1000;
ALTER TABLE Barcodes ALTER COLUMN BARCODEID RESTART WITH 1000;
ALTER TABLE ResourceCostFactor ALTER COLUMN RESOURCECOSTFACTORID RESTART WITH 1000;
ALTER TABLE ResourceCost ALTER COLUMN RESOURCECOSTID RESTART WITH 1000;
ALTER TABLE DepreciationType ALTER COLUMN DEPRECIATIONTYPEID RESTART WITH 1000;
ALTER TABLE DepreciationDetails ALTER COLUMN DEPRECIATIONID RESTART WITH 1000;
ALTER TABLE ResourceDepreciationValue ALTER COLUMN DEPRECIATIONVALUEID RESTART WITH 1000;
ALTER TABLE ContractStatus ALTER COLUMN STATUSID RESTART WITH 1000;
ALTER TABLE MaintenanceContract ALTER COLUMN CONTRACTID RESTART WITH 1000;
ALTER TABLE ProcessorInfo ALTER COLUMN PROCESSORID RESTART WITH 1000;
ALTER TABLE MotherBoardInfo ALTER COLUMN MOTHERBOARDID RESTART WITH 1000;
ALTER TABLE HardDiskInfo ALTER COLUMN HARDDISKID RESTART WITH 1000;
ALTER TABLE NetworkInfo ALTER COLUMN NETWORKID RESTART WITH 1000;
ALTER TABLE NetworkDnsInfo ALTER COLUMN DNSID RESTART WITH 1000;
ALTER TABLE MonitorInfo ALTER COLUMN MONITORID RESTART WITH 1000;
ALTER TABLE DomainInfo ALTER COLUMN DOMAINID RESTART WITH 1000;
ALTER TABLE InstalledSoftware ALTER COLUMN INSTALLEDSWID RESTART WITH 1000;
ALTER TABLE CALUsageInfo ALTER COLUMN CALUSAGEID RESTART WITH 1000;
ALTER TABLE AuditHistory ALTER COLUMN AUDITHISTORYID RESTART WITH 1000;
ALTER TABLE UDFDefinition ALTER COLUMN UDFID RESTART WITH 1000;
ALTER TABLE ResourceStateHistory ALTER COLUMN STATEHISTORYID RESTART WITH 1000;
ALTER TABLE ResourceOwnerHistory ALTER COLUMN RESOURCEOWNERID RESTART WITH 1000;
ALTER TABLE ResourceAssociationHistory ALTER COLUMN ASSOCIATIONHISTORYID RESTART WITH 1000;
ALTER TABLE EntityHistory ALTER COLUMN HISTORYID RESTART WITH 1000;
ALTER TABLE EntityHistoryDiff ALTER COLUMN DIFFID RESTART WITH 1000;
ALTER TABLE RecentItems ALTER COLUMN RECENTITEMID RESTART WITH 1000;
ALTER TABLE Notification ALTER COLUMN NOTIFICATIONID RESTART WITH 1000;
ALTER TABLE AssetLoan ALTER COLUMN LOANID RESTART WITH 1000;
ALTER TABLE AssetBooking ALTER COLUMN BOOKINGID RESTART WITH 1000;
ALTER TABLE AssetBookingField ALTER COLUMN FIELDID RESTART WITH 1000;
ALTER TABLE CIType ALTER COLUMN TYPEID RESTART WITH 1000;
ALTER TABLE CITypeAttribute ALTER COLUMN ATTRIBUTEID RESTART WITH 1000;
ALTER TABLE CI ALTER COLUMN CIID RESTART WITH 1000;
ALTER TABLE CIRelationship ALTER COLUMN RELATIONSHIPID RESTART WITH 1000;
ALTER TABLE CIHistory ALTER COLUMN CIHISTORYID RESTART WITH 1000;
ALTER TABLE CIHistoryDetails ALTER COLUMN CIHISTORYDETAILSID RESTART WITH 1000;
ALTER TABLE ApprovalStatusDefinition ALTER COLUMN STATUSID RESTART WITH 1000;
ALTER TABLE ApprovalLevel ALTER COLUMN id RESTART WITH 1000;
ALTER TABLE ApprovalDetails ALTER COLUMN APPROVALID RESTART WITH 1000;
ALTER TABLE ApprovalHistory ALTER COLUMN HISTORYID RESTART WITH 1000;
ALTER TABLE ApprovalReminder ALTER COLUMN REMINDERID RESTART WITH 1000;
ALTER TABLE ChangeStage ALTER COLUMN STAGEID RESTART WITH 1000;
ALTER TABLE ChangeDetails ALTER COLUMN CHANGEID RESTART WITH 1000;
ALTER TABLE ReleaseDetails ALTER COLUMN RELEASEID RESTART WITH 1000;
ALTER TABLE WorkOrder ALTER COLUMN WORKORDERID RESTART WITH 1000;
ALTER TABLE PurchaseRequest ALTER COLUMN PURCHASEREQUESTID RESTART WITH 1000;
ALTER TABLE PurchaseOrder ALTER COLUMN PURCHASEORDERID RESTART WITH 1000;
