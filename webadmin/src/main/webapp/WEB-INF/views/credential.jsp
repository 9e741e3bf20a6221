<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head><title>Webadmin: credentials</title></head>
<body>
<p><a href="${ctx}/users">Users</a> | <a href="${ctx}/credential">Credentials</a> |
   <a href="${ctx}/roleproperties">Role properties</a> | <a href="${ctx}/mediagroups">Media groups</a></p>
<h1>Credentials</h1>
<ul id="credentialList">
    <c:forEach var="cr" items="${credentialList}">
        <li><a href="${ctx}/credential/${cr.id}"><c:out value="${cr.name}"/></a></li>
    </c:forEach>
</ul>
<form id="newCredentialForm" method="post" action="${ctx}/credential/new">
    <input type="text" name="name"/> <input type="submit" value="Add credential"/>
</form>

<c:if test="${not empty credential}">
<h2>Credential <c:out value="${credential.name}"/>
    <button type="button" onclick="deleteCredential()">Delete</button></h2>

<form id="credentialForm" method="post" action="${ctx}/credential/edit/${credential.id}">
    <c:forEach var="f" items="${formFields}">
        <c:choose>
            <c:when test="${f.type == 'formHeader'}"><h3><c:out value="${f.label}"/></h3></c:when>
            <c:when test="${not empty f.children}">
                <p><c:out value="${f.label}"/></p>
                <c:forEach var="ch" items="${f.children}">
                    <c:choose>
                        <c:when test="${ch.type == 'checkbox'}">
                            <label><input type="checkbox" name="${ch.id}" value="true"
                                <c:if test="${credentialProperties[ch.id]}">checked</c:if>/> <c:out value="${ch.label}"/></label><br/>
                        </c:when>
                        <c:when test="${ch.type == 'button'}">
                            <button type="button" id="${ch.id}" onclick="loadDefaults()"><c:out value="${ch.label}"/></button><br/>
                        </c:when>
                        <c:otherwise>
                            <label><c:out value="${ch.label}"/>
                                <input type="${ch.type}" name="${ch.id}" value="<c:out value='${credential[ch.id]}'/>"/></label>
                        </c:otherwise>
                    </c:choose>
                </c:forEach>
            </c:when>
            <c:when test="${f.type == 'hidden'}"><input type="hidden" name="${f.id}" value="<c:out value='${credential[f.id]}'/>"/></c:when>
            <c:when test="${f.type == 'checkbox'}">
                <input type="hidden" name="_${f.id}" value="on"/>
                <label title="<c:out value='${f.title}'/>"><input type="checkbox" name="${f.id}" value="true"
                    <c:if test="${credential[f.id]}">checked</c:if>/> <c:out value="${f.label}"/></label><br/>
            </c:when>
        </c:choose>
    </c:forEach>
    <input type="submit" value="Save"/>
</form>

<h3>Collection roles</h3>
<table border="1" id="credRoleList">
    <tr><th>Collection</th><th>Role</th><th></th></tr>
    <c:forEach var="r" items="${credRoleList}">
        <tr data-role-name="<c:out value='${r.roleName}'/>" data-collection-id="<c:out value='${r.collectionId}'/>"
            data-role="<c:out value='${r.role}'/>">
            <td><c:out value="${r.collectionName}"/> (<c:out value="${r.collectionId}"/>)</td>
            <td><c:out value="${r.role}"/></td>
            <td><button type="button" onclick="editRole(this)">Change</button>
                <c:url var="deleteRole" value="/credential/role/delete/${credential.id}"><c:param name="rolename" value="${r.roleName}"/></c:url>
                <a href="${deleteRole}">Remove</a></td>
        </tr>
    </c:forEach>
</table>

<form id="roleForm" method="post" action="${ctx}/credential/role/change/${credential.id}">
    <c:forEach var="f" items="${secondaryFormFields}">
        <c:choose>
            <c:when test="${empty f.name}"><label for="${f.id}"><c:out value="${f.label}"/></label></c:when>
            <c:when test="${f.type == 'hidden'}">
                <input type="hidden" name="${f.id}" id="${f.id}" value="${f.id == 'credentialsId' ? credential.id : ''}"/>
            </c:when>
            <c:when test="${f.type == 'select'}">
                <select name="${f.id}" id="${f.id}">
                    <c:forEach var="o" items="${f.options}"><option value="<c:out value='${o.key}'/>"><c:out value="${o.value}"/></option></c:forEach>
                </select><br/>
            </c:when>
        </c:choose>
    </c:forEach>
    <input type="submit" value="Save role"/>
</form>
</c:if>

<script>
var ctx = '${ctx}';
function deleteCredential() {
    if (!confirm('Delete this credential with its roles and permissions?')) { return; }
    fetch(ctx + '/credential/${credential.id}', {method: 'DELETE', credentials: 'same-origin'})
        .then(function (r) { return r.json(); }).then(function (url) { location.href = url; });
}
function loadDefaults() {
    document.querySelector('input[name=supportedUploadFormats]').value =
        'pdf;jpg;png;gif;tiff;tif;bmp;jpeg;mp3;m4v;f4v;mov;mp4;flv;jp2';
}
function editRole(button) {
    var d = button.closest('tr').dataset;
    document.getElementById('roleName').value = d.roleName;
    document.getElementById('collectionId').value = d.collectionId;
    loadRoles(d.role);
}
// Adds the roles the chosen collection already has to the profile roles on offer.
function loadRoles(selected) {
    var select = document.getElementById('role');
    fetch(ctx + '/credential/get/roles?collectionId=' + encodeURIComponent(document.getElementById('collectionId').value),
          {credentials: 'same-origin'}).then(function (r) { return r.json(); }).then(function (json) {
        json.roles.forEach(function (role) {
            if (!Array.prototype.some.call(select.options, function (o) { return o.value === role; })) {
                select.add(new Option(role, role));
            }
        });
        if (selected) { select.value = selected; }
    });
}
var collectionSelect = document.getElementById('collectionId');
if (collectionSelect) { collectionSelect.addEventListener('change', function () { loadRoles(); }); }
</script>
</body>
</html>
