/*
 * Part of the stand-in for the file-sync web server for local runs and tests; it is not that
 * server.
 */
package stubs.webserver;

import cn.com.selmetix.filesync.helper.util.Base64;
import cn.com.selmetix.filesync.helper.util.CipherUtil;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.filesync.helper.util.WebUtil;
import cn.com.selmetix.filesync.server.intf.model.CommandInfo;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfo;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * Answers the client's calls from the data folder described in {@link FileSyncStandInServer}.
 * Requests are decoded and replies written through WebUtil; a reply body is Base64 of the JSON of
 * an OpTResult, except for DownLoadFile, which sends raw bytes with a status header.
 */
class FileSyncStandInServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(FileSyncStandInServlet.class);
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Ends in the text that the client counts as an expired session. */
	static final String SESSION_EXPIRED = "sessionID无效,session已过期";

	/** A file ready to hand out: fileID#version#name. */
	private static final Pattern READY_NAME = Pattern.compile("^(\\d+)#([^#]+)#([^#]+)$");

	private final File dataDir;

	/** session id -> user name; kept in memory only. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	/** user -> product#fileID confirmed by ProcessConfirm; loaded from state/<user>.confirmed. */
	private final Map<String, Set<String>> confirmed = new HashMap<String, Set<String>>();

	FileSyncStandInServlet(File dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String name = req.getServletPath();
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		if (name.endsWith(".do")) {
			name = name.substring(0, name.length() - 3);
		}
		try {
			if ("login".equals(name)) {
				login(req, resp);
				return;
			}
			String user = getSessionUser(req);
			if ("DownLoadFile".equals(name)) {
				downLoadFile(req, resp, user);
				return;
			}
			// AutoUpdate.main (run by the daemon, without a login) asks for the upgrade too
			if (user == null && !"CheckUpgrade".equals(name) && !"getUpgradeVersion".equals(name)
					&& !"updatefile".equals(name)) {
				replyError(req, resp, SESSION_EXPIRED);
				return;
			}
			dispatch(name, user, req, resp);
		} catch (Exception e) {
			logger.error(name + " failed: " + Common.getExceptionMsg(e), e);
			WebUtil.responeInnerError(resp, Common.getExceptionMsg(e), req);
		}
	}

	private void dispatch(String name, String user, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		if ("GetProductInfo".equals(name)) {
			reply(req, resp, readProducts(user));
		} else if ("GetTableStruct".equals(name)) {
			getTableStruct(req, resp);
		} else if ("GetFile".equals(name)) {
			prepareFiles();
			reply(req, resp, getNextFile(user));
		} else if ("ProcessConfirm".equals(name)) {
			reply(req, resp, processConfirm(user, WebUtil.getParameter(req, "productname"),
					WebUtil.getParameter(req, "downloadversion")));
		} else if ("GetFileInfo".equals(name)) {
			getFileInfo(user, req, resp);
		} else if ("GetServerCommand".equals(name)) {
			reply(req, resp, takeCommands(user));
		} else if ("SetProductPriority".equals(name)) {
			setProductPriority(user, req, resp);
		} else if ("UploadUserFigure".equals(name)) {
			appendReport(name, user, req);
			reply(req, resp, "OK");
		} else if ("SetServerCommand".equals(name) || "ReportInfo".equals(name) || "ReportHisInfo".equals(name)
				|| "SetReissue".equals(name) || "UpDateCusInfo".equals(name) || "UpdateCustomNeedNews".equals(name)) {
			appendReport(name, user, req);
			reply(req, resp, Boolean.TRUE);
		} else if ("CheckUpgrade".equals(name)) {
			reply(req, resp, Boolean.valueOf(new File(dataDir, "upgrade/version.xml").isFile()));
		} else if ("getUpgradeVersion".equals(name)) {
			File file = new File(dataDir, "upgrade/version.xml");
			if (!file.isFile()) {
				replyError(req, resp, "no upgrade list");
				return;
			}
			reply(req, resp, new String(Files.readAllBytes(file.toPath()), UTF8));
		} else if ("updatefile".equals(name)) {
			updateFile(req, resp);
		} else {
			replyError(req, resp, "unknown call: " + name);
		}
	}

	// ---------------------------------------------------------------- replies

	private void reply(HttpServletRequest req, HttpServletResponse resp, Object result) throws Exception {
		WebUtil.respone(resp, JSON.toJSONString(new OpTResult<Object>(result)), req);
	}

	private void replyError(HttpServletRequest req, HttpServletResponse resp, String error) throws Exception {
		OpTResult<Object> op = new OpTResult<Object>();
		op.setErrorInfo(error);
		WebUtil.respone(resp, JSON.toJSONString(op), req);
	}

	// ---------------------------------------------------------------- login and session

	private void login(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String user = WebUtil.getParameter(req, "username");
		String password = WebUtil.getParameter(req, "password");
		Properties users = new Properties();
		File file = new File(dataDir, "users.properties");
		if (file.isFile()) {
			Reader reader = new InputStreamReader(new FileInputStream(file), UTF8);
			try {
				users.load(reader);
			} finally {
				reader.close();
			}
		}
		String stored = StringHelper.isEmpty(user) ? null : users.getProperty(user);
		OpTResult<String> expected = stored == null ? null : CipherUtil.encriptStr(stored.trim(), user);
		if (expected == null || !expected.isSuccess() || !expected.getResult().equals(password)) {
			replyError(req, resp, "invalid user name or password");
			return;
		}
		String sessionID = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sessionID, user);
		WebUtil.writeCookie(resp, sessionID);
		logger.info("login " + user + " from " + WebUtil.getParameter(req, "macaddress"));
		reply(req, resp, sessionID);
	}

	/**
	 * The user of the sessionID header, or null when it is missing or unknown.
	 */
	private String getSessionUser(HttpServletRequest req) {
		String header = req.getHeader("sessionID");
		if (StringHelper.isEmpty(header)) {
			return null;
		}
		OpTResult<String> sessionID = CipherUtil.descriptStr(header, "sessionID");
		if (!sessionID.isSuccess() || sessionID.getResult() == null) {
			return null;
		}
		return sessions.get(sessionID.getResult());
	}

	// ---------------------------------------------------------------- products and tables

	private List<ProductInfo> readProducts(String user) throws IOException {
		File file = new File(dataDir, "products/" + user + ".json");
		if (!file.isFile()) {
			return new ArrayList<ProductInfo>();
		}
		List<ProductInfo> list = JSON.parseArray(readText(file), ProductInfo.class);
		return list == null ? new ArrayList<ProductInfo>() : list;
	}

	private ProductInfo findProduct(String user, String productName) throws IOException {
		for (ProductInfo pInfo : readProducts(user)) {
			if (pInfo.getProductName().equalsIgnoreCase(productName)) {
				return pInfo;
			}
		}
		return null;
	}

	private void getTableStruct(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String product = WebUtil.getParameter(req, "productname");
		File file = isSafeName(product) ? new File(dataDir, "tables/" + product + ".json") : null;
		if (file == null || !file.isFile()) {
			replyError(req, resp, "no table structure for product " + product);
			return;
		}
		// Served as written, so the client reads the field names the file uses.
		reply(req, resp, JSON.parse(readText(file), Feature.OrderedField));
	}

	/**
	 * Records the call and keeps the new priority in products/<user>.json.
	 */
	private void setProductPriority(String user, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String product = WebUtil.getParameter(req, "productname");
		String priorityStr = WebUtil.getParameter(req, "priority");
		appendReport("SetProductPriority", user, req);
		int priority = TypeConverter.toInt(priorityStr, Integer.MIN_VALUE);
		if (priority == Integer.MIN_VALUE) {
			replyError(req, resp, "bad priority: " + priorityStr);
			return;
		}
		synchronized (this) {
			File file = new File(dataDir, "products/" + user + ".json");
			JSONArray products = file.isFile() ? (JSONArray) JSON.parse(readText(file), Feature.OrderedField) : null;
			boolean found = false;
			for (int i = 0; products != null && i < products.size(); i++) {
				JSONObject product1 = products.getJSONObject(i);
				if (product.equalsIgnoreCase(product1.getString("productName"))) {
					product1.put("priority", priority);
					found = true;
				}
			}
			if (!found) {
				replyError(req, resp, "the user has no product " + product);
				return;
			}
			writeText(file, JSON.toJSONString(products, SerializerFeature.PrettyFormat));
		}
		reply(req, resp, "OK");
	}

	// ---------------------------------------------------------------- data files

	/** One file under files/ or history/ named fileID#version#name. */
	private static class DataFile {
		File file;
		long fileID;
		String version;
		String name;
	}

	private static DataFile toDataFile(File file) {
		Matcher m = READY_NAME.matcher(file.getName());
		if (!file.isFile() || !m.matches() || file.getName().toLowerCase().endsWith(".xml")) {
			return null;
		}
		DataFile dataFile = new DataFile();
		dataFile.file = file;
		dataFile.fileID = Long.parseLong(m.group(1));
		dataFile.version = m.group(2);
		dataFile.name = m.group(3);
		return dataFile;
	}

	/**
	 * The ready files of files/<product> (history false) or history/<product>, lowest fileID first.
	 */
	private List<DataFile> listDataFiles(String product, boolean history) {
		List<DataFile> list = new ArrayList<DataFile>();
		if (!isSafeName(product)) {
			return list;
		}
		File[] files = new File(dataDir, (history ? "history/" : "files/") + product).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			DataFile dataFile = toDataFile(files[i]);
			if (dataFile != null) {
				list.add(dataFile);
			}
		}
		Collections.sort(list, (a, b) -> Long.compare(a.fileID, b.fileID));
		return list;
	}

	private DataFile findDataFile(String product, long fileID) {
		for (boolean history : new boolean[] { false, true }) {
			for (DataFile dataFile : listDataFiles(product, history)) {
				if (dataFile.fileID == fileID) {
					return dataFile;
				}
			}
		}
		return null;
	}

	/**
	 * Gives every file under files/ and history/ the fileID#version# prefix, gzipping plain .xml
	 * files (see the class comment of FileSyncStandInServer).
	 */
	synchronized void prepareFiles() throws IOException {
		List<File> productDirs = new ArrayList<File>();
		for (String top : new String[] { "files", "history" }) {
			File[] dirs = new File(dataDir, top).listFiles();
			for (int i = 0; dirs != null && i < dirs.length; i++) {
				if (dirs[i].isDirectory()) {
					productDirs.add(dirs[i]);
				}
			}
		}
		long nextID = 1;
		for (File dir : productDirs) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				Matcher m = READY_NAME.matcher(files[i].getName());
				if (m.matches()) {
					nextID = Math.max(nextID, Long.parseLong(m.group(1)) + 1);
				}
			}
		}
		// IDs that a user already confirmed are not given again, even when their file is gone.
		File[] stateFiles = new File(dataDir, "state").listFiles();
		for (int i = 0; stateFiles != null && i < stateFiles.length; i++) {
			if (stateFiles[i].getName().endsWith(".confirmed")) {
				for (String line : readText(stateFiles[i]).split("\n")) {
					nextID = Math.max(nextID, parseLong(line.substring(line.lastIndexOf('#') + 1)) + 1);
				}
			}
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		for (File dir : productDirs) {
			File[] files = dir.listFiles();
			if (files == null) {
				continue;
			}
			Arrays.sort(files);
			for (File file : files) {
				String fileName = file.getName();
				if (!file.isFile() || fileName.startsWith(".") || toDataFile(file) != null) {
					continue;
				}
				String readyName;
				if (READY_NAME.matcher(fileName).matches()) {
					readyName = fileName;
				} else {
					readyName = (nextID++) + "#" + sdf.format(new Date(file.lastModified())) + "#"
							+ fileName.replace('#', '_');
				}
				if (fileName.toLowerCase().endsWith(".xml")) {
					File gzFile = new File(dir, readyName + ".gz");
					gzip(file, gzFile);
					Files.delete(file.toPath());
					logger.info("gzipped " + file + " to " + gzFile.getName());
				} else {
					File readyFile = new File(dir, readyName);
					if (!file.renameTo(readyFile)) {
						throw new IOException("cannot rename " + file + " to " + readyFile.getName());
					}
					logger.info("renamed " + file + " to " + readyFile.getName());
				}
			}
		}
	}

	private static void gzip(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new GZIPOutputStream(new FileOutputStream(dest));
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private ProductFileInfo toProductFileInfo(DataFile dataFile, String product, ProductInfo pInfo) throws IOException {
		ProductFileInfo info = new ProductFileInfo();
		info.setFileID(dataFile.fileID);
		info.setFileSize(dataFile.file.length());
		info.setFileName(dataFile.name);
		info.setFileRelaPath(pInfo == null || pInfo.isStandard() ? "/" : "/" + product);
		InputStream in = new FileInputStream(dataFile.file);
		try {
			info.setMd5(DigestUtils.md5Hex(in));
		} finally {
			in.close();
		}
		info.setProductName(pInfo == null ? product : pInfo.getProductName());
		info.setDownLoadVersion(dataFile.version);
		info.setFileDateTime(new Date(dataFile.file.lastModified()));
		return info;
	}

	/**
	 * The unconfirmed file with the lowest fileID among the user's products, or null.
	 */
	private ProductFileInfo getNextFile(String user) throws IOException {
		Set<String> done = getConfirmed(user);
		DataFile next = null;
		ProductInfo nextProduct = null;
		for (ProductInfo pInfo : readProducts(user)) {
			for (DataFile dataFile : listDataFiles(pInfo.getProductName(), false)) {
				if (done.contains(pInfo.getProductName() + "#" + dataFile.fileID)) {
					continue;
				}
				if (next == null || dataFile.fileID < next.fileID) {
					next = dataFile;
					nextProduct = pInfo;
				}
				break;
			}
		}
		if (next == null) {
			return null;
		}
		return toProductFileInfo(next, nextProduct.getProductName(), nextProduct);
	}

	/**
	 * Confirms the lowest unconfirmed file of the product with that version; false when there is
	 * none.
	 */
	private synchronized Boolean processConfirm(String user, String product, String version) throws IOException {
		Set<String> done = getConfirmed(user);
		for (DataFile dataFile : listDataFiles(product, false)) {
			String key = product + "#" + dataFile.fileID;
			if (dataFile.version.equals(version) && !done.contains(key)) {
				done.add(key);
				File file = new File(dataDir, "state/" + user + ".confirmed");
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), (key + "\n").getBytes(UTF8), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	private synchronized Set<String> getConfirmed(String user) throws IOException {
		Set<String> done = confirmed.get(user);
		if (done == null) {
			done = Collections.synchronizedSet(new HashSet<String>());
			File file = new File(dataDir, "state/" + user + ".confirmed");
			if (file.isFile()) {
				for (String line : readText(file).split("\n")) {
					if (line.trim().length() > 0) {
						done.add(line.trim());
					}
				}
			}
			confirmed.put(user, done);
		}
		return done;
	}

	/**
	 * The file of that product and fileID (under files/ or history/), or null = expired.
	 */
	private void getFileInfo(String user, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		prepareFiles();
		String product = WebUtil.getParameter(req, "productname");
		DataFile dataFile = findDataFile(product, parseLong(WebUtil.getParameter(req, "fileid")));
		if (dataFile == null) {
			reply(req, resp, null);
			return;
		}
		reply(req, resp, toProductFileInfo(dataFile, product, findProduct(user, product)));
	}

	/**
	 * Header status: 2 = the body is the file's bytes from position on, 0 = no such file (expired),
	 * 3 = error, text in header errorinfo as Base64 of UTF-8.
	 */
	private void downLoadFile(HttpServletRequest req, HttpServletResponse resp, String user) throws IOException {
		if (user == null) {
			downloadError(resp, SESSION_EXPIRED);
			return;
		}
		String product = WebUtil.getParameter(req, "productname");
		DataFile dataFile = findDataFile(product, parseLong(WebUtil.getParameter(req, "fileid")));
		if (dataFile == null) {
			resp.setStatus(200);
			resp.setHeader("status", "0");
			return;
		}
		long position = parseLong(WebUtil.getParameter(req, "position"));
		long size = dataFile.file.length();
		if (position < 0 || position > size) {
			downloadError(resp, "bad position " + WebUtil.getParameter(req, "position") + ", file size " + size);
			return;
		}
		resp.setStatus(200);
		resp.setHeader("status", "2");
		resp.setContentType("application/octet-stream");
		resp.setContentLengthLong(size - position);
		InputStream in = new FileInputStream(dataFile.file);
		try {
			long skipped = 0;
			while (skipped < position) {
				long n = in.skip(position - skipped);
				if (n <= 0) {
					throw new IOException("cannot skip to " + position + " in " + dataFile.file);
				}
				skipped += n;
			}
			OutputStream out = resp.getOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	private void downloadError(HttpServletResponse resp, String error) {
		resp.setStatus(200);
		resp.setHeader("status", "3");
		resp.setHeader("errorinfo", Base64.encode(error.getBytes(UTF8)));
	}

	// ---------------------------------------------------------------- commands

	/**
	 * The queued commands of the user, lowest id first, at most 100; each is renamed .sent so it
	 * is handed out once.
	 */
	private synchronized List<CommandInfo> takeCommands(String user) throws IOException {
		List<CommandInfo> list = new ArrayList<CommandInfo>();
		File[] files = new File(dataDir, "commands/" + user).listFiles();
		if (files == null) {
			return list;
		}
		List<File> queued = new ArrayList<File>();
		for (File file : files) {
			String fileName = file.getName();
			if (file.isFile() && fileName.endsWith(".txt")) {
				if (TypeConverter.toInt(fileName.substring(0, fileName.length() - 4), -1) < 0) {
					logger.warn("command file name is not <number>.txt, skipped: " + file);
					continue;
				}
				queued.add(file);
			}
		}
		Collections.sort(queued, (a, b) -> Integer.compare(commandID(a), commandID(b)));
		for (File file : queued) {
			if (list.size() >= 100) {
				break;
			}
			CommandInfo cmd = new CommandInfo();
			cmd.setCommandID(commandID(file));
			cmd.setCommandText(readText(file).trim());
			File sent = new File(file.getPath() + ".sent");
			if (!file.renameTo(sent)) {
				throw new IOException("cannot rename " + file + " to " + sent.getName());
			}
			list.add(cmd);
		}
		return list;
	}

	private static int commandID(File file) {
		String fileName = file.getName();
		return TypeConverter.toInt(fileName.substring(0, fileName.length() - 4), -1);
	}

	// ---------------------------------------------------------------- upgrade

	/**
	 * file = /FilesyncClient/<key> (either slash): Base64 of upgrade/FilesyncClient/<key>.
	 */
	private void updateFile(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String key = WebUtil.getParameter(req, "file").replace('\\', '/');
		while (key.startsWith("/")) {
			key = key.substring(1);
		}
		File upgradeDir = new File(dataDir, "upgrade").getCanonicalFile();
		File file = new File(upgradeDir, key).getCanonicalFile();
		if (!file.getPath().startsWith(upgradeDir.getPath() + File.separator) || !file.isFile()) {
			replyError(req, resp, "no upgrade file " + key);
			return;
		}
		reply(req, resp, Base64.encode(Files.readAllBytes(file.toPath())));
	}

	// ---------------------------------------------------------------- reports

	/**
	 * Appends {"time":...,"user":...,<parameter>:<decoded value>,...} as one line to
	 * reports/<name>.log.
	 */
	private synchronized void appendReport(String name, String user, HttpServletRequest req) throws IOException {
		Map<String, Object> line = new LinkedHashMap<String, Object>();
		line.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		line.put("user", user);
		for (String pName : Collections.list(req.getParameterNames())) {
			if (!"isencode".equals(pName)) {
				line.put(pName, WebUtil.getParameter(req, pName));
			}
		}
		File file = new File(dataDir, "reports/" + name + ".log");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), (JSON.toJSONString(line) + "\n").getBytes(UTF8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	// ---------------------------------------------------------------- helpers

	/** A product name usable as a folder name: no path separators, not . or .. */
	private static boolean isSafeName(String name) {
		return !StringHelper.isEmpty(name) && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !name.equals(".")
				&& !name.equals("..");
	}

	private static long parseLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static String readText(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), UTF8);
	}

	private static void writeText(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(UTF8));
	}
}
