<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Webadmin: error</title></head>
<body>
<h1>The request could not be completed</h1>
<ul id="errorMsgs">
    <c:forEach var="msg" items="${errorMsgs}"><li><c:out value="${msg}"/></li></c:forEach>
</ul>
<c:if test="${not empty returnUrl}"><p><a href="<c:out value='${returnUrl}'/>">Back</a></p></c:if>
</body>
</html>
