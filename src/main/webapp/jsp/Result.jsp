<%@ page contentType="text/html; charset=UTF-8" session="false" import="java.util.*" %><%@ include file="common.jspf" %><%
String view = request.getParameter("view");
String wsId = request.getParameter("wsId");
String ciId = request.getParameter("ciId");
if (view == null) {
    view = wsId != null ? "showWsDetails" : "CI Info";
}
String from = (String) request.getAttribute("javax.servlet.forward.servlet_path");
String back = request.getContextPath() + ("/AssetDef.do".equals(from) || request.getParameter("fromcmdbadd") != null ? "/AssetDef.do" + (wsId != null ? "?assetID=" + esc(wsId) : "") : "/AddWorkstation.do" + (wsId != null ? "?wsId=" + esc(wsId) : ""));
%><!DOCTYPE html>
<html><head><title><%= esc(view) %></title></head>
<body>
<h1><%= esc(view) %></h1>
<%= messages(request) %>
<% if (request.getAttribute("ErrorMsg") != null) { %><p class="failureMessages"><%= esc(request.getAttribute("ErrorMsg")) %></p><% } %>
<% if (request.getAttribute("operation_failed") != null) { %><p class="failureMessages"><%= esc(request.getAttribute("operation_failed")) %></p><% } %>
<% if ("true".equals(request.getAttribute("license_failed"))) { %><p class="failureMessages">No licence is available for another asset.</p><% } %>
<% if (wsId != null) { %><p>Asset id: <span id="wsId"><%= esc(wsId) %></span></p><% } %>
<% if (ciId != null) { %><p>CI id: <span id="ciId"><%= esc(ciId) %></span></p><% } %>
<p><a href="<%= back %>">Back to the form</a></p>
</body></html>
