<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>Authorized</title></head>
<body><p>You have authorized the application. You may close this window.</p></body></html>
