package cn.com.selmetix.filesync.client.util;

import cn.com.selmetix.filesync.helper.util.Common;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Makes jars named at run time (such as the JDBC driver jar in WIND/CFG/driver.xml) loadable.
 * Since Java 9 the system class loader cannot be extended, so the jars go into one child
 * URLClassLoader of the application loader. That loader becomes the thread context loader, and a
 * JDBC driver found only in it is registered with DriverManager through a delegate that the
 * application loader can see (DriverManager and c3p0 skip drivers their caller cannot see).
 */
public class ClassLoaderUtil {
	private static final Logger logger = Logger.getLogger(ClassLoaderUtil.class);
	/**
	 * Created once on first use by getLoader and shared by every caller.
	 */
	private static ExtClassLoader extLoader = null;
	/** Names of the driver classes already registered through a delegate. */
	private static final Set<String> registeredDrivers = new HashSet<String>();

	/**
	 * Prepares the loader for the third-party jars and makes it the context loader of the calling
	 * thread; threads started afterwards inherit it.
	 */
	public static void loadFileSyncClasses() {
		Thread.currentThread().setContextClassLoader(getLoader());
	}

	/**
	 * Adds a jar (or class folder) to the loader. A null or empty path does nothing; a path that
	 * does not exist is logged and skipped.
	 */
	public static void addExtClassPath(String path) throws MalformedURLException {
		// Returns before the loader is created.
		if (path == null || path.trim().length() == 0)
			return;
		// A relative path is resolved against the client folder.
		File file = new File(Common.getLocalPath(path.trim()));
		if (!file.exists()) {
			logger.warn("扩展类路径不存在:" + file.getAbsolutePath());
			return;
		}
		ExtClassLoader loader = getLoader();
		URL url = file.getAbsoluteFile().toURI().toURL();
		// Locked so that two threads cannot both find the URL missing and add it twice.
		synchronized (loader) {
			boolean added = false;
			for (URL u : loader.getURLs()) {
				if (u.equals(url)) {
					added = true;
					break;
				}
			}
			if (!added) {
				loader.addURL(url);
				logger.info("已加载扩展类路径:" + file.getAbsolutePath());
			}
		}
		// Set even when the URL was already present, so the calling thread always sees the added
		// jars.
		Thread.currentThread().setContextClassLoader(loader);
	}

	/**
	 * Class.forName through the loader that also sees the added jars. A JDBC driver class found
	 * only in an added jar is also registered with DriverManager, so DriverManager and c3p0 find
	 * it by its URL.
	 */
	public static Class<?> forName(String className) throws ClassNotFoundException, SQLException {
		ExtClassLoader loader = getLoader();
		// true runs the class's static initialiser now.
		Class<?> clazz = Class.forName(className, true, loader);
		// A class the parent loader already provides comes back with the parent as its loader and
		// is not wrapped.
		if (clazz.getClassLoader() == loader && Driver.class.isAssignableFrom(clazz)) {
			// Locked so that two threads cannot register the same driver twice.
			synchronized (registeredDrivers) {
				if (!registeredDrivers.contains(className)) {
					try {
						DriverManager.registerDriver(new DriverDelegate((Driver) clazz.newInstance()));
					} catch (InstantiationException e) {
						// The name is not recorded on failure, so the next call tries again.
						throw new SQLException(e);
					} catch (IllegalAccessException e) {
						throw new SQLException(e);
					}
					// Recorded only after registration succeeds.
					registeredDrivers.add(className);
				}
			}
		}
		return clazz;
	}

	private static synchronized ExtClassLoader getLoader() {
		if (extLoader == null) {
			// The parent is this class's loader, so with parent-first lookup its classes win over
			// copies in added jars.
			extLoader = new ExtClassLoader(ClassLoaderUtil.class.getClassLoader());
		}
		return extLoader;
	}

	/** A URLClassLoader whose addURL can be called from here. */
	private static class ExtClassLoader extends URLClassLoader {
		ExtClassLoader(ClassLoader parent) {
			// Starts with no URLs; jars come only from addExtClassPath.
			super(new URL[0], parent);
		}

		/**
		 * URLClassLoader.addURL is protected in java.net; this override declares it in this
		 * package, where ClassLoaderUtil can call it.
		 */
		@Override
		protected void addURL(URL url) {
			super.addURL(url);
		}
	}

	/** Passes every call to a driver loaded by the child loader. */
	private static class DriverDelegate implements Driver {
		/**
		 * The wrapper's own class comes from the application loader, which lets DriverManager
		 * accept it; every call goes straight through to this driver.
		 */
		private final Driver driver;

		DriverDelegate(Driver driver) {
			this.driver = driver;
		}

		@Override
		public Connection connect(String url, Properties info) throws SQLException {
			return driver.connect(url, info);
		}

		@Override
		public boolean acceptsURL(String url) throws SQLException {
			return driver.acceptsURL(url);
		}

		@Override
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
			return driver.getPropertyInfo(url, info);
		}

		@Override
		public int getMajorVersion() {
			return driver.getMajorVersion();
		}

		@Override
		public int getMinorVersion() {
			return driver.getMinorVersion();
		}

		@Override
		public boolean jdbcCompliant() {
			return driver.jdbcCompliant();
		}

		@Override
		public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
			return driver.getParentLogger();
		}
	}
}
