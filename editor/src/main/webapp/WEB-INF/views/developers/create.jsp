<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Developer app</title></head>
<body>
<h1>Developer app</h1>
<p><a href="${pageContext.request.contextPath}/e/developers/apps">Your apps</a></p>
<c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
<c:choose>
<c:when test="${created}">
    <dl>
        <dt>App name</dt><dd><c:out value="${appname}"/></dd>
        <dt>Description</dt><dd><c:out value="${description}"/></dd>
        <dt>Callback URL</dt><dd><c:out value="${callbackUrl}"/></dd>
        <dt>Consumer key</dt><dd id="key"><c:out value="${key}"/></dd>
        <dt>Consumer secret</dt><dd id="secret"><c:out value="${secret}"/></dd>
    </dl>
</c:when>
<c:otherwise>
    <form method="post" action="<c:out value="${formAction}"/>">
        <p><label>App name <input type="text" name="appName" value="<c:out value="${appname}"/>"/></label></p>
        <p><label>Short description <input type="text" name="shortDescription" value="<c:out value="${description}"/>"/></label></p>
        <p><label>Callback URL <input type="text" name="callbackURL" value="<c:out value="${callbackUrl}"/>"/></label></p>
        <p><input type="submit" value="Create app"/></p>
    </form>
</c:otherwise>
</c:choose>
</body></html>
