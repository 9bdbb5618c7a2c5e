/*
 * Implements the HTTP operations with Apache HttpClient. Host, proxy and credentials go into one
 * shared HttpClientBuilder; each request method builds a new client from it with the caller's
 * cookie store, composes the URL with toUri, creates the request with getHttpMethod, sends it
 * through execute with per-request timeouts, and closes the response and client in its finally
 * block. Only status 200 counts as success; other statuses and every caught exception or error are
 * written into the returned result instead of being thrown. setHost and setProxy change the
 * builder, so they affect only clients built after they are called.
 */
package cn.com.selmetix.filesync.client.http;

import cn.com.selmetix.filesync.helper.util.Base64;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class HttpClient4 extends AbsHttpClient {

	/**
	 * When set, requests go to this host, so the uri given to a request method can be relative to
	 * it; null means the uri must be complete.
	 */
	private HttpHost target = null;
	/**
	 * One credentials provider holds both host and proxy credentials.
	 */
	private final CredentialsProvider credsProvider = new BasicCredentialsProvider();
	/**
	 * Shared by every request method; each call also sets its own cookie store on it, which stays
	 * on the builder until the next call replaces it.
	 */
	private HttpClientBuilder clientBuilder = HttpClients.custom();
	/**
	 * This charset name encodes query strings and form bodies and decodes Base64 response text.
	 */
	private final static String UTF8 = "UTF8";
	private Charset CHARSET = Charset.forName(UTF8);

    static Logger logger = Logger.getLogger(HttpClient4.class);

	/**
	 * The private constructor runs first to set timeouts and the SSL socket factory, then setHost
	 * fixes the target and its credentials.
	 */
	public HttpClient4(int cnnTimeOut, int soTimeOut, String host, int port, String username, String pass, String protocol){
		this(cnnTimeOut, soTimeOut);
		setHost(host, port, username, pass, protocol);
	}

	/**
	 * Installs the library's default SSL socket factory on the builder before any client is built
	 * from it.
	 */
	private HttpClient4(int cnnTimeOut, int soTimeOut){
		super(cnnTimeOut, soTimeOut);
		SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();
		clientBuilder.setSSLSocketFactory(sslsf);
	}

	@Override
	public void setHost(String host, int port, String user, String pass, String protocol) {
		if(host != null && host.length() > 0){
			target = new HttpHost(host, port, protocol);
			if(user != null && user.length() > 0){
				credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(user, pass));
				clientBuilder.setDefaultCredentialsProvider(credsProvider) ;
			}
		}
	}
	
	@Override
	public void setProxy(String proxyHost, int proxyPort, String user, String pass, String protocol) {
		if(proxyHost != null && proxyHost.length() > 0){
			clientBuilder.setProxy(new HttpHost(proxyHost, proxyPort, protocol));
			if(user != null && user.length() > 0){
				credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), new UsernamePasswordCredentials(user, pass));
				clientBuilder.setDefaultCredentialsProvider(credsProvider) ;
			}
		}
	}

	@Override
	public OpTResult<String> httpPost(String uri, List<PostParameter> headers, CookieStore cookieStore, List<PostParameter> queryStr, List<PostParameter> params, boolean base64) {
		OpTResult<String> result = new OpTResult<String>();

		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;
		try {
			httpclient = clientBuilder.setDefaultCookieStore(cookieStore).build();

			HttpRequestBase httpUri = getHttpMethod(POST, toUri(uri, queryStr), headers, params);

			response = execute(httpclient, httpUri);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String reusltStr = EntityUtils.toString(response.getEntity());
				if (!StringHelper.isEmpty(reusltStr) && base64) {
					byte[] bytes = Base64.decode(reusltStr);
					if(bytes == null ){
						throw new Exception("decode return result exception:" + reusltStr);
					}
					reusltStr  = new String(bytes, UTF8);
				}
				EntityUtils.consume(response.getEntity());
				result.setResult(reusltStr);
			} else {
				result.setErrorInfo("request error-" + response.getStatusLine().getStatusCode() + ",request status line:" + response.getStatusLine().toString());
			}

		} catch (SocketTimeoutException e){
			result.setErrorInfo("ConnectTimeout:" + Common.getExceptionMsg(e),e);
		} catch (ConnectTimeoutException e) {
			result.setErrorInfo("ConnectTimeout:" + Common.getExceptionMsg(e),e);
		} catch (Exception e) {
			result.setErrorInfo(Common.getExceptionMsg(e),e);
		} catch (Error e) {
			result.setErrorInfo(Common.getErrorMsg(e));
		} finally {
			closeResponse(response);
			closeResponse(httpclient);
		}

		return result;
	}

	@Override
	public OpTResult<String> httpGet(String uri, List<PostParameter> headers, CookieStore cookieStore, List<PostParameter> queryStr, boolean base64) {
		OpTResult<String> result = new OpTResult<String>();

		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;
		try {
			httpclient = clientBuilder.setDefaultCookieStore(cookieStore).build();

			HttpRequestBase httpUri = getHttpMethod(GET, toUri(uri, queryStr), headers, null);

			response = execute(httpclient, httpUri);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String reusltStr = EntityUtils.toString(response.getEntity());
				if (!StringHelper.isEmpty(reusltStr) && base64) {
					byte[] bytes = Base64.decode(reusltStr);
					if(bytes == null ){
						throw new Exception("decode return result exception");
					}
					reusltStr  = new String(bytes, UTF8);
				}
				EntityUtils.consume(response.getEntity());
				result.setResult(reusltStr);
			} else {
				result.setErrorInfo("request error-" + response.getStatusLine().getStatusCode() + ",request status line:" + response.getStatusLine().toString());
			}

		}  catch (Exception e) {
			result.setErrorInfo(Common.getExceptionMsg(e),e);
		} catch (Error e) {
			result.setErrorInfo(Common.getErrorMsg(e));
		} finally {
			closeResponse(response);
			closeResponse(httpclient);
		}

		return result;
	}

	@Override
	public OpResult httpDownload(String uri, List<PostParameter> headers, CookieStore cookieStore, List<PostParameter> queryStr, String outDir, String fileName) {
		OpResult result = new OpResult();

		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;
		try {
			httpclient = clientBuilder.setDefaultCookieStore(cookieStore).build();

			HttpRequestBase httpUri = getHttpMethod(GET, toUri(uri, queryStr), headers, null);

			response = execute(httpclient, httpUri);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				HttpEntity entity = response.getEntity();

				InputStream inputStream = entity.getContent();

				saveFile(new File(outDir, fileName).getAbsolutePath(), inputStream);

				EntityUtils.consume(entity);

			} else {
				result.setErrorInfo("request error-" + response.getStatusLine().getStatusCode() + ",request status line:" + response.getStatusLine().toString());
			}
		}  catch (Exception e) {
			result.setErrorInfo(Common.getExceptionMsg(e),e);
		} catch (Error e) {
			result.setErrorInfo(Common.getErrorMsg(e));
		} finally {
			closeResponse(response);
			closeResponse(httpclient);
		}
		return result;
	}


	@Override
	public OpResult httpDownload(String uri, List<PostParameter> headers, CookieStore cookieStore, List<PostParameter> queryStr, List<PostParameter> params, IDownLoadDataFile downloadDeal ) {

		OpResult result = new OpResult();

		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;
		try {
			httpclient = clientBuilder.setDefaultCookieStore(cookieStore).build();

			HttpRequestBase httpUri = getHttpMethod(POST, toUri(uri, queryStr), headers, params);

			response = execute(httpclient, httpUri);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				result = downloadDeal.checkHeaders(response.getAllHeaders());
				if(!result.isSuccess()){
					return result;
				}

				HttpEntity entity = response.getEntity();

				InputStream inputStream = entity.getContent();

				// The same buffer is reused for every read, so saveBytes must take the bytes it
				// needs before returning; only the first byteread bytes of each chunk are valid.
				byte[] buffer = new byte[1204];
				int byteread = 0;

				while ((byteread = inputStream.read(buffer)) != -1) {
					downloadDeal.saveBytes(buffer, 0, byteread);
				}

				EntityUtils.consume(entity);

			} else {
				result.setErrorInfo("request error-" + response.getStatusLine().getStatusCode() + ",request status line:" + response.getStatusLine().toString());
			}


		}  catch (Exception e) {
			result.setErrorInfo(Common.getExceptionMsg(e),e);
		} catch (Error e) {
			result.setErrorInfo(Common.getErrorMsg(e));
		} finally {
			closeResponse(response);
			closeResponse(httpclient);
		}
		return result;
	}

	/**
	 * Close failures are swallowed so cleanup can never replace the result already recorded.
	 */
	private void closeResponse(CloseableHttpResponse response) {
		if(response == null){
			return;
		}

		try {
			response.close();
		} catch (Exception e) {}

	}

	private void closeResponse(CloseableHttpClient httpclient) {
		if(httpclient == null){
			return;
		}

		try {
			httpclient.close();
		} catch (Exception e) {}
	}

	/**
	 * Builds a fresh RequestConfig for each request from the current timeout fields, so a
	 * setTimeOut call affects every later request.
	 */
	private CloseableHttpResponse execute(CloseableHttpClient httpclient, HttpRequestBase httpUri) throws ClientProtocolException, IOException {
		RequestConfig requestConfig = RequestConfig.custom()
				.setSocketTimeout(this.soTimeOut)
				.setConnectTimeout(this.cnnTimeOut)
				.build();
		httpUri.setConfig(requestConfig);
		if(target != null){
			return httpclient.execute(target, httpUri);
		}else{
			return httpclient.execute(httpUri);
		}
	}

	@Override
	public void close() {

	}

	/**
	 * A non-empty parms list forces an HttpPost whatever method was asked for, which the HttpPost
	 * casts below rely on. Method names are compared ignoring case, and an unknown one throws.
	 * Headers are added in list order.
	 */
	private HttpRequestBase getHttpMethod(String method, String url, List<PostParameter> headers, List<PostParameter> parms) throws Exception {
		HttpRequestBase request = null;
		if (method.equalsIgnoreCase(this.POST) || (parms != null && parms.size() > 0)) {
			request = new HttpPost(url);
		} else if (method.equalsIgnoreCase(this.GET)) {
			request = new HttpGet(url);
		} else if (method.equalsIgnoreCase(this.DELETE)) {
			request = new HttpDelete(url);
		} else {
			throw new Exception("NO such method!");
		}

		PostParameter header;
		for (int i = 0; headers != null && i < headers.size(); i++) {
			header = headers.get(i);
			request.addHeader(header.getName(), header.getValue());
		}

		// Parameters containing a file go as a multipart body; otherwise they are sent URL-encoded
		// as application/x-www-form-urlencoded.
		if(PostParameter.containsFile(parms)){
			((HttpPost)request).setEntity(getMultipartEntity(parms, UTF8));
		}else if(PostParameter.getParameterSize(parms) > 0){
			((HttpPost)request).setEntity(getStringEntity(parms, UTF8));
		}
		return request;
	}

	/**
	 * Each parameter becomes one part named after it, in list order, using browser-compatible mode
	 * and UTF-8 for part headers.
	 */
	private HttpEntity getMultipartEntity(List<PostParameter> parms, String charSet) throws IOException{
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
		multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));
		PostParameter parm;
		for (int i = 0; parms != null && i < parms.size(); i++) {
			parm = parms.get(i);
			multipartEntityBuilder.addPart(parm.getName(), getMultiPartBody(parm));
		}
		return multipartEntityBuilder.build();
	}

	private StringEntity getStringEntity(List<PostParameter> parms, String charSet) throws UnsupportedEncodingException{
		StringEntity reqEntity = new StringEntity(encodeParameters(parms, charSet), charSet);
		reqEntity.setContentType("application/x-www-form-urlencoded");
		return reqEntity;
	}


	/**
	 * File parameters become binary parts carrying their content type and file name; all others
	 * become plain-text parts in CHARSET.
	 */
	private AbstractContentBody getMultiPartBody(PostParameter param) throws IOException{
		if(param.containsFile()){
			return new ByteArrayBody(param.getFile(), param.getContent(), param.getContentType(), param.getFileName());
		}else{
			return getStringBody(param.getValue() , null, CHARSET);
		}
	}


	/**
	 * A null charset falls back to CHARSET, and a null or empty MIME type means text/plain.
	 */
	private StringBody getStringBody(String text, String mimeType,
			Charset charset) throws UnsupportedEncodingException {
		if(charset == null){
			charset = CHARSET;
		}
		if (mimeType == null || mimeType.equalsIgnoreCase("")) {
			// no MIME type given: plain text
			return new StringBody(text, ContentType.create("text/plain", charset));
		} else {
			return new StringBody(text, ContentType.create(mimeType, charset));
		}
	}

	@Override
	public String encodeParameters(List<PostParameter> postParams, String charSet) throws UnsupportedEncodingException {
		StringBuffer buf = new StringBuffer();
		if (postParams == null) {
			return "";
		}
		if (StringHelper.isEmpty(charSet)) {
			for (int j = 0; j < postParams.size(); j++) {
				if (j != 0) {
					buf.append("&");
				}
				buf.append(postParams.get(j).getName()).append("=").append(postParams.get(j).getValue());
			}
		} else {
			for (int j = 0; j < postParams.size(); j++) {
				if (j != 0) {
					buf.append("&");
				}
				try {
					buf.append(URLEncoder.encode(postParams.get(j).getName(), charSet)).append("=").append(URLEncoder.encode(postParams.get(j).getValue(), charSet));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return buf.toString();
	}


	/**
	 * Appends the encoded query pairs with '&' when the uri already has a '?' after its first
	 * character, and with '?' otherwise: "/api?a=1" plus [b=2] gives "/api?a=1&b=2", while "/api"
	 * gives "/api?b=2". A null or empty list returns the uri unchanged.
	 */
	private String toUri(String uri, List<PostParameter> queryStr) throws UnsupportedEncodingException {
		if (queryStr != null && queryStr.size() > 0) {
			int idx= uri.indexOf('?');
			if(idx > 0){
				return uri + "&" + encodeParameters(queryStr, UTF8);
			}else{
				return uri + "?" + encodeParameters(queryStr, UTF8);
			}
		} else {
			return uri;
		}
	}

}
