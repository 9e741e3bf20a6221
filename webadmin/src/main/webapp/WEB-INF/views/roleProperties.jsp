<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head><title>Webadmin: role properties</title></head>
<body>
<p><a href="${ctx}/users">Users</a> | <a href="${ctx}/credential">Credentials</a> |
   <a href="${ctx}/roleproperties">Role properties</a> | <a href="${ctx}/mediagroups">Media groups</a></p>
<h1>Role properties</h1>

<table border="1" id="rolePropertiesList">
    <tr><th>Collection</th><th>Role</th><th>Default</th><th>Max viewable</th><th>Max export</th><th></th></tr>
    <c:forEach var="rp" items="${rolePropertiesList}" begin="${offset}" end="${offset + maxPageSize - 1}">
        <tr class="role" data-default-role="${rp.defaultRole}"
            <c:forEach var="f" items="${formFields}">
                <c:if test="${empty f.children && (f.type == 'checkbox' || f.type == 'select' || f.type == 'text' || f.type == 'hidden')}">
                    data-${f.id}="<c:out value='${rp[f.id]}'/>"</c:if>
                <c:forEach var="ch" items="${f.children}"> data-${ch.id}="<c:out value='${rp[ch.id]}'/>"</c:forEach>
            </c:forEach>>
            <td><c:out value="${rp.collectionName}"/> (<c:out value="${rp.collectionId}"/>)</td>
            <td><c:out value="${rp.role}"/></td>
            <td>${rp.defaultRole}</td>
            <td>${rp.maxViewableResolution}</td>
            <td>${rp.maxExportResolution < 0 ? 'none' : rp.maxExportResolution}</td>
            <td><button type="button" onclick="editRole(this)">Edit</button>
                <button type="button" onclick="deleteRole(this)">Delete</button></td>
        </tr>
    </c:forEach>
</table>

<h2 id="roleFormTitle">Add a role</h2>
<form id="roleForm" method="post" action="${ctx}/roleproperties">
    <c:forEach var="f" items="${formFields}">
        <c:choose>
            <c:when test="${f.type == 'formHeader'}"><h3><c:out value="${f.label}"/></h3></c:when>
            <c:when test="${f.type == 'subHeader'}"><h4><c:out value="${f.label}"/></h4></c:when>
            <c:when test="${f.type == 'hidden'}"><input type="hidden" name="${f.id}" id="${f.id}"/></c:when>
            <c:when test="${f.type == 'select'}">
                <label title="<c:out value='${f.title}'/>"><c:out value="${f.label}"/>
                    <select name="${f.id}" id="${f.id}">
                        <c:forEach var="o" items="${f.options}"><option value="<c:out value='${o.key}'/>"><c:out value="${o.value}"/></option></c:forEach>
                    </select></label><br/>
            </c:when>
            <c:when test="${f.type == 'text'}">
                <label><c:out value="${f.label}"/> <input type="text" name="${f.id}" id="${f.id}"/></label><br/>
            </c:when>
            <c:when test="${f.type == 'checkbox'}">
                <label><input type="checkbox" name="${f.id}" id="${f.id}" value="true"/> <c:out value="${f.label}"/></label><br/>
            </c:when>
            <c:otherwise>
                <c:forEach var="ch" items="${f.children}">
                    <label><input type="checkbox" name="${ch.id}" id="${ch.id}" value="true"/> <c:out value="${ch.label}"/></label><br/>
                </c:forEach>
            </c:otherwise>
        </c:choose>
    </c:forEach>
    <label><input type="checkbox" name="defaultRole" id="defaultRole" value="true"/> Default role of the collection</label><br/>
    <input type="submit" value="Save"/> <button type="button" onclick="newRole()">New role</button>
</form>

<script>
var ctx = '${ctx}';
function deleteRole(button) {
    var roleName = button.closest('tr').dataset.rolename;
    if (!confirm('Delete role ' + roleName + ' and its assignments?')) { return; }
    fetch(ctx + '/roleproperties?roleName=' + encodeURIComponent(roleName), {method: 'DELETE', credentials: 'same-origin'})
        .then(function () { location.reload(); });
}
function editRole(button) {
    var data = button.closest('tr').dataset, form = document.getElementById('roleForm');
    Array.prototype.forEach.call(form.elements, function (el) {
        var key = el.id.toLowerCase();
        if (!el.id || !(key in data || el.id in data)) { return; }
        var value = el.id in data ? data[el.id] : data[key];
        if (el.type === 'checkbox') { el.checked = value === 'true'; } else { el.value = value; }
    });
    document.getElementById('roleFormTitle').textContent = 'Edit role ' + data.rolename;
}
function newRole() {
    document.getElementById('roleForm').reset();
    document.getElementById('roleName').value = '';
    document.getElementById('roleFormTitle').textContent = 'Add a role';
}
</script>
</body>
</html>
