<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="base" value="${pageContext.request.contextPath}/e/template/"/>
<!DOCTYPE html>
<html><head><title>Templates</title>
<style>.current{font-weight:bold} #status{margin-left:1em} textarea{font-family:monospace}</style></head>
<body data-base="<c:out value="${base}"/>" data-template="<c:out value="${templateName}"/>">
<h1>Templates</h1>
<c:choose>
<c:when test="${isCollectionTemplate == 'true'}">
    <h2>Collection templates</h2>
    <table id="collections">
        <tr><th>Collection</th><th>Name</th><th>Template</th></tr>
        <c:forEach var="col" items="${collections}">
            <tr class="${col.collectionIdString == templateName ? 'current' : ''}">
                <td><a href="${base}collectiontemplate/${col.collectionIdString}"><c:out value="${col.collectionIdString}"/></a></td>
                <td><c:out value="${col.name}"/></td>
                <td><c:if test="${not empty col.templateName}"><a href="${base}${fn:replace(col.templateName, ' ', '%20')}"><c:out value="${col.templateName}"/></a></c:if></td>
            </tr>
        </c:forEach>
    </table>
    <p><a href="${base}all">All templates</a></p>
</c:when>
<c:otherwise>
    <ul id="templates">
        <c:forEach var="t" items="${templates}">
            <li class="${t == templateName ? 'current' : ''}"><a href="${base}${fn:replace(t, ' ', '%20')}"><c:out value="${t}"/></a></li>
        </c:forEach>
    </ul>
    <c:if test="${not empty templateName}">
        <h2>Template <c:out value="${templateName}"/></h2>
        <p>Entities and their fields as JSON (name, display_name, type Record or Independent, fields: name,
            display_name, authority). Entity and field names must be unique.</p>
        <textarea id="json" rows="30" cols="100"></textarea><br>
        <button type="button" onclick="saveTemplate()">Save</button>
        <button type="button" onclick="loadTemplate()">Reload</button>
        <c:url var="deleteUrl" value="/e/template/delete"><c:param name="templateName" value="${templateName}"/></c:url>
        <a href="${deleteUrl}" onclick="return confirm('Delete this template?')">Delete</a>
        <span id="status"></span>
    </c:if>
    <h2>New template</h2>
    <form id="newTemplate" method="post" action="${base}new/creation" onsubmit="return checkName(this)">
        <label>Name <input name="templateName" required></label>
        <label>Description <input name="templateDescription"></label>
        <label>Copy of <select name="sourceTemplateName">
            <option value="">(default template)</option>
            <c:forEach var="t" items="${templates}"><option><c:out value="${t}"/></option></c:forEach>
        </select></label>
        <button type="submit">Create</button> <span id="nameStatus"></span>
    </form>
</c:otherwise>
</c:choose>
<script>
var base = document.body.dataset.base, current = document.body.dataset.template;
function call(method, url, body, done) {
    var x = new XMLHttpRequest();
    x.open(method, url);
    x.setRequestHeader('Accept', 'application/json'); // JSON text comes back in UTF-8
    if (body != null) x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    x.onload = function () { done(x.status, x.responseText); };
    x.send(body);
}
function show(id, text) { document.getElementById(id).textContent = text; }
function pretty(text) { try { return JSON.stringify(JSON.parse(text), null, 2); } catch (e) { return text; } }
function loadTemplate() {
    call('GET', base + 'json/' + encodeURIComponent(current), null, function (status, text) {
        document.getElementById('json').value = pretty(text);
        show('status', status == 200 ? '' : 'Could not load (' + status + ')');
    });
}
function saveTemplate() {
    var value = document.getElementById('json').value;
    try { JSON.parse(value); } catch (e) { show('status', 'Not JSON: ' + e.message); return; }
    call('POST', base + 'json/' + encodeURIComponent(current), 'value=' + encodeURIComponent(value), function (status, text) {
        if (status == 200) { document.getElementById('json').value = pretty(text); show('status', 'Saved'); }
        else if (status == 304) show('status', 'Not saved: an entity or field name is used twice');
        else if (status == 403) show('status', 'Not saved: you may not edit templates');
        else show('status', 'Not saved (' + status + ')');
    });
}
function checkName(form) {
    var name = form.templateName.value.trim();
    if (!name) { show('nameStatus', 'Give a name'); return false; }
    call('GET', base + 'json/existing/' + encodeURIComponent(name), null, function (status, text) {
        if (status == 200) { form.onsubmit = null; form.submit(); return; }
        var error = text; try { error = JSON.parse(text).error; } catch (e) {}
        show('nameStatus', error || ('Name refused (' + status + ')'));
    });
    return false;
}
if (current && document.getElementById('json')) loadTemplate();
</script>
</body></html>
