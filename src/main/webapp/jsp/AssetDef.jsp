<%@ page contentType="text/html; charset=UTF-8" session="false" import="java.util.*,com.adventnet.servicedesk.asset.form.AssetDefForm,com.adventnet.servicedesk.cmdb.util.CMDBUtil" %><%@ include file="common.jspf" %><%
AssetDefForm f = (AssetDefForm) request.getAttribute("assetDefForm");
if (f == null) {
    f = new AssetDefForm();
}
boolean fresh = "true".equals(request.getAttribute("SaveAndAddNew"));
boolean cmdb = CMDBUtil.getInstance().isCMDBEnabled(request);
Object ci = request.getAttribute("CIInfoProp");
Vector ciProp = ci instanceof Vector && !((Vector) ci).isEmpty() ? (Vector) ((Vector) ci).get(0) : null;
String[] twins = {"CI_Resources_SERIALNO", "assetSerialNo", "CI_Resources_ASSETTAG", "assetTag"};
List ciIds = cmdb && ciProp != null ? (Vector) ciProp.get(3) : new Vector();
Set<String> hide = new HashSet<String>();
for (int i = 0; i < twins.length; i += 2) {
    if (ciIds.contains(twins[i])) {
        hide.add(twins[i + 1]);
    }
}
boolean edit = "false".equals(request.getAttribute("isNewAsset"));
%><!DOCTYPE html>
<html><head><title>Asset</title></head>
<body>
<h1><%= edit ? "Edit" : "New" %> asset <%= esc(request.getAttribute("ciTypeName")) %></h1>
<%= messages(request) %>
<% if ("true".equals(request.getAttribute("license_failed"))) { %><p class="failureMessages">No licence is available for another asset.</p><% } %>
<form method="post" action="<%= request.getContextPath() %>/AssetDef.do">
<input type="hidden" name="assetID" value="<%= esc(request.getAttribute("assetID")) %>">
<% for (String h : new String[] {"typeId", "ciTypeId", "ciId"}) {
    Object v = request.getAttribute(h);
    if (v != null && !"null".equals(v)) { %><input type="hidden" name="<%= h %>" value="<%= esc(v) %>"><% }
} %>
<% String components = opts(request.getAttribute("componentArrayList"), f.getComponentID(), false);
Object oldComponentId = request.getAttribute("oldComponentId"); %><p>componentID <select name="componentID"><%= oldComponentId == null || components.contains(" selected>") ? "" : opts(Collections.singletonMap(oldComponentId, request.getAttribute("oldComponentName")), oldComponentId, false) %><%= components %></select>
<%= text("assetName", f.getAssetName()) %><%= hide.contains("assetTag") ? "" : text("assetTag", f.getAssetTag()) %><%= hide.contains("assetSerialNo") ? "" : text("assetSerialNo", f.getAssetSerialNo()) %><%= text("assetBarCode", f.getAssetBarCode()) %><%= check("personalCheckbox", "on", "on".equals(f.getPersonalCheckbox())) %>personalCheckbox</p>
<p>vendorID <select name="vendorID"><option value="0">--</option><%= opts(request.getAttribute("vendorList") != null ? request.getAttribute("vendorList") : Collections.singleton(f.getVendorID()), f.getVendorID(), false) %></select>
<%= text("assetPrice", f.getAssetPrice()) %><%= check("modifycost", "true", false) %>modifycost</p>
<p><%= text("acqDate", f.getAcqDate()) %><%= text("expDate", f.getExpDate()) %><%= text("warrantyExpDate", f.getWarrantyExpDate()) %> (yyyy-MM-dd)</p>
<p>resourceState <select name="resourceState"><%= opts(request.getAttribute("ResourceStates"), f.getResourceState(), false) %></select>
<%= radio("assignedType", "Assign", f.getAssignedType()) %><%= radio("assignedType", "Associate", f.getAssignedType()) %>
<%= text("user", f.getUser() == null ? "0" : f.getUser()) %><%= text("department", f.getDepartment() == null ? "0" : f.getDepartment()) %><%= text("asset", f.getAsset() == null ? "0" : f.getAsset()) %></p>
<p><%= check("isLeased", "true", f.getIsLeased() != null) %>isLeased <%= text("leaseStart", f.getLeaseStart()) %><%= esc(f.getLeaseStart_Display()) %> <%= text("leaseEnd", f.getLeaseEnd()) %><%= esc(f.getLeaseEnd_Display()) %> (ms)</p>
<p><%= text("site", f.getSite() == null ? "-1" : f.getSite()) %><%= esc(request.getAttribute("selectedSiteName")) %> <%= text("location", f.getLocation()) %>
region <select name="region"><%= opts(request.getAttribute("RegionList"), null, false) %></select></p>
<% if (request.getAttribute("selectedDataForSelect2") != null) { %><p>Selected: <%= esc(request.getAttribute("selectedDataForSelect2")) %></p><% } %>
<% if (ciProp != null && cmdb) {
    Vector p = ciProp, ids = (Vector) p.get(3), choices = (Vector) p.get(7);
    int off = (ids.size() - choices.size()) / 2; %><fieldset><legend>CI attributes: <%= esc(request.getAttribute("ciTypeName")) %></legend>
<% for (int i = 0; i < ids.size(); i++) {
    String id = String.valueOf(ids.get(i));
    Object c = i >= off && i - off < choices.size() ? choices.get(i - off) : null;
    Object v = fresh && c == null ? "" : ((Vector) p.get(5)).get(i);
    if (!id.equals("assetName") && !id.equals("CI_ComponentDefinition_COMPONENTNAME")) { %><%= esc(((Vector) p.get(0)).get(i)) %>: <%= c != null ? id + " <select name=\"" + id + "\">" + opts(c, v, false) + "</select> " : text(id, v) %><br>
<% } } %></fieldset><% } %>
<%= udfs(request, fresh) %>
<%= depreciation(request, f.getDepreciationTypeId(), f.getSalvageValue(), f.getDepreciationTypeRadio(), f.getUsefulLife(), f.getDepreciationPercent(), f.getDeclinePercent()) %>
<% if (request.getAttribute("costs") instanceof Collection) { %><table><tr><th>Cost factor</th><th>Cost</th><th>Description</th></tr>
<% for (Object o : (Collection) request.getAttribute("costs")) { Map c = (Map) o; %><tr><td><%= esc(c.get("costFactor")) %></td><td><%= esc(c.get("cost")) %></td><td><%= esc(c.get("description")) %></td></tr><% } %>
<tr><td>Total</td><td><%= esc(request.getAttribute("totalCost")) %></td><td></td></tr></table><% } %>
<% if (request.getAttribute("contractName") != null) { %><p>Contract <%= esc(request.getAttribute("contractID")) %>: <%= esc(request.getAttribute("contractName")) %>, <%= esc(request.getAttribute("contractVendor")) %>, expires <%= esc(request.getAttribute("contractExpiry")) %>, <%= esc(request.getAttribute("contractStatus")) %></p><% } %>
<p>
<% if (edit) { %><input type="submit" name="updateAsset" value="Update"><% } else { %><input type="submit" name="addAsset" value="Add"> <input type="submit" name="addBulkAsset" value="Save and add new"><% } %>
</p>
</form>
</body></html>
