/*
 * Defines the HTTP operations a concrete client must provide (string-returning POST and GET, a
 * download to a file, and a download streamed to a handler) plus shared helpers. The constructor
 * passes its timeouts through setTimeOut into protected fields that subclasses read when building
 * requests. encodeParameters turns name/value lists into form or query strings, and the saveFile
 * overloads copy a response stream to disk. Outcomes are reported through OpResult and OpTResult
 * objects rather than exceptions.
 */
package cn.com.selmetix.filesync.client.http;

import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.log4j.Logger;

public abstract class AbsHttpClient {
	public final static String GET = "GET", POST = "POST", DELETE = "DELETE";

	/**
	 * Timeouts are in milliseconds and are only replaced by positive values passed to setTimeOut.
	 */
	protected Integer cnnTimeOut = 15 * 1000;// default 15 seconds
	protected Integer soTimeOut = 60 * 1000;// default 60 seconds
	protected final static String UTF8 = "UTF-8";
	protected static Charset CHARSET = Charset.forName(UTF8);
	
	protected Logger logger = Logger.getLogger(this.getClass());

	public AbsHttpClient(int cnnTimeOut, int soTimeOut) {
		super();
		setTimeOut(cnnTimeOut, soTimeOut);
	}


	/**
	 * Non-positive arguments are ignored, so the defaults survive: setTimeOut(0, 30000) leaves
	 * cnnTimeOut at 15000 and sets soTimeOut to 30000.
	 */
	public void setTimeOut(int cnnTimeOut, int soTimeOut){
		if(cnnTimeOut > 0){
			this.cnnTimeOut = cnnTimeOut;
		}
		if(soTimeOut > 0){
			this.soTimeOut = soTimeOut;
		}
	}

	public abstract void setHost(String host, int port, String user, String pass, String protocol);

	public abstract void setProxy(String proxyHost, int proxyPort, String user, String pass, String protocol);

	public abstract OpTResult<String> httpPost(String uri, List<PostParameter> headers, CookieStore cookieStore, List<PostParameter> queryStr, List<PostParameter> params, boolean base64);

	public abstract OpTResult<String> httpGet(String uri, List<PostParameter> headers, CookieStore cookieStore, List<PostParameter> queryStr, boolean base64);

	public abstract OpResult httpDownload(String uri, List<PostParameter> headers, CookieStore cookieStore, List<PostParameter> queryStr, String outDir, String fileName);

	public abstract OpResult httpDownload(String uri, List<PostParameter> headers, CookieStore cookieStore, List<PostParameter> queryStr, List<PostParameter> params, IDownLoadDataFile downloadDeal);

	public abstract void close();

	/**
	 * Joins the pairs as name=value separated by '&'; with a charset each name and value is
	 * URL-encoded, so [a=1, b="x y"] gives "a=1&b=x+y", and without one they are appended as they
	 * are. A null list gives an empty string.
	 */
	public String encodeParameters(List<PostParameter> postParams, String charSet) throws UnsupportedEncodingException {
		StringBuffer buf = new StringBuffer();
		if (postParams == null) {
			return "";
		}
		if ((charSet != null) && (charSet != "")) {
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
		} else {
			for (int j = 0; j < postParams.size(); j++) {
				if (j != 0) {
					buf.append("&");
				}
				buf.append(postParams.get(j).getName()).append("=").append(postParams.get(j).getValue());
			}
		}
		return buf.toString();
	}

	/**
	 * Copies the stream into fileName after creating any missing parent directories. The finally
	 * block closes the input stream as well as the file, so the caller's stream is used up and
	 * closed here. A null stream returns false without creating anything.
	 */
	public boolean saveFile(String fileName, InputStream in)  throws IOException {
		if (in != null) {
			File f = new File(fileName);
			File pFile = f.getParentFile();
			if(pFile != null && !pFile.exists()){
				pFile.mkdirs();
			}
			OutputStream outputStream = new FileOutputStream(fileName);
			try {
				byte[] tmp = new byte[8182];
				int l;
				while ((l = in.read(tmp)) != -1) {
					outputStream.write(tmp, 0, l);
				}
				outputStream.flush();
				return true;
			}finally{
				if(in != null){
					in.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			}
		}
		return false;
	}


	/**
	 * Same copy as the other overload, but the file is placed under outDir, which is created first
	 * if it does not exist.
	 */
	public boolean saveFile(String outDir,  String fileName, InputStream in)  throws IOException {
		if (in != null) {
			File dir = new File(outDir);
			if(!dir.exists()){
				dir.mkdirs();
			}
			File f = new File(dir.getAbsolutePath() + File.separator + fileName);

			OutputStream outputStream = new FileOutputStream(f);
			try {
				byte[] tmp = new byte[8182];
				int l;
				while ((l = in.read(tmp)) != -1) {
					outputStream.write(tmp, 0, l);
				}
				outputStream.flush();
				return true;
			}finally{
				if(in != null){
					in.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			}
		}
		return false;
	}
	
}
