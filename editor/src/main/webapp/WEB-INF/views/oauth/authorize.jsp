<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Authorize <c:out value="${appName}"/></title></head>
<body>
<h1>Authorize access</h1>
<c:choose>
    <c:when test="${not empty title}"><p class="error">This account may not edit any collection.</p></c:when>
    <c:otherwise><p>The application <strong><c:out value="${appName}"/></strong> asks to read and edit your collections.
        Sign in to allow it.</p></c:otherwise>
</c:choose>
<%@ include file="signin.jspf" %>
</body></html>
