/*
 * Stands in for the file-sync web server for local runs and tests. It is not that server: it only
 * answers the calls the client makes, from files that a user puts in a data folder.
 */
package stubs.webserver;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the file-sync web server, for local runs and tests; it is not that server. An
 * embedded Jetty answers every {@code POST /filesyncweb/<Name>.do} that the client sends (see
 * {@link FileSyncStandInServlet}) from a data folder laid out as follows:
 *
 * <pre>
 * users.properties               user=password, one user a line (read at each login)
 * products/&lt;user&gt;.json           JSON list of ProductInfo: the products the user has (GetProductInfo)
 * tables/&lt;ROOT&gt;.json             JSON list of ProductField of root product ROOT (GetTableStruct):
 *                                fieldName, fieldType (STRING, DECIMAL, DATE, CLOB, BLOB), columnSize,
 *                                scale, precision, desc, nvarchar, null; must hold OBJECT_ID
 * files/&lt;product&gt;/               data files handed out by GetFile, named &lt;fileID&gt;#&lt;version&gt;#&lt;name&gt;
 * history/&lt;product&gt;/             history files, only served by GetFileInfo and DownLoadFile (the client
 *                                asks for them by fileID after a GetHisData command)
 * commands/&lt;user&gt;/&lt;id&gt;.txt       one queued command each: the text Name##key=value##key=value; it is
 *                                handed out once by GetServerCommand, then renamed &lt;id&gt;.txt.sent
 * upgrade/version.xml            upgrade list, served as is by getUpgradeVersion; CheckUpgrade answers
 *                                true while it exists
 * upgrade/FilesyncClient/&lt;key&gt;   packed (.bz2) files, served by updatefile as Base64 of their bytes
 *                                (these three upgrade calls are answered without a login)
 * reports/&lt;Name&gt;.log             written here: one JSON line per reporting call (time, user and the
 *                                decoded parameters); reports/websocket.log: one line per text frame
 *                                that the WebSocket (see startWebSocket) got
 * state/&lt;user&gt;.confirmed         written here: one &lt;product&gt;#&lt;fileID&gt; line per file that
 *                                ProcessConfirm moved the user's queue past
 * </pre>
 *
 * Files under files/ and history/ whose names lack the {@code <fileID>#<version>#} prefix get one
 * at start and before each GetFile and GetFileInfo: the next free fileID (one more than the highest
 * in use) and the file's modification time as yyyyMMddHHmmss; a '#' in the rest of the name becomes
 * '_'. A plain {@code .xml} file is gzipped to {@code <fileID>#<version>#<name>.xml.gz} and the
 * plain one is deleted, so a data file can be dropped in by hand. fileSize and md5 are computed from
 * the file itself. GetFile hands each user the lowest fileID among the files of the user's products
 * not yet confirmed.
 * <p>
 * Start: {@code java stubs.webserver.FileSyncStandInServer <data folder> <port>} (port 0 picks a
 * free one), or in-process with {@code new FileSyncStandInServer(dir, 0).start()} and
 * {@link #getPort()}.
 */
public class FileSyncStandInServer {
	private static Logger logger = Logger.getLogger(FileSyncStandInServer.class);

	private final File dataDir;
	private final int port;
	private Server server;
	private ServerConnector connector;
	private WebSocketStandIn webSocket;

	/**
	 * @param dataDir the data folder described in the class comment
	 * @param port the HTTP port; 0 picks a free one
	 */
	public FileSyncStandInServer(File dataDir, int port) {
		this.dataDir = dataDir;
		this.port = port;
	}

	/**
	 * Prepares the data files and starts listening.
	 */
	public synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		FileSyncStandInServlet servlet = new FileSyncStandInServlet(dataDir);
		servlet.prepareFiles();

		Server newServer = new Server();
		ServerConnector newConnector = new ServerConnector(newServer);
		newConnector.setPort(port);
		newServer.addConnector(newConnector);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/filesyncweb");
		context.addServlet(new ServletHolder(servlet), "*.do");
		newServer.setHandler(context);

		newServer.start();
		server = newServer;
		connector = newConnector;
		logger.info("file-sync stand-in listening on port " + getPort() + ", data folder " + dataDir.getAbsolutePath());
	}

	/**
	 * Also answers the WebSocket at ws://host:wsPort/websocket (its own port, 0 picks a free one) and
	 * records the text frames in reports/websocket.log; see {@link WebSocketStandIn}. Returns the port.
	 */
	public synchronized int startWebSocket(int wsPort) throws Exception {
		if (webSocket != null) {
			webSocket.stop();
		}
		webSocket = new WebSocketStandIn(dataDir);
		return webSocket.start(wsPort);
	}

	/**
	 * Stops listening; the data folder is left as it is.
	 */
	public synchronized void stop() throws Exception {
		if (webSocket != null) {
			webSocket.stop();
			webSocket = null;
		}
		if (server == null) {
			return;
		}
		try {
			server.stop();
		} finally {
			server = null;
			connector = null;
		}
	}

	/**
	 * The port it listens on once started (the one picked for port 0), else the port given.
	 */
	public synchronized int getPort() {
		if (connector != null) {
			return connector.getLocalPort();
		}
		return port;
	}

	/**
	 * args: data folder, port.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java stubs.webserver.FileSyncStandInServer <data folder> <port> [websocket port]");
			System.exit(2);
		}
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
		File dir = new File(args[0]);
		if (!dir.isDirectory()) {
			System.err.println("no such data folder: " + dir.getAbsolutePath());
			System.exit(2);
		}
		FileSyncStandInServer standIn = new FileSyncStandInServer(dir, Integer.parseInt(args[1].trim()));
		standIn.start();
		if (args.length > 2) {
			logger.info("WebSocket stand-in listening on port " + standIn.startWebSocket(Integer.parseInt(args[2].trim())));
		}
		standIn.server.join();
	}
}
