/*
 * Builds HTTP clients for the configured web server and runs form posts whose JSON replies are
 * unwrapped into results. getHttpClient picks the logged-in server, or else the first listed one.
 * It chooses https or http with the matching port, and adds a proxy when one is enabled.
 * HttpRequest turns name=value strings into post parameters, sends them with the shared static
 * headers and cookie store, decodes the reply, and checks the server's own OpResult. Repeated
 * connect timeouts or session expiries request a delayed restart, and each failure message gets a
 * localized prefix.
 */
package cn.com.selmetix.filesync.client.http;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.config.ProxyInfo;
import cn.com.selmetix.filesync.client.config.WebServer;
import cn.com.selmetix.filesync.client.model.WebServerModel;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.util.SystemControl;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.JsonUtil;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.log4j.Logger;

public class HttpFactory {
	static Logger _logger = Logger.getLogger(HttpFactory.class);

	/**
	 * Passed to every post from HttpRequest; this class only reads them, so they stay null until
	 * other code sets them.
	 */
	static public CookieStore cookie = null;
	static public List<PostParameter> headers = null;
	/**
	 * Counts replies whose error ends with the session-expired text; once it passes 20,
	 * HttpRequest requests a restart.
	 */
	static int sessionTimeOutCount = 0;

	/**
	 * Time of the last successful post, starting at class load; a connect timeout more than five
	 * minutes (300000 ms) after it requests a restart.
	 */
	static long connectSuccessTime = System.currentTimeMillis();

	static public OpTResult<AbsHttpClient> getHttpClient() {
		return getHttpClient(0, 0);
	}

	/**
	 * Zero timeouts are passed straight to HttpClient4, as the no-argument overload does. Returns
	 * a failed result with no client when no server is known or the proxy password cannot be read.
	 */
	static public OpTResult<AbsHttpClient> getHttpClient(int cnnTimeOut,
			int soTimeOut) {
		OpTResult<AbsHttpClient> result = new OpTResult<AbsHttpClient>();
		WebServerModel webServer = LoginCRMInfo.getInstance().getWebServer();
		if (webServer == null) {
			List<WebServerModel> arrayList = WebServer.getInstance().getItems();
			if (arrayList.size() <= 0) {
				String errorString = "gethttp client error:webserver is not exists";
				_logger.error(errorString);
				result.setErrorInfo(errorString);
				return result;
			} else {
				webServer = WebServer.getInstance().getItems().get(0);
			}
		}
		// Protocol and port follow the same flag, so a server with HttpsPort 8443 and HttpPort
		// 8080 yields https on 8443 when the flag is set.
		String protocol = AppConfig.getInstance().getUseHttps() ? "https"
				: "http";
		int port = AppConfig.getInstance().getUseHttps() ? webServer
				.getHttpsPort() : webServer.getHttpPort();
		AbsHttpClient client = new HttpClient4(cnnTimeOut, soTimeOut,
				webServer.getServerHost(), port, "", "", protocol);
		if (ProxyInfo.getInstance().getUseProxy()) {
			ProxyInfo proxyInfo = ProxyInfo.getInstance();
			OpTResult<String> passResult = proxyInfo.getPass();
			if (!passResult.IsSuccess()) {
				String errorString = new StringBuilder()
						.append("falied to get proxy password:")
						.append(passResult.getErrorInfo()).toString();
				_logger.error(errorString);
				result.setErrorInfo(errorString);
				return result;

			}
			client.setProxy(proxyInfo.getProxyHost(),
					proxyInfo.getProxyPort(),
					proxyInfo.getProxyUserName(), passResult.getResult(),
					proxyInfo.getProxyProtocol());
		}
		result.setResult(client);
		return result;
	}

	/**
	 * The TypeReference must yield an OpTResult whose payload is an OpResult, because the payload
	 * is cast to OpResult after parsing; errResourceStr is a Messages key for the failure prefix.
	 */
	static public <T> OpTResult<T> HttpRequest(String url,
			TypeReference ypeReference, String errResourceStr,
			String... nameValues) {
		OpTResult<T> result = new OpTResult<T>();
		try {
			List<PostParameter> listPara;
			OpTResult<AbsHttpClient> httpClientOpResult = getHttpClient(0, 0);
			if (!httpClientOpResult.IsSuccess()) {
				result.setErrorInfo(
						httpClientOpResult.getErrorInfo(),
						httpClientOpResult.getException());
				return result;
			}
			listPara = GetPostParameter(nameValues);
			OpTResult<String> resultStr = httpClientOpResult.getResult()
					.httpPost(url, headers, cookie, null, listPara, true);

			if (!resultStr.isSuccess()) {
				// Only failure text starting with the ConnectTimeout: prefix counts; with
				// connectSuccessTime at 0 and now at 400000 ms, the gap exceeds 300000 and a
				// restart is requested with 20000.
				if (resultStr.getErrorInfo().startsWith("ConnectTimeout:")) {
					if (System.currentTimeMillis() - connectSuccessTime > 5 * 60 * 1000) {
						SystemControl.restart("长时间ConnectTimeout", 20000);
					}
				}
				result.setErrorInfo(resultStr.getErrorInfo(),
						resultStr.getException());
				return result;
			}
			// Reset once the transport succeeds, even if the reply later proves invalid.
			connectSuccessTime = System.currentTimeMillis();
			OpTResult<T> webResult = JsonUtil.jsonToObject(
					resultStr.getResult(), ypeReference);

			if (webResult == null) {
				result.setErrorInfo("json deserialize error");
				return result;
			}
			if (!webResult.IsSuccess()) {
				result.setErrorInfo(webResult.getErrorInfo(),
						webResult.getException());
				return result;
			}
			// A successful envelope with no payload is reported with the url, every parameter as
			// name=value (for example a=1,b=2,) and the raw reply.
			if (webResult.getResult() == null) {
				StringBuilder paraStrB = new StringBuilder();
				for (PostParameter postParameter : listPara) {
					paraStrB.append(String.format("%s=%s,", postParameter.name,
							postParameter.value));
				}
				result.setErrorInfo(String.format(
						"访问%s时服务端未返回正确信息,请求参数%s,返回结果%s:", url,
						paraStrB.toString(), resultStr.getResult()));
				return result;
			}
			OpResult resultServer = (OpResult) webResult.getResult();
			if (resultServer.isSuccess()) {
				return webResult;
			} else {
				if (resultServer.getErrorInfo().endsWith("session已过期")) {
					sessionTimeOutCount = sessionTimeOutCount + 1;
					if (sessionTimeOutCount > 20) {
						SystemControl.restart("Session已过期", 20000);
					}
				}
				result.setErrorInfo(resultServer.getErrorInfo(),
						resultServer.getException());
				return result;
			}
		} catch (Exception e) {
			result.setErrorInfo(Common.getExceptionMsg(e), e);
			return result;
		} catch (Error er) {
			result.setErrorInfo(Common.getErrorMsg(er));
			return result;
		} finally {
			if (!result.IsSuccess()) {
				result.setErrorInfo(
						new StringBuilder()
								.append(Messages.getString(errResourceStr))
								.append(":").append(result.getErrorInfo())
								.toString(), result.getException());
			}
		}
	}

	/**
	 * Splits each argument at its first '=' and lower-cases only the name, so "Id=a=b" becomes id
	 * with value a=b; an argument without '=' is dropped.
	 */
	private static List<PostParameter> GetPostParameter(String... args) {
		List<PostParameter> list = new ArrayList<PostParameter>();
		for (String string : args) {
			int index = string.indexOf('=');
			if (index >= 0) {
				PostParameter parameter = new PostParameter(string.substring(0,
						index).toLowerCase(), string.substring(index + 1,
						string.length()), true);
				list.add(parameter);
			}
		}
		return list;
	}
}
