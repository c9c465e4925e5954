<%@ page contentType="text/html; charset=UTF-8" import="gov.valnotro.gpin.sp.proxy.GPinProxy" %><%
	// IdP 응답 수신 (AssertionConsumerService): SAMLResponse(POST) 또는 SAMLart(Artifact)
	GPinProxy proxy = GPinProxy.getInstance(application);
	String[] names = { "dupInfo", "virtualNo", "realName", "sex", "age", "birthDate", "nationalInfo", "authInfo",
			"GPIN_AQ_SERVICE_SITE_USER_CONFIRM", "coInfo1", "coInfo2", "ciupdate", "status" };
	boolean ok = true;
	if (request.getParameter("SAMLart") != null) {
		String[] values = proxy.getUserAttributes(request.getParameter("SAMLart"), names);
		for (int i = 0; i < names.length; i++) {
			if (!"".equals(values[i])) session.setAttribute(names[i], values[i]);
		}
	} else {
		ok = proxy.parseSAMLResponse(request, session);
	}
%>
<html>
<head><title>G-PIN 인증 결과</title></head>
<body>
<h3>G-PIN 인증 결과 (<%= proxy.getSPVersion() %>)</h3>
<% if (!ok) { %><p>응답을 분석하는데 실패했습니다.</p><% } %>
<table border="1">
<% for (int i = 0; i < names.length; i++) { %>
	<tr><th><%= names[i] %></th><td id="<%= names[i] %>"><%= session.getAttribute(names[i]) == null ? "" : session.getAttribute(names[i]) %></td></tr>
<% } %>
</table>
<p><a href="index.jsp">다시 인증</a></p>
</body>
</html>
