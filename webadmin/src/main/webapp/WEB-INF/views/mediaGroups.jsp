<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head><title>Webadmin: media groups</title></head>
<body>
<p><a href="${ctx}/users">Users</a> | <a href="${ctx}/credential">Credentials</a> |
   <a href="${ctx}/roleproperties">Role properties</a> | <a href="${ctx}/mediagroups">Media groups</a></p>
<h1>Media groups</h1>

<table border="1" id="mediaGroupList">
    <tr><th>ID</th><th>Display name</th><th>User</th><th></th></tr>
    <c:forEach var="mg" items="${mediaGroupList}" begin="${offset}" end="${offset + maxPageSize - 1}">
        <tr data-id="${mg.id}" data-displayname="<c:out value='${mg.displayName}'/>" data-userid="${mg.userId}">
            <td>${mg.id}</td>
            <td><c:out value="${mg.displayName}"/></td>
            <td>${mg.userId}-<c:out value="${mg.username}"/></td>
            <td><button type="button" onclick="editGroup(this)">Edit</button>
                <button type="button" onclick="deleteGroup(this)">Delete</button></td>
        </tr>
    </c:forEach>
</table>

<h2 id="groupFormTitle">Edit a media group</h2>
<form id="groupForm" method="post" action="${ctx}/mediagroup">
    <c:forEach var="f" items="${formFields}">
        <c:choose>
            <c:when test="${empty f.name}"><label for="${f.id}"><c:out value="${f.label}"/></label></c:when>
            <c:when test="${f.type == 'hidden'}"><input type="hidden" name="${f.id}" id="${f.id}"/></c:when>
            <c:when test="${f.type == 'select'}">
                <select name="${f.id}" id="${f.id}">
                    <c:forEach var="o" items="${f.options}"><option value="${o.key}"><c:out value="${o.value}"/></option></c:forEach>
                </select><br/>
            </c:when>
            <c:otherwise>
                <label><c:out value="${f.label}"/> <input type="${f.type}" name="${f.id}" id="${f.id}"/></label><br/>
            </c:otherwise>
        </c:choose>
    </c:forEach>
    <input type="submit" value="Save"/>
</form>

<script>
var ctx = '${ctx}';
function editGroup(button) {
    var d = button.closest('tr').dataset;
    document.getElementById('id').value = d.id;
    document.getElementById('displayName').value = d.displayname;
    document.getElementById('userId').value = d.userid;
    document.getElementById('groupFormTitle').textContent = 'Edit media group ' + d.id;
}
function deleteGroup(button) {
    var id = button.closest('tr').dataset.id;
    if (!confirm('Delete media group ' + id + '?')) { return; }
    fetch(ctx + '/mediagroup?id=' + encodeURIComponent(id), {method: 'DELETE', credentials: 'same-origin'})
        .then(function (r) { return r.json(); }).then(function (url) { location.href = url; });
}
</script>
</body>
</html>
