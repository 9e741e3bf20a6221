<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" session="false" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head><title>Webadmin: users</title></head>
<body>
<p><a href="${ctx}/users">Users</a> | <a href="${ctx}/credential">Credentials</a> |
   <a href="${ctx}/roleproperties">Role properties</a> | <a href="${ctx}/mediagroups">Media groups</a></p>
<h1>Users</h1>
<c:if test="${not empty errorMsg}"><p id="errorMsg"><c:out value="${errorMsg}"/></p></c:if>

<table border="1" id="userList">
    <tr><th></th><th>ID</th><th>Username</th><th>First name</th><th>Last name</th><th>Email</th>
        <th>Credential</th><th>Enabled</th><th>Super admin</th><th></th></tr>
    <c:if test="${not empty userList}">
    <c:forEach var="u" items="${userList}" begin="${offset}" end="${offset + maxPageSize - 1}">
        <tr class="user"
            <c:forEach var="f" items="${formFields}"><c:if test="${not empty f.name}"> data-${f.name}="<c:out value='${u[f.name]}'/>"</c:if></c:forEach>>
            <td><input type="checkbox" class="selectUser" value="${u.id}"/></td>
            <td>${u.id}</td>
            <td><c:out value="${u.username}"/></td>
            <td><c:out value="${u.firstName}"/></td>
            <td><c:out value="${u.lastName}"/></td>
            <td><c:out value="${u.email}"/></td>
            <td><c:out value="${u.credentialDisplayName}"/></td>
            <td>${u.enabled}</td>
            <td>${u.superAdmin}</td>
            <td><button type="button" onclick="editUser(this)">Edit</button>
                <button type="button" onclick="deleteUser('${u.id}', this)">Delete</button></td>
        </tr>
    </c:forEach>
    </c:if>
</table>

<h2 id="userFormTitle">Add a user</h2>
<form id="userForm" method="post" action="${ctx}/user">
    <c:forEach var="f" items="${formFields}">
        <c:choose>
            <c:when test="${empty f.name}"><label for="${f.id}"><c:out value="${f.label}"/></label></c:when>
            <c:when test="${f.type == 'hidden'}"><input type="hidden" name="${f.name}" id="${f.id}"/></c:when>
            <c:when test="${f.type == 'select'}">
                <select name="${f.name}" id="${f.id}">
                    <c:forEach var="o" items="${f.options}"><option value="${o.key}"><c:out value="${o.value}"/></option></c:forEach>
                </select><br/>
            </c:when>
            <c:when test="${f.type == 'checkbox'}">
                <label><input type="checkbox" name="${f.name}" id="${f.id}" value="true"/> <c:out value="${f.label}"/></label><br/>
            </c:when>
            <c:otherwise>
                <label for="${f.id}"><c:out value="${f.label}"/></label>
                <input type="${f.type}" name="${f.name}" id="${f.id}"/> <small><c:out value="${f.message}"/></small><br/>
            </c:otherwise>
        </c:choose>
    </c:forEach>
    <input type="submit" value="Save"/> <button type="button" onclick="newUser()">New user</button>
</form>

<h2>Selected users</h2>
<form id="batchForm" method="post" action="${ctx}/users">
    <c:forEach var="f" items="${formFields}">
        <c:if test="${(f.flag == 'true' && f.type != 'hidden') || f.name == 'superAdmin'}">
            <label for="batch_${f.id}"><c:out value="${empty f.label ? f.name : f.label}"/></label>
            <c:choose>
                <c:when test="${not empty f.options}">
                    <select name="${f.name}" id="batch_${f.id}"><option value="">(unchanged)</option>
                        <c:forEach var="o" items="${f.options}"><option value="${o.key}"><c:out value="${o.value}"/></option></c:forEach>
                    </select><br/>
                </c:when>
                <c:otherwise><input type="checkbox" name="${f.name}" id="batch_${f.id}" value="true"/><br/></c:otherwise>
            </c:choose>
        </c:if>
    </c:forEach>
    <input type="submit" value="Apply to selected"/>
    <button type="button" onclick="deleteSelected()">Delete selected</button>
</form>

<script>
var ctx = '${ctx}';
function selectedIds() {
    return Array.prototype.map.call(document.querySelectorAll('.selectUser:checked'), function (c) { return c.value; });
}
function sendDelete(url, params) {
    var body = new URLSearchParams();
    params.forEach(function (p) { body.append(p[0], p[1]); });
    fetch(url, {method: 'DELETE', body: body, credentials: 'same-origin'}).then(function (r) {
        return r.json().then(function (json) {
            if (json && json.error) { alert(json.error); } else { location.href = ctx + '/users'; }
        });
    });
}
function deleteUser(id, button) {
    var username = button.closest('tr').dataset.username;
    if (confirm('Delete user ' + username + '?')) { sendDelete(ctx + '/user', [['id', id], ['username', username]]); }
}
function deleteSelected() {
    var ids = selectedIds();
    if (ids.length && confirm('Delete ' + ids.length + ' user(s)?')) {
        sendDelete(ctx + '/users', ids.map(function (id) { return ['ids', id]; }));
    }
}
function editUser(button) {
    var data = button.closest('tr').dataset, form = document.getElementById('userForm');
    Array.prototype.forEach.call(form.elements, function (el) {
        var key = el.name.toLowerCase();
        if (!el.name || !(key in data)) { return; }
        if (el.type === 'checkbox') { el.checked = data[key] === 'true'; } else { el.value = data[key]; }
    });
    document.getElementById('userFormTitle').textContent = 'Edit user ' + data.username;
}
function newUser() {
    document.getElementById('userForm').reset();
    Array.prototype.forEach.call(document.querySelectorAll('#userForm input[type=hidden]'), function (el) { el.value = ''; });
    document.getElementById('userFormTitle').textContent = 'Add a user';
}
document.getElementById('batchForm').addEventListener('submit', function (e) {
    var ids = selectedIds();
    if (!ids.length) { e.preventDefault(); alert('Select users first.'); return; }
    var form = this;
    Array.prototype.forEach.call(form.querySelectorAll('input[name=ids]'), function (el) { form.removeChild(el); });
    ids.forEach(function (id) {
        var input = document.createElement('input');
        input.type = 'hidden'; input.name = 'ids'; input.value = id; form.appendChild(input);
    });
});
</script>
</body>
</html>
