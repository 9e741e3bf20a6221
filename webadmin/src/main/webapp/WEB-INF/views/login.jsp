<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Webadmin: sign in</title></head>
<body>
<h1>Webadmin</h1>
<c:if test="${webAdminAccessDenied}">
    <p id="accessDenied">This account is not permitted to use the administration site.</p>
</c:if>
<c:if test="${not empty error}">
    <p id="loginError"><c:out value="${error}"/></p>
</c:if>
<form method="post" action="${pageContext.request.contextPath}/login.htm">
    <c:choose>
        <c:when test="${not empty formFields}">
            <c:forEach var="f" items="${formFields}">
                <c:choose>
                    <c:when test="${empty f.name}"><label for="${f.id}"><c:out value="${f.label}"/></label></c:when>
                    <c:otherwise><input type="${f.type}" name="${f.name}" id="${f.id}"/><br/></c:otherwise>
                </c:choose>
            </c:forEach>
        </c:when>
        <c:otherwise>
            <label for="username">Username</label> <input type="text" name="username" id="username"/><br/>
            <label for="password">Password</label> <input type="password" name="password" id="password"/><br/>
        </c:otherwise>
    </c:choose>
    <input type="submit" value="Sign in"/>
</form>
</body>
</html>
