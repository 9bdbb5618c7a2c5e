/*
 * Writes servlet responses and reads request parameters under one rule: unless the request's
 * isencode parameter is "0", response bodies are UTF-8 bytes Base64-encoded and incoming values
 * are Base64-decoded. Error replies are an OpTResult turned into JSON, and writeCookie stores an
 * encrypted session ID.
 */
package cn.com.selmetix.filesync.helper.util;

import cn.com.selmetix.rd.expohelper.util.OpTResult;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WebUtil {
	private static Logger logger = Logger.getLogger(WebUtil.class);

	/**
	 * 返回http结果
	 */
	public static void respone(HttpServletResponse response, String message,
			HttpServletRequest req) throws Exception {
		String isencode = req.getParameter("isencode");
		response.setStatus(200);
		try {
			if (!"0".equals(isencode)) {
				message = Base64.encode(message.getBytes("UTF-8"));
			}
			response.setCharacterEncoding("utf-8");
			response.getWriter().println(message);
		} catch (Exception e) {
			logger.error("Exception is:" + e.getMessage());
			throw e;
		}
	}

	/**
	 * 返回错误信息
	 */
	public static void responeInnerError(HttpServletResponse response,
			String error, HttpServletRequest req) {
		String isencode = req.getParameter("isencode");
		OpTResult<Object> op = new OpTResult<Object>();
		op.setErrorInfo("Server inner Error:" + error);
		String message = JsonUtil.<Object> objectToJsonStr(op).getResult();
		// The status stays 200, so the failure is reported only inside the JSON body.
		response.setStatus(200);
		try {
			if (!"0".equals(isencode)) {
				message = Base64.encode(message.getBytes("UTF-8"));
			}
			response.setCharacterEncoding("utf-8");
			response.getWriter().println(message);
		} catch (Exception e) {
			logger.error("responeInnerError Exception is:" + e.getMessage());
		}
	}

	public static String getParameter(HttpServletRequest req, String name) {
		String pValue = "";
		if (StringHelper.isEmpty(name))
			return pValue;
		// The name is lower-cased before lookup, so a mixed-case name only matches a lower-case
		// request parameter.
		name = name.toLowerCase();
		String isencode = req.getParameter("isencode");
		if ("0".equals(isencode)) {
			// This path returns the raw value, so a missing parameter gives null here but an empty
			// string on the decoding path.
			return req.getParameter(name);
		}
		String value = req.getParameter(name);
		if (StringHelper.isEmpty(value)) {
			return pValue;
		}

		try {
			pValue = new String(Base64.decode(value), "UTF8");
		} catch (Exception ex) {
			logger.error("参数" + name + "base64解码异常", ex);
			pValue = "";
		}
		return pValue;
	}

	public static void writeCookie(HttpServletResponse resp, String sessionID) {
		OpTResult<String> res = CipherUtil.encriptStr(sessionID,
				"sessionID");
		if (res.IsSuccess()) {
			String session = res.getResult();
			Cookie cookie = new Cookie("sessionID", session);
			// The lifetime is 24*60*60 = 86400 seconds; if encriptStr does not succeed, no cookie
			// is written.
			cookie.setMaxAge(24 * 60 * 60);
			resp.addCookie(cookie);
		}
	}
}
