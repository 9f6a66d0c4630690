<%@ page contentType="text/html; charset=UTF-8" session="false" import="java.util.*,com.adventnet.servicedesk.asset.form.AddWorkstationForm,com.adventnet.servicedesk.cmdb.util.CMDBUtil" %><%@ include file="common.jspf" %><%!
static String rows(HttpServletRequest request, boolean fresh, String title, String[][] cols) {
    int n = 0;
    for (String[] c : cols) {
        Object a = fresh ? null : request.getAttribute(c[1]);
        n = a instanceof String[] ? Math.max(n, ((String[]) a).length) : n;
    }
    StringBuilder b = new StringBuilder("<fieldset><legend>" + title + "</legend>");
    for (int i = 0; i <= n; i++) {
        for (String[] c : cols) {
            Object a = fresh ? null : request.getAttribute(c[1]);
            String v = a instanceof String[] && i < ((String[]) a).length ? ((String[]) a)[i] : "";
            b.append(c[0].startsWith("dhcpEnabled") ? c[0] + " " + check(c[0] + "_" + (i + 1), "true", "true".equals(v)) : text(c[0] + "_" + (i + 1), v));
        }
        b.append("<br>");
    }
    return b.append("</fieldset>").toString();
}
%><%
AddWorkstationForm f = (AddWorkstationForm) request.getAttribute("addWorkstationForm");
if (f == null) {
    f = new AddWorkstationForm();
}
boolean fresh = "true".equals(request.getAttribute("SaveAndAddNew"));
boolean cmdb = CMDBUtil.getInstance().isCMDBEnabled(request);
Object ci = request.getAttribute("CIInfoProp");
Vector ciProp = ci instanceof Vector && !((Vector) ci).isEmpty() ? (Vector) ((Vector) ci).get(0) : null;
String[] twins = {"CI_SystemInfo_MODEL", "wsModel", "CI_SystemInfo_SERVICETAG", "serviceTag", "CI_SystemInfo_MANUFACTURER", "wsManufacturer", "CI_Resources_SERIALNO", "resourceSlNo"};
List ciIds = cmdb && ciProp != null ? (Vector) ciProp.get(3) : new Vector();
Set<String> hide = new HashSet<String>();
for (int i = 0; i < twins.length; i += 2) {
    if (ciIds.contains(twins[i])) {
        hide.add(twins[i + 1]);
    }
}
boolean server = "true".equals(f.getIsServer()) || "true".equals(request.getParameter("isServer")) || "Server".equals(request.getAttribute("ciTypeName"));
Object sel = request.getAttribute("selectedDataForSelect2");
%><!DOCTYPE html>
<html><head><title><%= server ? "Server" : "Workstation" %></title></head>
<body>
<h1><%= f.getWorkstationId() == null || f.getWorkstationId().isEmpty() ? "New" : "Edit" %> <%= server ? "server" : "workstation" %></h1>
<%= messages(request) %>
<% if (request.getAttribute("operation_failed") != null) { %><p class="failureMessages"><%= esc(request.getAttribute("operation_failed")) %></p><% } %>
<% if ("true".equals(request.getAttribute("license_failed"))) { %><p class="failureMessages">No licence is available for another asset.</p><% } %>
<form method="post" action="<%= request.getContextPath() %>/AddWorkstation.do">
<input type="hidden" name="workstationId" value="<%= esc(f.getWorkstationId()) %>">
<% if (server) { %><input type="hidden" name="isServer" value="true"><% } %>
<% for (String h : new String[] {"ciId", "ciTypeId"}) {
    Object v = request.getAttribute(h);
    if (!fresh && v != null && !"null".equals(v)) { %><input type="hidden" name="<%= h %>" value="<%= esc(v) %>"><% }
} %>
<p><%= text("wsName", f.getWsName()) %>
<% if (!hide.contains("wsModel")) { %>wsModel <select name="wsModel"><%= opts(request.getAttribute("WSmodelList"), f.getWsModel(), true) %></select><% } %>
vendor <select name="vendor"><option value="0">--</option><%= opts(request.getAttribute("vendorList"), f.getVendor(), false) %></select>
<%= text("assetPrice", f.getAssetPrice()) %><%= check("modifycost", "true", false) %>modifycost</p>
<p>resourceState <select name="resourceState"><%= opts(request.getAttribute("ResourceStates"), f.getResourceState(), false) %></select>
<%= radio("assignedType", "Assign", f.getAssignedType()) %><%= radio("assignedType", "Associate", f.getAssignedType()) %>
<%= text("user", f.getUser() == null ? "0" : f.getUser()) %><%= text("department", f.getDepartment() == null ? "0" : f.getDepartment()) %><%= text("asset", f.getAsset() == null ? "0" : f.getAsset()) %></p>
<p><%= text("site", f.getSite() == null ? "-1" : f.getSite()) %><%= esc(request.getAttribute("selectedSiteName")) %> <%= text("location", f.getLocation()) %><%= text("barCode", f.getBarCode()) %>
domain <select name="domain"><option value="0">--</option><%= opts(request.getAttribute("domainList"), f.getDomain(), false) %></select></p>
<% if (sel != null) { %><p>Selected: <%= esc(sel) %></p><% } %>
<p><%= hide.contains("serviceTag") ? "" : text("serviceTag", f.getServiceTag()) %><%= hide.contains("wsManufacturer") ? "" : text("wsManufacturer", f.getWsManufacturer()) %><%= text("resourceTag", f.getResourceTag()) %><%= hide.contains("resourceSlNo") ? "" : text("resourceSlNo", f.getResourceSlNo()) %></p>
<p><%= text("acqDate", f.getAcqDate()) %><%= text("expiryDate", f.getExpiryDate()) %><%= text("warrantyExpDate", f.getWarrantyExpDate()) %> (yyyy-MM-dd)</p>
<p><%= text("memoryCapacity", f.getMemoryCapacity()) %><%= text("virtualCapacity", f.getVirtualCapacity()) %> (GB) <%= text("osName", f.getOsName()) %><%= text("osServicePack", f.getOsServicePack()) %></p>
<p><%= check("isLeased", "true", f.getIsLeased() != null) %>isLeased <%= text("leaseStart", f.getLeaseStart()) %><%= esc(f.getLeaseStart_Display()) %> <%= text("leaseEnd", f.getLeaseEnd()) %><%= esc(f.getLeaseEnd_Display()) %> (ms)</p>
<p><%= text("keyboardType", f.getKeyboardType()) %><%= text("keyboardManufacturer", f.getKeyboardManufacturer()) %><%= text("keyboardSerialNumber", f.getKeyboardSerialNumber()) %><br>
<%= text("mouseType", f.getMouseType()) %><%= text("mouseManufacturer", f.getMouseManufacturer()) %><%= text("mouseSerialNumber", f.getMouseSerialNumber()) %><br><%= text("comments", f.getComments()) %></p>
<p>isVMHost <%= esc(f.getIsVMHost()) %>, allowedVMs <%= esc(f.getAllowedVMs()) %>, isVirtualMachine <%= esc(f.getIsVirtualMachine()) %>, selectedVMHost <%= esc(f.getSelectedVMHost()) %></p>
<%= rows(request, fresh, "Network", new String[][] {{"ipAddress", "ipAddress"}, {"ipNetmask", "ipNetmask"}, {"macAddress", "macAddress"}, {"nicInfo", "nicInfo"}, {"dnsServer", "dnsServer"}, {"gateway", "gateWay"}, {"dhcpEnabled", "dhcpEnabled"}, {"dhcpServer", "dhcpServer"}, {"netAddress", "netAddress"}}) %>
<%= rows(request, fresh, "Processors", new String[][] {{"processorType", "processorType"}, {"processorCore", "processorCore"}, {"processorSpeed", "processorSpeed"}, {"processorManufacturer", "processorManufacturer"}}) %>
<%= rows(request, fresh, "Motherboards", new String[][] {{"motherboardProduct", "motherboardProduct"}, {"motherboardSerialNumber", "motherboardSerialNumber"}, {"motherboardManufacturer", "motherboardManufacturer"}, {"motherboardModel", "motherboardModel"}, {"motherboardVersion", "motherboardVersion"}, {"motherboardPartNo", "motherboardPartNo"}, {"motherboardPrimaryBusType", "motherboardPrimaryBusType"}, {"motherboardSecondaryBusType", "motherboardSecondaryBusType"}, {"motherboardDeviceStatus", "motherboardDeviceStatus"}, {"motherboardDescription", "motherboardDescription"}}) %>
<%= rows(request, fresh, "Hard disks", new String[][] {{"hardDiskCapacity", "hddCapacity"}, {"hardDiskModel", "hddModel"}, {"hardDiskSerialNumber", "hddSerialNumber"}}) %>
<%= rows(request, fresh, "Monitors", new String[][] {{"monitorType", "monitorType"}, {"monitorManufacturer", "monitorManufacturer"}, {"monitorSerialNumber", "monitorSerialNumber"}}) %>
<% if (ciProp != null) {
    Vector p = ciProp, ids = (Vector) p.get(3), choices = (Vector) p.get(7);
    int off = (ids.size() - choices.size()) / 2; %><fieldset><legend>CI attributes: <%= esc(request.getAttribute("ciTypeName")) %></legend>
<% for (int i = 0; i < ids.size(); i++) {
    String id = String.valueOf(ids.get(i));
    Object c = i >= off && i - off < choices.size() ? choices.get(i - off) : null;
    Object v = fresh && c == null ? "" : ((Vector) p.get(5)).get(i);
    if (!id.equals("ciName") && (cmdb || id.equals("CI_SystemInfo_MODEL") || id.equals("ciDescription"))) { %><%= esc(((Vector) p.get(0)).get(i)) %>: <%= c != null ? id + " <select name=\"" + id + "\">" + opts(c, v, false) + "</select> " : text(id, v) %><br>
<% } } %></fieldset><% } %>
<%= udfs(request, fresh) %>
<%= depreciation(request, f.getDepreciationTypeId(), f.getSalvageValue(), f.getDepreciationTypeRadio(), f.getUsefulLife(), f.getDepreciationPercent(), f.getDeclinePercent()) %>
<p>
<% if (f.getWorkstationId() == null || f.getWorkstationId().isEmpty()) { %><input type="submit" name="addButton" value="Add"><% } else { %><input type="submit" name="saveButton" value="Save"><% } %>
<input type="submit" name="addAnotherButton" value="Save and add new">
<input type="submit" name="cancelButton" value="Cancel">
</p>
</form>
</body></html>
