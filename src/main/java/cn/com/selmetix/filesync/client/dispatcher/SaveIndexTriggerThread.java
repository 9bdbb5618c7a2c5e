/*
 * Exercises table, index and trigger DDL on a scratch table T_TEST, and records any failure in
 * ServerConfig. runInner calls five private steps in a fixed order: create table, create index,
 * drop index, create trigger, drop trigger. Each step opens its own auto-commit connection through
 * ConnectionFactory, gets a DBBase from DBFactory, runs SQL that DBBase builds, and closes the
 * connection in finally. The first step that returns false logs an error, sets the index/trigger
 * flag to false and ends that pass. ThreadBase calls runInner again while notifyStop stays false.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.Common;

import java.sql.Connection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 存Index/trigger线程
 */
public class SaveIndexTriggerThread extends ThreadBase {
	private static Logger logger = Logger.getLogger(SaveIndexTriggerThread.class);

	/**
	 * 存Index/trigger线程
	 */
	public SaveIndexTriggerThread(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);
	}

	/**
	 * No setup is needed, because every step opens and closes its own connection.
	 */
	@Override
	protected void runBeforeInner() {
	}

	@Override
	protected void runInner() {
		// 建表T_TEST
		boolean blTemp = createTestTable();
		if (!blTemp) {
			logger.error("T_TEST创建表失败");
			ServerConfig.getInstance().setIndexTrigger(false);
			return;
		}

		// 创建索引
		// 查询index是否存在,如果不存在，建Index
		blTemp = createTestIndex();
		// A CREATE TABLE that failed still lets the run reach this point, and createTestIndex's
		// own table check then turns it into a failure.
		if (!blTemp) {
			logger.error("T_TEST创建索引失败");
			ServerConfig.getInstance().setIndexTrigger(false);
			return;
		}

		// 删除掉Index
		blTemp = DropTestIndex();
		// If a pass succeeds, T_TEST is left in place without its index and trigger, so the next
		// pass creates both again.
		if (!blTemp) {
			logger.error("删除T_TEST索引失败");
			ServerConfig.getInstance().setIndexTrigger(false);
			return;
		}

		// 创建触发器
		blTemp = createTestTrigger();
		if (!blTemp) {
			logger.error("T_TEST创建触发器失败");
			ServerConfig.getInstance().setIndexTrigger(false);
			return;
		}

		// 删除触发器
		blTemp = DropTestTrigger();
		if (!blTemp) {
			logger.error("删除T_TEST表触发器失败");
			ServerConfig.getInstance().setIndexTrigger(false);
			return;
		}
	}

	// 创建表T_TEST，仅在获取连接等出现异常时返回失败
	private boolean createTestTable() {
		boolean bsuccess;
		Connection conn = null;
		try {
			conn = ConnectionFactory.getConnection();
			// Auto-commit makes each DDL statement take effect at once, with no commit call.
			conn.setAutoCommit(true);
			DBBase dbBase = DBFactory.getDBInstance(conn);

			boolean exists = dbBase.isTableExists("T_TEST");
			if (exists) {
				logger.info("T_TEST 已经存在！");
			} else {
				logger.info("T_TEST 不存在！");
				String sqlList = dbBase.buildCreateTestTable();
				bsuccess = true;
				try {
					exists = dbBase.execute(sqlList);
					// bsuccess was set to true just above, so this simply equals the execute
					// result.
					bsuccess = exists && bsuccess;
				} catch (Exception e) {
					logger.error(e);
					bsuccess = false;
				}
				if (bsuccess) {
					logger.info("T_TEST表创建成功！");
				} else {
					logger.info("T_TEST表创建失败！");
				}
			}
		} catch (Exception e0) {
			// Failing to get a connection or to run the table check is reported through
			// MessageInfoProxy as a connection error, as well as being logged.
			MessageInfoProxy.SysERROR(String.format(Messages.getString("Database.connection.error"), Common.getExceptionMsg(e0)));

			logger.error(e0);
			return false;
		} finally {
			DBBase.close(conn);
		}
		return true;
	}

	// 创建索引
	private boolean createTestIndex() {
		boolean bsuccess;
		Connection conn = null;
		try {
			conn = ConnectionFactory.getConnection();
			conn.setAutoCommit(true);
			DBBase dbBase = DBFactory.getDBInstance(conn);

			// 先判断一下T_TEST表是否存在，不存在的话，返回失败
			boolean exists = dbBase.isTableExists("T_TEST");
			if (!exists) {
				logger.info("T_TEST 不存在！");
				return false;
			}

			// 查询索引是否存在
			String sqlListIndex = dbBase.buildExistTestIndex();
			try {
				List<RowData> listRowData = dbBase.getDBResult(sqlListIndex);
				// A non-empty result means the index already exists. A null or empty list, or a
				// query that throws, falls through to creation.
				if (listRowData != null && listRowData.size() > 0) {
					// 已经存在索引了，返回
					return true;
				}
			} catch (Exception e) {
				logger.error(e);
			}

			// 创建索引
			String sqlList = dbBase.buildCreateTestIndex();
			bsuccess = true;
			try {
				// 创建一个全新的Connection
				DBBase.close(conn);
				// Nulling conn before reopening means that if getConnection throws, finally sees
				// null and does not close the already-closed connection a second time. Otherwise
				// finally closes the new connection.
				conn = null;
				conn = ConnectionFactory.getConnection();
				conn.setAutoCommit(true);
				dbBase = DBFactory.getDBInstance(conn);
				exists = dbBase.execute(sqlList);
				bsuccess = exists && bsuccess;
			} catch (Exception e) {
				logger.error(e);
				bsuccess = false;
			}
			if (bsuccess) {
				logger.info("T_TEST表索引创建成功！");
			} else {
				logger.info("T_TEST表索引创建失败！");
			}
			return bsuccess;
		} catch (Exception e0) {
			MessageInfoProxy.SysERROR(String.format(Messages.getString("Database.connection.error"), Common.getExceptionMsg(e0)));

			logger.error(e0);
			return false;
		} finally {
			DBBase.close(conn);
		}
	}

	// 创建触发器
	private boolean createTestTrigger() {
		boolean bsuccess;
		Connection conn = null;
		try {
			conn = ConnectionFactory.getConnection();
			conn.setAutoCommit(true);
			DBBase dbBase = DBFactory.getDBInstance(conn);

			// 先判断一下T_TEST表是否存在，不存在的话，返回失败
			boolean exists = dbBase.isTableExists("T_TEST");
			if (!exists) {
				logger.info("T_TEST 不存在！");
				return false;
			}

			// 查询触发器是否存在
			String sqlListIndex = dbBase.buildExistTestTrigger();
			try {
				List<RowData> listRowData = dbBase.getDBResult(sqlListIndex);
				// Same rule as the index check: only a non-empty list skips creation, and a failed
				// query is logged and creation is still tried.
				if (listRowData != null && listRowData.size() > 0) {
					// 已经存在触发器了，返回
					return true;
				}
			} catch (Exception e) {
				logger.error(e);
			}

			// 创建触发器
			String sqlList = dbBase.buildCreateTestTrigger();
			bsuccess = true;
			try {
				// 创建一个全新的Connection
				DBBase.close(conn);
				conn = null;
				conn = ConnectionFactory.getConnection();
				conn.setAutoCommit(true);
				dbBase = DBFactory.getDBInstance(conn);
				exists = dbBase.execute(sqlList);
				bsuccess = exists && bsuccess;
			} catch (Exception e) {
				logger.error(e);
				bsuccess = false;
			}
			if (bsuccess) {
				logger.info("T_TEST表触发器创建成功！");
			} else {
				logger.info("T_TEST表触发器创建失败！");
			}
			return bsuccess;
		} catch (Exception e0) {
			MessageInfoProxy.SysERROR(String.format(Messages.getString("Database.connection.error"), Common.getExceptionMsg(e0)));

			logger.error(e0);
			return false;
		} finally {
			DBBase.close(conn);
		}
	}

	// 删除索引
	private boolean DropTestIndex() {
		boolean bsuccess;
		Connection conn = null;
		try {
			conn = ConnectionFactory.getConnection();
			conn.setAutoCommit(true);
			DBBase dbBase = DBFactory.getDBInstance(conn);

			// No existence check comes before the drop. A false from execute and a thrown
			// exception both give false.
			String sqlList = dbBase.buildDropTestIndex();
			bsuccess = true;
			try {
				bsuccess = dbBase.execute(sqlList);
			} catch (Exception e) {
				logger.error(e);
				bsuccess = false;
			}
			if (bsuccess) {
				logger.info("T_TEST删除索引成功！");
			} else {
				logger.error("T_TEST删除索引失败！");
			}
			return bsuccess;
		} catch (Exception e) {
			MessageInfoProxy.SysERROR(String.format(Messages.getString("Database.connection.error"), Common.getExceptionMsg(e)));

			logger.error(e);
			return false;
		} finally {
			DBBase.close(conn);
		}
	}

	// 删除触发器
	private boolean DropTestTrigger() {
		boolean bsuccess;
		Connection conn = null;
		try {
			conn = ConnectionFactory.getConnection();
			conn.setAutoCommit(true);
			DBBase dbBase = DBFactory.getDBInstance(conn);

			String sqlList = dbBase.buildDropTestTrigger();
			bsuccess = true;
			try {
				bsuccess = dbBase.execute(sqlList);
			} catch (Exception e) {
				logger.error(e);
				bsuccess = false;
			}
			if (bsuccess) {
				logger.info("T_TEST表触发器删除成功！");
			} else {
				logger.info("T_TEST表触发器删除失败！");
			}
			return bsuccess;
		} catch (Exception e) {
			MessageInfoProxy.SysERROR(String.format(Messages.getString("Database.connection.error"), Common.getExceptionMsg(e)));

			logger.error(e);
			return false;
		} finally {
			DBBase.close(conn);
		}
	}
}
