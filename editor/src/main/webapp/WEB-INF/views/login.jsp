<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<c:if test="${not empty CONS_DESC}"><p>To authorize <strong><c:out value="${CONS_DESC}"/></strong>, sign in.</p></c:if>
<%@ include file="oauth/signin.jspf" %>
</body></html>
