<%@ page contentType="text/html; charset=UTF-8" import="gov.valnotro.gpin.sp.proxy.GPinProxy" %><%
	// G-PIN 인증요청: 자동으로 IdP 로 전송되는 AuthnRequest 페이지
	out.print(GPinProxy.getInstance(application).makeAuthRequest());
%>
