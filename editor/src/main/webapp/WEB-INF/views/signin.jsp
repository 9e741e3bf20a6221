<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<c:if test="${not empty shiroLoginFailure}"><p class="error">Invalid username or password.</p></c:if>
<form method="post" action="${pageContext.request.contextPath}/e/login">
    <p><label>Username <input type="text" name="username"/></label></p>
    <p><label>Password <input type="password" name="password"/></label></p>
    <p><input type="submit" value="Sign in"/></p>
</form>
</body></html>
