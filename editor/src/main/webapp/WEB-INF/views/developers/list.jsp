<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Your apps</title></head>
<body>
<h1>Your apps</h1>
<p><a href="${pageContext.request.contextPath}/e/developers/create">Create an app</a></p>
<table>
    <tr><th>Name</th><th>Description</th><th>Consumer key</th></tr>
    <c:forEach var="app" items="${appList}">
        <tr><td><a href="${pageContext.request.contextPath}/e/developers/app/${app.consumerId}"><c:out value="${app.consumerName}"/></a></td>
            <td><c:out value="${app.description}"/></td><td><c:out value="${app.consumerKey}"/></td></tr>
    </c:forEach>
</table>
</body></html>
