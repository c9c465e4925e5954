/*
 * Answers POST requests with a plain-text reply made of a leading S (success) or E (error)
 * followed by the payload. The remoteMethod parameter picks the action and arg0, arg1, ... carry
 * its inputs. Only getUserDupValue is handled, by passing arg0 and arg1 to
 * GPinDupCheckUtil.makeDupJoinVerifyCode. Other names, blank arguments and exceptions get an E
 * reply, and non-POST requests get Test.
 */
package gov.valnotro.gpin.sp;

import gov.valnotro.gpin.util.dupcheck.GPinDupCheckUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SPStubExt extends HttpServlet {

	private static Logger logger = Logger.getLogger(SPStubExt.class.getName());

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		ServletOutputStream ostrm = response.getOutputStream();

		String method = request.getMethod();
		logger.debug("SPStubExt START");

		if (method.equals("POST")) {

			try {
				logger.debug("ArgCount:" + request.getParameterMap().size());

				String remoteMethod = request.getParameter("remoteMethod");
				logger.debug("remoteMethod:" + remoteMethod);

				response.setContentType("text/plain; charset=utf-8");

				// Sized as the parameter count minus one, leaving out remoteMethod. With no
				// parameters the size is -1, and the outer catch turns the resulting exception
				// into an E reply.
				String[] args = new String[request.getParameterMap().size() - 1]; // 수신할 갯수가 확정되지 않아 MAX값으로 잡고 있음.
				int argCount = 0;
				// Reading stops at the first missing argN, so argCount counts only consecutive
				// arguments from arg0. For example, arg0 and arg2 give argCount 1.
				for (int i = 0; i < args.length; i++) {
					args[i] = request.getParameter("arg" + i);
					if (args[i] == null) break;
					argCount++;
				}

				for (int i = 0; i < argCount; i++) {
					logger.debug("  arg" + i + ":" + args[i]);
				}

				if ("getUserDupValue".equals(remoteMethod)) {

					String rtnValue = "";

					// If the array has fewer than two slots, this check throws, and the outer
					// catch answers with an E reply.
					if (args[0] == null || args[0].trim().equals("") || args[1] == null || args[1].trim().equals("")) {
						logger.debug("parameter is not correct");
						ResponseErrorReturn(ostrm, "GPIN_STUB_EXT: parameter is not correct");
						return;
					}

					try {
						rtnValue = GPinDupCheckUtil.makeDupJoinVerifyCode(args[0], args[1]);
						if (logger.isDebugEnabled()) logger.debug("rtnUserDupValue = " + rtnValue);
						ResponseSuccReturn(ostrm, rtnValue);
						return;
					}
					catch (Exception ex)
					{
						logger.error("Exception: " + ex);
						ResponseErrorReturn(ostrm, ex);
						return;
					}
				}

				ResponseErrorReturn(ostrm, "GPIN_STUB_EXT: Not found methord - " + remoteMethod);
			}
			catch (Exception ex) {
				logger.error("Exception: " + ex);
				ResponseErrorReturn(ostrm, ex);
			}

		} else {
			logger.debug("method != POST");
			ostrm.println("Test");
		}
	}

	private void ResponseSuccReturn(ServletOutputStream ostrm, String[] s) throws IOException {

		ostrm.write("S".getBytes("utf-8"));

		boolean bFirst = true;
		// Items follow the S with one 0x16 byte between them, so [a, b] is written as S, a, 0x16,
		// b.
		for (int i = 0; i < s.length; i++) {
			if (!bFirst) {
				ostrm.write(0x16);
			}

			bFirst = false;
			ostrm.write(s[i].getBytes("utf-8"));
		}
	}

	private void ResponseSuccReturn(ServletOutputStream ostrm, String s) throws IOException {
		ostrm.write("S".getBytes("utf-8"));
		ostrm.write(s.getBytes("utf-8"));
	}

	private void ResponseErrorReturn(ServletOutputStream ostrm, String s) throws IOException {
		ostrm.write("E".getBytes("utf-8"));
		ostrm.write(s.getBytes("utf-8"));
	}

	private void ResponseErrorReturn(ServletOutputStream ostrm, Exception ex) throws IOException {
		// Uses toString when the exception has no message, so the reply text is never null.
		this.ResponseErrorReturn(ostrm, ex.getMessage() != null ? ex.getMessage() : ex.toString());
	}

}
