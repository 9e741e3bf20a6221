<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title><c:out value="${title}"/></title></head>
<body>
<h1>Authorize access</h1>
<p class="error">Sign-in failed.</p>
<%@ include file="oauth/signin.jspf" %>
</body></html>
