/*
 * Loads one gzip-compressed XML data file into a database table and lets an interrupted load
 * resume. parserXml runs Init, which opens a connection with autocommit off and builds the delete,
 * insert, update, child-table and record-log SQL. It then runs unzipFile, which decompresses the
 * file and reads the JSON state file to set startRow, and hands this object to XmlDataReader.read
 * as the callback whose startDocument, dataHandler and endDocument receive the headers and the row
 * batches. dataHandler passes each batch to the subclass's updateTable, which can call
 * updateTableByBatch to upsert or delete rows by OBJECT_ID. Progress lives in toDBProcessInfo and
 * the state file, and destroy closes the connection at the end.
 */
package cn.com.selmetix.filesync.client.operate;

import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.CharReplaceInfo;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.db.MySQL;
import cn.com.selmetix.filesync.client.dispatcher.IRefreshTime;
import cn.com.selmetix.filesync.client.enums.OperateType;
import cn.com.selmetix.filesync.client.model.SQLParam;
import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.client.model.ToDBProcessInfo;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.util.FileOperator;
import cn.com.selmetix.filesync.client.webdatatransfer.DataTransfer;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.helper.util.JsonUtil;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.filesync.helper.xml.XMLOperater;
import cn.com.selmetix.filesync.server.intf.enums.HisDataDealStatus;
import cn.com.selmetix.filesync.server.intf.enums.LogTypes;
import cn.com.selmetix.filesync.server.intf.model.ProductField;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Subclasses supply updateTable. The counters, connection, SQL strings and dataTypeMap below are
 * filled in by Init and unzipFile, and must be in place before the reader callbacks run.
 */
public abstract class SaveData implements IXmlDataCollect {

	/**
	 * Set through setPrdType. Snapshot files ignore the saved resume count and are loaded in full
	 * every time. History files report progress through saveHisOPLog, and the other types through
	 * saveOPLog.
	 */
	public enum PrdType {
		Daily, History, Snapshot
	}

	protected static Logger logger = Logger.getLogger(SaveData.class);

	/**
	 * sourceZipFile is the gzip input, and filedir is its parent directory, where both the
	 * extracted XML and the state file are placed.
	 */
	protected File sourceZipFile;
	protected DBBase dbBase;
	protected String filedir;
	protected String createTime;
	protected String planDate;
	/**
	 * When true, clear leaves the source gzip where it is instead of backing it up or deleting it.
	 */
	protected boolean additionalfile2db = false;
	protected PrdType prdType;
	/**
	 * 当前统计id
	 */
	public int currentRow = 0;
	/**
	 * 起始ID，从0开始, 此值为已提交的行数
	 */
	protected int startRow = 0;

	/**
	 * 最终处理成功条数(除去数据不合法的条数)
	 */
	protected int countRow = 0;

	/**
	 * 等待批量提交的若干行数据
	 */
	protected int waitToCommitRow = 0;

	/**
	 * 提交数量, 每commitCount提交一次
	 */
	protected int commitCount = 1000;

	/**
	 * 数据库一次batch写rows， 每batchcount批量写一次
	 */
	protected int batchRowCount = 200;

	/**
	 * 定时回写处理进度
	 */
	protected int lastFeedBackPercent = 0;
	/**
	 * Start of the current feedback interval. startDocument resets it, and so does each progress
	 * log written in updateFileRecord.
	 */
	protected Date lastFeedBackTime;

	/**
	 * Path of the extracted XML, taken from unzipFile's result; clear deletes it.
	 */
	protected String xmlPath = null;

	/**
	 * 状态文件全路径
	 */
	protected String stateFileFullPath = null;

	/**
	 * 表描述实体类
	 */
	protected TableInfo tableEntity = null;
	/**
	 * Set only when the product is a news product and news field expansion is enabled; holds the
	 * child fields loaded from NEWS_CHILD_TABLE.xml.
	 */
	protected TableInfo childTableEntity = null;

	/**
	 * Upper-cased names of the columns whose values updateChildTable splits into child rows.
	 */
	protected HashSet<String> expandFields = null;

	public TableInfo getTableEntity() {
		return tableEntity;
	}

	/**
	 * 数据库连接
	 */
	protected Connection connection = null;

	/**
	 * Maps an upper-cased column name to a java.sql.Types code for the main table and, when
	 * present, the child table. If a child field has the same name as a main field, the child
	 * entry replaces the main one.
	 */
	protected HashMap<String, Integer> dataTypeMap = null;

	/**
	 * Decided in Init from configuration and always false for history data. When true, each row
	 * handled in updateTableByBatch also adds one record-log batch entry.
	 */
	protected volatile boolean write_record_log = false;

	/**
	 * Row total from the rowCount header, used as the denominator of the progress percent.
	 */
	protected int iTotalRowCount = 0;
	/**
	 * Formats the OPDATE, client date and MOPDATE stamps that are added to rows.
	 */
	protected SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * These static settings are read once, in the static initializer, and are shared by all
	 * instances. An empty clientOPDateField or clientAddDateField turns off stamping of that
	 * column.
	 */
	private static String clientOPDateField = null;
	private static String clientAddDateField = null;
	private static Boolean useServerMOpDateField = null;
	// 是否需要拆分新闻字段
	protected static boolean isNeedExpandField = false;
	/**
	 * Pause passed to Common.sleep after each successful batch in updateTableByBatch; zero means
	 * no pause.
	 */
	protected static int dbinterval = 0;

	// 表名(带库名)
	protected String tableName = null;
	/**
	 * 表名(不带库名)
	 */
	protected String tableNameNoSchema = null;
	/**
	 * 根据配置生成的 sql
	 */
	private String sqldelete = null;
	/**
	 * Built once in Init by dbBase from tableEntity. The _c strings target the child table and
	 * stay null unless news field expansion is active. sqlrecordlog is built only when
	 * write_record_log is set.
	 */
	private String sqlinsert = null;
	private String sqlupdate = null;
	private String sqldelete_c = null;
	private String sqlinsert_c = null;
	private String sqlrecordlog = null;
	protected ToDBFileInfo toDBFileInfo = null;

	static {
		clientOPDateField = ServerConfig.getInstance().getClientOPDateField().trim();
		clientAddDateField = ServerConfig.getInstance().getClientAddDateField().trim();
		useServerMOpDateField = ServerConfig.getInstance().getUseServerMOpDate();
		isNeedExpandField = ServerConfig.getInstance().getNeedExpandNewsField();
		dbinterval = ServerConfig.getInstance().getDbInterval();
		// A negative configured interval is reset to zero, which turns the pause off.
		if (dbinterval < 0) {
			dbinterval = 0;
		} else if (dbinterval > 10000) {
			dbinterval = 1000;
		}
	}

	/**
	 * Only stores the file description; nothing is opened or read until Init runs.
	 */
	public SaveData(ToDBFileInfo toDBFileInfo) throws Exception {
		this.toDBFileInfo = toDBFileInfo;
	}

	/**
	 * Resume state serialized into the state file. unzipFile creates or loads it, so
	 * startDocument, updateStateFile and updateFileRecord depend on unzipFile having run first.
	 */
	protected ToDBProcessInfo toDBProcessInfo = null;
	/**
	 * Heartbeat target, touched at the start of each batch and passed to the gzip decompression.
	 * When it is null, refreshTime does nothing.
	 */
	protected IRefreshTime refeshTime = null;

	/**
	 * When headers are missing, returns the exact error text that parserXml matches in order to
	 * delete the extracted XML. A missing planDate or generateDate becomes an empty string, and
	 * rowCount falls back to 0 through the TypeConverter default. The feedback clock starts here.
	 */
	@Override
	public OpResult startDocument(ArrayList<String> fieldList, HashMap<String, String> headers) {
		OpResult result = new OpResult();
		try {
			if (headers == null) {
				result.setErrorInfo("文件解析异常headers为空");
				return result;
			}
			planDate = headers.containsKey("planDate") ? headers.get("planDate") : "";
			iTotalRowCount = TypeConverter.toInt(headers.get("rowCount"), 0);
			createTime = headers.containsKey("generateDate") ? headers.get("generateDate") : "";

			toDBProcessInfo.setTotalCount(iTotalRowCount);
			lastFeedBackTime = new Date();
		} catch (Exception e) {
			result.setErrorInfo(Common.getExceptionMsg(e), e);
		}
		return result;
	}

	/**
	 * clear deletes the extracted XML and the state file, so a file that was read to the end is
	 * never resumed, and then backs up or deletes the gzip.
	 */
	@Override
	public OpResult endDocument() {
		clear();
		return new OpResult();
	}

	/**
	 * Logs only for the three announcement tables listed, compared case-insensitively.
	 */
	protected void DebugInfo(String info) {
		if (tableName.equalsIgnoreCase("AShareAnnInf") || tableName.equalsIgnoreCase("BondAnnInf")
				|| tableName.equalsIgnoreCase("FundAnnInf")) {
			logger.info("debug-" + tableName + ":" + info);
		}
	}

	@Override
	public OpResult dataHandler(List<RowData> rows) {

		OpResult result = new OpResult();

		if (rows.size() == 0) {
			return result;
		}

		// Heartbeat before any work, so a long load is still seen as active.
		refreshTime();

		// currentRow counts every row delivered, skipped ones included. A batch is skipped only
		// while its end count stays below startRow. With startRow 900 and batches of 200, the
		// batches ending at 200 through 800 are skipped, and the batch ending at 1000 goes to
		// updateTable.
		currentRow += rows.size();
		if (currentRow < startRow) {
			return new OpResult();
		}

		// ---------------------------------
		// ---判断该行是否含有非法字符----
		if (tableEntity.isReplaceChar()) {
			// Only column names are rewritten here. Every key of CharReplaceInfo's map that occurs
			// in a name is replaced by its mapped text, while values are copied unchanged into a
			// new RowData.
			List<RowData> newRows = new ArrayList<RowData>();
			for (RowData rowData : rows) {

				String key = "";
				String val = "";
				RowData rowData2 = new RowData();

				Iterator<Map.Entry<String, String>> iter = rowData.getColumns().entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					key = entry.getKey();
					val = entry.getValue();

					for (String key1 : CharReplaceInfo.getCharMap().keySet()) {
						if (key.contains(key1)) {
							key = key.replace(key1, (CharSequence) CharReplaceInfo.getCharMap().get(key1));
						}
					}
					rowData2.addColumnValue(key, val);
				}
				newRows.add(rowData2);
			}
			rows = newRows;
		}

		// Progress is fed back only after a batch succeeds.
		result = updateTable(rows, currentRow);
		if (result.isSuccess()) {
			updateFileRecord();
		}
		return result;
	}

	public void setAdditionalFile2Db(boolean badditionalfile2db) {
		this.additionalfile2db = badditionalfile2db;
	}

	public OpResult Init() {
		OpResult result = new OpResult();
		try {
			// Init fails early if the gzip is gone. parserXml then calls destroy and returns the
			// error without unzipping.
			sourceZipFile = new File(toDBFileInfo.getFileFullPath());
			if (!sourceZipFile.exists()) {
				result.setErrorInfo("file not exists:" + toDBFileInfo.getFileFullPath());
				return result;
			}

			filedir = sourceZipFile.getParent();
			// The state file is named after the numeric file ID with a .state suffix and sits
			// beside the gzip.
			stateFileFullPath = Common.combineLocalPath(filedir, toDBFileInfo.getFileID() + ".state");
			ServerConfig cfg = ServerConfig.getInstance();
			// 历史库不写 recordLog
			this.write_record_log = cfg.getWriteRecordLog() && !toDBFileInfo.isHisData();
			// The batch and commit sizes from ServerConfig replace the field defaults.
			this.commitCount = cfg.getCommitCount();
			this.batchRowCount = cfg.getBatchRowCount();

			tableEntity = new TableInfo(toDBFileInfo.getProcuctName(), true, toDBFileInfo.isHisData(),
					toDBFileInfo.isNewsProduct());
			if (isNeedExpandField && toDBFileInfo.isNewsProduct()) {
				// News products being expanded commit ten times as often, unless the division
				// would give zero. For example, 1000 becomes 100, but 5 stays 5 because 5 / 10 is
				// 0.
				if (commitCount / 10 != 0) {
					commitCount = commitCount / 10;
				}
			}
			tableName = tableEntity.getRealTableName();
			tableNameNoSchema = tableEntity.getRealTableNameWithNoOwner();
			connection = ConnectionFactory.getConnection();
			// With autocommit off, executed batches stay pending until something commits this
			// connection, such as recordPDUPDATE_LOG or recordDB.
			connection.setAutoCommit(false);
			dbBase = DBFactory.getDBInstance(connection);
			dataTypeMap = dbBase.getDataTypeMap(tableEntity);
			sqldelete = dbBase.buildDeleteSQL(tableEntity);

			sqlupdate = dbBase.buildUpdateSQL(tableEntity);
			sqlinsert = dbBase.buildInsertSQL(tableEntity);
			// Child table setup: fields come from NEWS_CHILD_TABLE.xml, the expand list from the
			// same file, and their types are merged into dataTypeMap.
			if (tableEntity.isNewsProduct() && ServerConfig.getInstance().getNeedExpandNewsField()) {

				childTableEntity = new TableInfo(tableEntity.getChildTableName(), toDBFileInfo.isHisData());

				String path = Common.combineLocalPath(AppConfig.getInstance().getCfgDir(), "NEWS_CHILD_TABLE.xml");
				File file = new File(path);

				// 加载小表子字段
				childTableEntity.loadFieldsFromFile(file, true);

				// 加载要拆分的字段
				loadExpandFields(file);

				List<ProductField> fields = childTableEntity.convertToDBFieldList(childTableEntity.getFields());

				childTableEntity.SetFields(fields);
				HashMap<String, Integer> chidlMap = dbBase.getDataTypeMap(childTableEntity);
				// Child types go into the shared map so that getRowsParameter can type the child
				// rows too.
				for (String key : chidlMap.keySet()) {
					dataTypeMap.put(key, chidlMap.get(key));
				}

				sqldelete_c = dbBase.buildDeleteSQL(childTableEntity);
				sqlinsert_c = dbBase.buildInsertSQL(childTableEntity);
			}

			if (write_record_log) {
				sqlrecordlog = dbBase.createUpdateRecordLogSQL();
			}

		} catch (Exception e) {
			logger.error("Init SaveData Error:" + Common.getExceptionMsg(e), e);
			result.setErrorInfo("Init SaveData Error:" + Common.getExceptionMsg(e));
		}

		return result;
	}

	/**
	 * Call order matters here: Init must succeed before unzipFile, and unzipFile must set
	 * toDBProcessInfo and startRow before the reader calls startDocument. The finally block closes
	 * the connection on every path after Init succeeds.
	 */
	public OpResult parserXml() {
		OpResult result = Init();
		if (!result.isSuccess()) {
			destroy();
			return result;
		}
		try {
			/* 执行文件解压 */
			OpTResult<String> resultInner = unzipFile(toDBFileInfo.getFileFullPath(), filedir);
			if (!resultInner.isSuccess()) {
				result.setErrorInfo(resultInner.getErrorInfo(), resultInner.getException());
				return result;
			}
			xmlPath = resultInner.getResult();

			logger.info("开始入库数据文件：" + toDBFileInfo.getFileRealName() + ", 本次处理起始条数：" + startRow);
			// batchRowCount is read here, before any retry lowers it, so it sets the size of the
			// batches the reader passes to dataHandler.
			result = XmlDataReader.read(xmlPath, batchRowCount, this);

			if (!result.isSuccess()) {
				// On failure, the current progress is written to the state file so that the next
				// run can resume from toDBProcessInfo's count.
				updateStateFile();
				if (result.getErrorInfo().equalsIgnoreCase("文件解析异常headers为空")) {
					FileUtil.deleteFile(xmlPath);
				}
			}
		} catch (Exception e) {
			result.setErrorInfo(Common.getExceptionMsg(e), e);
		} finally {
			destroy();
		}
		return result;
	}

	/**
	 * Returns the path of the extracted XML, or an error. A missing or empty gzip returns a result
	 * with no path and no error set here.
	 */
	public OpTResult<String> unzipFile(String zipFileFullPath, String outputDir) {
		OpTResult<String> result = new OpTResult<String>();
		File gzipf = new File(toDBFileInfo.getFileFullPath());
		if (!gzipf.exists() || gzipf.length() == 0) {
			// 文件不存在或文件长度为0时不处理
			return result;
		}
		String unzipFileFullPath = "";
		try {
			// The XML name is the gzip name cut at ".gz", so "data.xml.gz" gives "data.xml". A
			// name without ".gz" makes substring throw, and the catch turns that into an error
			// result.
			String xmlFileName = gzipf.getName().substring(0, gzipf.getName().indexOf(".gz"));
			unzipFileFullPath = Common.combineLocalPath(outputDir, xmlFileName);
			logger.info("解压目标文件:" + unzipFileFullPath);
			// Any earlier extraction is removed, so the file is always decompressed fresh.
			FileUtil.deleteFile(unzipFileFullPath);
			MessageInfoProxy.SysINFO(String.format(Messages.getString("SaveData.begin.unzip.file"), toDBFileInfo.getFileRealName()));
			FileOperator.gzipDecomPressing(gzipf, outputDir, xmlFileName, refeshTime);
			MessageInfoProxy.SysINFO(String.format(Messages.getString("SaveData.unzip.file.success"), toDBFileInfo.getFileRealName()));

			// Resume check: a readable state file is used only if it describes the same gzip.
			File stateFile = new File(stateFileFullPath);
			if (stateFile.exists()) {
				String txtContent = FileUtil.readTxtContent(stateFile);
				OpTResult<ToDBProcessInfo> innerResult = JsonUtil.jsonToObject(txtContent, ToDBProcessInfo.class);
				if (innerResult.isSuccess()) {
					this.toDBProcessInfo = (ToDBProcessInfo) innerResult.getResult();
					// Same modification time and byte size means the same file, so loading
					// continues from the committed count. Snapshot files keep startRow at 0.
					if (toDBProcessInfo.getZipFileLastModifyTime() == gzipf.lastModified()
							&& toDBProcessInfo.getFileSize() == gzipf.length()) // 判断压缩文件创建时间和文件大小
					{
						// 历史_Osnap文件每次都是整份入，不需要判断是否已入。
						if (prdType != PrdType.Snapshot)
							startRow = toDBProcessInfo.getCurrentCount(); // 起始ID，从0开始, 此值为已提交的行数
						result.setResult(unzipFileFullPath);
						return result;
					} else {
						// A changed gzip discards the old progress so that loading restarts from
						// zero.
						stateFile.delete();
						toDBProcessInfo = null;
					}

				}
			}

			// Reached on a first run, after a mismatch, or when the state JSON fails to parse; a
			// fresh state is written at once.
			if (toDBProcessInfo == null) {
				toDBProcessInfo = new ToDBProcessInfo(toDBFileInfo.getFileID(), gzipf.length(), gzipf.lastModified());
				updateStateFile();
			}

			result.setResult(unzipFileFullPath);

		} catch (Exception e) {

			String msg = String.format(Messages.getString("SaveData.unzip.file.fail"), toDBFileInfo.getFileRealName());
			msg += ":" + Common.getExceptionMsg(e);

			logger.error(msg, e);
			result.setErrorInfo(msg);
		}
		return result;
	}

	/**
	 * 执行xml文件数据分批入库
	 * 
	 * @param rowslist
	 * @param currentCount
	 *            提交总量
	 */
	public abstract OpResult updateTable(List<RowData> rowslist, int currentCount);

	/**
	 * Builds one SQLParam for each table field, in field order, reading values by upper-cased,
	 * trimmed name; absent columns give null values. For updates it leaves out clientAddDateField
	 * and OBJECT_ID, and updateTableByBatch appends the OBJECT_ID key parameter after these.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList<SQLParam> getRowsParameter(TableInfo tableInfo, RowData row, Boolean isUpdate) throws Exception {

		ArrayList<SQLParam> sqlParams = new ArrayList<SQLParam>();
		List<ProductField> fields = tableInfo.getFields();
		for (int i = 0; i < fields.size(); i++) {
			ProductField field = fields.get(i);
			String name = field.getFieldName().toUpperCase().trim();
			String value = row.getColumnValue(name);

			// 客户端数据入库时间，更新时不覆盖
			if (isUpdate && (name.equalsIgnoreCase(clientAddDateField) || name.equalsIgnoreCase("OBJECT_ID"))) {
				continue;
			}
			Integer sqlType = dataTypeMap.get(name);
			sqlParams.add(new SQLParam(name, value, sqlType, false));
		}

		return sqlParams;
	}

	/**
	 * 更新状态文件
	 */
	public void updateStateFile() {

		// File ID 0 never writes a state file, so such files cannot resume.
		if (toDBFileInfo.getFileID() == 0) {
			return;
		}
		OpTResult<String> result = JsonUtil.objectToJsonStr(toDBProcessInfo);
		if (!result.isSuccess()) {
			return;
		}
		FileUtil.WriteFile(result.getResult(), stateFileFullPath);

	}

	/**
	 * 更新文件处理记录
	 */
	public void updateFileRecord() {

		if (toDBFileInfo.getFileID() == 0) {
			return;
		}
		// Throttled: nothing happens until at least 120 seconds have passed since the last
		// feedback.
		long diff = System.currentTimeMillis() - lastFeedBackTime.getTime();
		if (diff / 1000 < 120) // 每2分钟回写一次
		{
			return;
		}

		updateStateFile();
		// The state file is refreshed every time the interval has passed, but a log entry needs a
		// rise of at least 10 points. With 4500 of 10000 rows, percent is 45; if the last report
		// was 38, the method returns without resetting the clock, so the next batch checks again.
		int percent = currentRow * 100 / iTotalRowCount;
		if (percent - lastFeedBackPercent < 10) // 进度每增长10%回写一次
		{
			return;
		}

		if (prdType == PrdType.History) {
			DataTransfer.instance.saveHisOPLog(toDBFileInfo.getProcuctName(), toDBFileInfo.getFileID(), true,
					HisDataDealStatus.ImportingToDB, percent, "");
		} else {
			String message = toDBFileInfo.getFileRealName() + "Already processed" + currentRow + "/" + iTotalRowCount
					+ " rows" + "(" + percent + ")%";
			DataTransfer.instance.saveOPLog(toDBFileInfo.getProcuctName(), "", toDBFileInfo.getFileID(),
					toDBFileInfo.getFileRealName(), true, LogTypes.DealProgress, message);
		}

		lastFeedBackPercent = percent;
		lastFeedBackTime = new Date();
	}

	// 同一主键只保留最后一条记录
	private List<RowData> MergeRecordlog(List<RowData> list) {

		// Walks backwards and removes earlier rows whose primary key was already seen, modifying
		// the caller's list in place. Keys A, B, A become B, A, with the last A kept.
		HashSet<String> hset = new HashSet<String>();
		for (int i = list.size() - 1; i >= 0; i--) {
			RowData rowRecord = list.get(i);
			if (hset.contains(rowRecord.getPrimaryKeyValue())) {
				list.remove(i);
			} else {
				hset.add(rowRecord.getPrimaryKeyValue());
			}
		}
		return list;
	}

	/**
	 * update数据，insert数据
	 * 
	 * @param list
	 * @param isRetry
	 */
	@SuppressWarnings("unused")
	public OpTResult<Integer> updateTableByBatch(List<RowData> list, boolean isRetry) {

		// Rows are merged by key, then each is classified as a delete, an update or an insert, and
		// parameters are set on lazily prepared statements. All statements run with executeBatch
		// after the loop. The caller's list is cleared in finally on every return, so it cannot be
		// reused afterwards.
		refreshTime();
		OpTResult<Integer> result = new OpTResult<Integer>();
		int dealed = 0;
		HashSet<String> updateDataMap = null;
		PreparedStatement pstmtInsert = null;
		PreparedStatement pstmtUpdate = null;
		PreparedStatement pstmtDelete = null;
		PreparedStatement pstmtsqldelete_c = null;
		PreparedStatement pstmtsqlinsert_c = null;

		// One row per key means no statement in the batch touches the same main-table row twice,
		// whatever order the batches run in.
		list = MergeRecordlog(list);

		PreparedStatement pstmt_log = null;

		String keyValue = "";
		try {

			// A single query finds which keys already exist, and that decides update or insert for
			// every non-delete row.
			updateDataMap = getExistsDataInDB(list);

			if (write_record_log) {
				pstmt_log = connection.prepareStatement(sqlrecordlog);
			}
			String schema_name = dbBase.getSchemaName();
			String table_name = tableNameNoSchema.toUpperCase();

			for (Iterator<RowData> it = list.iterator(); it.hasNext();) {
				RowData rowRecord = it.next();
				OperateType optype = OperateType.INSERT;
				String nowTime = sdf2.format(new Date());

				// 未指定OPMODE时按插入处理
				if (!rowRecord.containsColumn("OPMODE")) {
					// Filling in the default OPMODE and OPDATE here means they are also written by
					// getRowsParameter if the table has those fields.
					rowRecord.addColumnValue("OPMODE", String.valueOf(OperateType.INSERT.value()));
				}

				if (!rowRecord.containsColumn("OPDATE")) {
					rowRecord.addColumnValue("OPDATE", nowTime);
				}
				// The client op date is stamped only when the field is configured and the row
				// lacks it.
				if (!(StringHelper.isEmpty(clientOPDateField) || rowRecord.containsColumn(clientOPDateField))) {
					rowRecord.addColumnValue(clientOPDateField, nowTime);
				}

				// 添加MOpDate字段值
				if (useServerMOpDateField && !rowRecord.containsColumn("MOPDATE")) {
					// MOPDATE is stamped only when configuration asks for the server time and the
					// row brings none.
					rowRecord.addColumnValue("MOPDATE", sdf2.format(new Date()));
				}

				ArrayList<SQLParam> sqlParams = new ArrayList<SQLParam>();

				// The key statement parameter is always bound as VARCHAR named OBJECT_ID, while
				// existence checks use the type from dataTypeMap.
				keyValue = rowRecord.getPrimaryKeyValue();
				@SuppressWarnings("rawtypes")
				SQLParam keyParam = new SQLParam("OBJECT_ID", keyValue, Types.VARCHAR, false);
				String mode = rowRecord.getColumnValue("OPMODE");

				// OPMODE "2" deletes by key; every other value is an upsert, chosen by whether the
				// key exists in the database.
				if (mode.equalsIgnoreCase("2")) // 删除
				{
					if (pstmtDelete == null) {
						pstmtDelete = connection.prepareStatement(sqldelete);
					}
					sqlParams.clear();
					sqlParams.add(keyParam);
					dbBase.setParameter(pstmtDelete, sqlParams);
					optype = OperateType.DELETE;
					if (tableEntity.isNewsProduct() && isNeedExpandField) {
						if (pstmtsqldelete_c == null) {
							pstmtsqldelete_c = connection.prepareStatement(sqldelete_c);
						}
						sqlParams.clear();
						sqlParams.add(keyParam);
						dbBase.setParameter(pstmtsqldelete_c, sqlParams);
					}

				} else {
					// An update also rewrites the child rows: their old rows for the key are
					// deleted and the split values are inserted again.
					if (updateDataMap.contains(keyValue)) // UPDATE
					{
						if (pstmtUpdate == null) {
							pstmtUpdate = connection.prepareStatement(sqlupdate);
						}

						sqlParams.clear();
						sqlParams = getRowsParameter(tableEntity, rowRecord, true);
						sqlParams.add(keyParam);
						dbBase.setParameter(pstmtUpdate, sqlParams);
						optype = OperateType.UPDATE;

						if (tableEntity.isNewsProduct() && isNeedExpandField) {
							if (pstmtsqldelete_c == null) {
								pstmtsqldelete_c = connection.prepareStatement(sqldelete_c);
							}
							if (pstmtsqlinsert_c == null) {
								pstmtsqlinsert_c = connection.prepareStatement(sqlinsert_c);
							}
							updateChildTable(pstmtsqldelete_c, pstmtsqlinsert_c, rowRecord, sqlParams, keyParam);
						}
					} else // INSERT
					{
						// 入库后，该字段不空
						if (!StringHelper.isEmpty(clientAddDateField) && !rowRecord.containsColumn(clientAddDateField)) {
							// clientAddDateField is filled only on insert, and getRowsParameter
							// leaves it out on update, so the first load time is kept.
							rowRecord.addColumnValue(clientAddDateField, nowTime);
						}
						if (pstmtInsert == null) {
							pstmtInsert = connection.prepareStatement(sqlinsert);
						}
						sqlParams.clear();
						sqlParams = getRowsParameter(tableEntity, rowRecord, false);
						dbBase.setParameter(pstmtInsert, sqlParams);
						optype = OperateType.INSERT;
						if (tableEntity.isNewsProduct() && isNeedExpandField) {
							if (pstmtsqldelete_c == null) {
								pstmtsqldelete_c = connection.prepareStatement(sqldelete_c);
							}
							if (pstmtsqlinsert_c == null) {
								pstmtsqlinsert_c = connection.prepareStatement(sqlinsert_c);
							}

							updateChildTable(pstmtsqldelete_c, pstmtsqlinsert_c, rowRecord, sqlParams, keyParam);
						}
					}
				}

				// The record log gets key, schema, upper-cased table name and operation code;
				// setRecordLogPara does nothing when logging is off.
				setRecordLogPara(pstmt_log, keyValue, schema_name, table_name, optype);

				dealed++;
			}

			// Child deletes run before child inserts, so rows rebuilt by updateChildTable for a
			// key survive its own delete.
			if (pstmtUpdate != null) {
				pstmtUpdate.executeBatch();
			}
			if (pstmtInsert != null) {
				pstmtInsert.executeBatch();
			}
			if (pstmtDelete != null) {
				pstmtDelete.executeBatch();
			}
			if (pstmtsqldelete_c != null) {
				pstmtsqldelete_c.executeBatch();
			}
			if (pstmtsqlinsert_c != null) {
				pstmtsqlinsert_c.executeBatch();
			}

			if (write_record_log) {
				pstmt_log.executeBatch();
			}

			if (dbinterval > 0) {
				Common.sleep(dbinterval);
			}
			result.setResult(dealed);
		} catch (SQLException s) {
			// Only the first attempt gets repairs; each repaired or split retry passes isRetry
			// false, so no retry can recurse further.
			if (isRetry) {
				// MySQL error 1366 is raised for string values a column cannot store. Unencodable
				// characters become spaces and the whole batch is retried once.
				if (dbBase.getClass().equals(MySQL.class)) {
					if (s.getErrorCode() == 1366) // 存在无法插入的乱码则处理
					{
						if (handleErrorStringEncoding(list)) {
							return updateTableByBatch(list, false);
						}
					} else if (s.getErrorCode() == 1064) {
						// A MySQL syntax error (1064, SQLSTATE 42000) with UTF-8 configured
						// triggers quote and trailing-backslash cleanup and one batch retry.
						if (s.getSQLState().equalsIgnoreCase("42000")) // mysql中存在'的处理
						{
							if (ServerConfig.getInstance().getDbEncoding().equalsIgnoreCase("UTF-8")) {
								if (handleSingleQuoteMark(list)) {
									return updateTableByBatch(list, false);
								}
							}
						}

					}
				}

				// Column widening runs only when dbBase reports a length overflow and
				// AutoExpandField is on. In every case the batch then falls through to one-row
				// retries.
				if (dbBase.isFiledLengthExceeded(s)) {
					OpResult innerResult = doExpandFields(list);
					if (innerResult.isSuccess()) {
						MessageInfoProxy.SysINFO(String.format(Messages.getString("SaveData.expand.field.reprocess"), xmlPath));
					}
				}

				// Each row is retried alone with batchRowCount lowered to 1 until finally restores
				// it. The first failing row's error is returned, and the rows before it have
				// already been executed on the uncommitted connection.
				int oldBatchRowCount = batchRowCount;
				batchRowCount = 1; // 单批处理
				try {
					for (int i = 0; i < list.size(); i++) {
						List<RowData> newList = new ArrayList<RowData>();
						newList.add(list.get(i));
						OpTResult<Integer> retryResult = updateTableByBatch(newList, false);
						if (!retryResult.isSuccess()) {
							return retryResult;
						}
					}
					result.setResult(list.size());
					list.clear();
					return result;
				} finally {
					batchRowCount = oldBatchRowCount;
				}
			} else {
				String errorInfo = Common.getExceptionMsg(s) + ",errorCode:" + s.getErrorCode() + ",sqlState:"
						+ s.getSQLState();
				result.setErrorInfo("sql batch execution exception：" + errorInfo, s);
			}
		} catch (Exception e) {
			result.setErrorInfo("sql batch execution exception：" + Common.getExceptionMsg(e), e);
		} catch (Error e) {
			// Errors are also turned into a failed result instead of propagating, wrapped as an
			// Exception that carries their text.
			result.setErrorInfo("sql batch execution error：" + Common.getErrorMsg(e), new Exception(e.toString()));
		} finally {
			// The statements are cleared and closed in finally, so they are released whether the
			// batch succeeds, fails or is retried.
			if (list != null) {
				list.clear();
			}
			if (updateDataMap != null) {
				updateDataMap.clear();
			}
			clearPreparedStatement(pstmtInsert);
			clearPreparedStatement(pstmtDelete);
			clearPreparedStatement(pstmtUpdate);
			clearPreparedStatement(pstmtsqlinsert_c);
			clearPreparedStatement(pstmtsqldelete_c);
			clearPreparedStatement(pstmt_log);
		}
		return result;
	}

	// 删除子表记录后，按拆分字段重新写入子表
	@SuppressWarnings("unchecked")
	private void updateChildTable(PreparedStatement pstmtsqldelete_c, PreparedStatement pstmtsqlinsert_c, RowData rowRecord,
			ArrayList<SQLParam> sqlParams, SQLParam keyParam) throws Exception {
		// Binds the child delete for this key, then adds one child insert for each piece of each
		// expanded column.
		sqlParams.clear();
		sqlParams.add(keyParam);
		dbBase.setParameter(pstmtsqldelete_c, sqlParams);
		List<ProductField> fields = childTableEntity.getFields();
		for (String clum : rowRecord.cols.keySet()) {
			if (expandFields.contains(clum.toUpperCase())) {
				// Pieces are split on "|", and each piece into code and note by splitLable. With
				// column TAGS = "A1:Alpha|B2:Beta", the child rows are [key, TAGS, A1, Alpha] and
				// [key, TAGS, B2, Beta].
				String[] codeList = rowRecord.getColumns().get(clum).split("\\|");
				for (String str : codeList) {
					List<String> code_Note = splitLable(str);
					// A piece whose code or note is longer than 100 characters is logged and
					// skipped, and the other pieces are still written.
					if ((code_Note.get(0).toCharArray().length > 100) || (code_Note.get(1).toCharArray().length > 100)) {
						logger.info("字段超长: " + code_Note.get(0) + "\n" + code_Note.get(1));
						logger.info("跳过");
					} else {
						code_Note.add(0, clum.toUpperCase());
						// After the two inserts at index 0, the list reads key, column name, code,
						// note.
						code_Note.add(0, (String) keyParam.getValue());
						RowData row = new RowData();
						row.cols = new HashMap<String, String>();

						// The values are mapped to child fields by position, so the field order
						// from NEWS_CHILD_TABLE.xml must match key, column, code, note.
						for (int i = 0; i < fields.size(); i++) {
							row.cols.put(fields.get(i).getFieldName(), code_Note.get(i));
						}
						sqlParams = getRowsParameter(childTableEntity, row, false);
						dbBase.setParameter(pstmtsqlinsert_c, sqlParams);
					}
				}
			}
		}
	}

	/**
	 * Splits a "code:note" label into code and note. "abc" gives ["", "abc"], ":" gives ["", ""],
	 * ":x" gives ["", ":x"], "x:" gives ["x:", ""], and "a:b" gives ["a", "b"].
	 */
	private List<String> splitLable(String str) {
		List<String> result = new ArrayList<String>();

		int index = str.indexOf(":");
		if (index == -1) {
			result.add("");
			result.add(str);
		} else if (index == 0 && str.length() == 1) {
			// 保证不溢出
			result.add("");
			result.add("");
		} else if (index == 0 && str.length() != 1) {
			// 不溢出的情况下
			result.add("");
			result.add(str);
		} else if (index == (str.length() - 1)) {
			result.add(str);
			result.add("");
		} else {
			for (String string : str.split(":")) {
				result.add(string);
			}
		}

		return result;
	}

	/**
	 * Builds one query that ORs an OBJECT_ID condition for each row and returns the keys found. A
	 * key absent from the result means insert.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private HashSet<String> getExistsDataInDB(List<RowData> list) throws Exception {
		@SuppressWarnings("rawtypes")
		ArrayList<SQLParam> queryList = new ArrayList<SQLParam>(list.size());
		ArrayList<String> queryKey = new ArrayList<String>();
		queryKey.add("OBJECT_ID");
		for (int i = 0; i < list.size(); i++) {
			RowData rowRecord = list.get(i);
			Integer sqlType = dataTypeMap.get("OBJECT_ID");
			queryList.add(new SQLParam("OBJECT_ID", rowRecord.getPrimaryKeyValue(), sqlType, false));
		}

		String querySql = dbBase.buildQuerySQL(tableName, queryKey, "OR", queryList);
		HashSet<String> hset = getUpdateDataMap(querySql, queryList);
		queryList.clear();
		queryKey.clear();
		return hset;
	}

	/**
	 * Runs the query and collects OBJECT_ID strings. The result set and statement are closed even
	 * when the query throws.
	 */
	public HashSet<String> getUpdateDataMap(String querySql, @SuppressWarnings("rawtypes") ArrayList<SQLParam> queryList)
			throws Exception {
		HashSet<String> dataMap = new HashSet<String>();
		ResultSet rSet = null;
		PreparedStatement psmt = null;

		try {
			psmt = dbBase.getPStatement(querySql, queryList);
			rSet = psmt.executeQuery();

			while (rSet.next()) {
				dataMap.add(rSet.getString("OBJECT_ID"));
			}
		} finally {
			DBBase.close(rSet);
			DBBase.close(psmt);
		}
		return dataMap;
	}

	/**
	 * The parameter order is key, schema, table, operation code, which must match the record-log
	 * SQL from createUpdateRecordLogSQL. Each call queues one batch entry.
	 */
	@SuppressWarnings("deprecation")
	private OpResult setRecordLogPara(PreparedStatement pstmt_log, String keyVal, String schemaName, String tableName,
			OperateType opType) throws SQLException {
		OpResult result = new OpResult();
		if (!this.write_record_log) {
			return result;
		}
		pstmt_log.setString(1, keyVal);
		pstmt_log.setString(2, schemaName);
		pstmt_log.setString(3, tableName);
		pstmt_log.setString(4, String.valueOf(opType.value()));
		pstmt_log.addBatch();

		return result;
	}

	/**
	 * 资源回收，异常捕获
	 * 
	 * @param pstmt
	 */
	private void clearPreparedStatement(PreparedStatement pstmt) {
		// Failures while clearing or closing are logged, not thrown, so one bad statement cannot
		// stop the others being released.
		try {
			if (pstmt != null) {
				pstmt.clearParameters();
				DBBase.close(pstmt);
				pstmt = null;
			}
		} catch (Exception e) {
			logger.error("数据库操作资源回收异常", e);
		}
	}

	/**
	 * Scans text-typed fields other than OBJECT_ID and replaces each character the target charset
	 * cannot encode with a space. The charset is UTF-8 for nvarchar fields and the configured DB
	 * encoding otherwise. Returns true if any value changed, which is what allows the retry.
	 */
	private boolean handleErrorStringEncoding(List<RowData> list) {
		boolean valueReplaced = false;
		boolean anyValueReplaced = false;

		Charset configCharset = Charset.forName(ServerConfig.getInstance().getDbEncoding());
		Charset utf8Charset = Charset.forName("UTF-8");
		Charset localCharset = null;

		for (int i = 0; i < list.size(); i++) {
			RowData row = list.get(i);
			List<ProductField> fields = tableEntity.getFields();
			for (int k = 0; k < fields.size(); k++) {
				ProductField field = fields.get(k);
				String name = field.getFieldName().toUpperCase().trim();
				String value = row.getColumnValue(name);
				Integer sqlType = dataTypeMap.get(name);	
				localCharset =field.getIsNvarchar()?utf8Charset:configCharset;
				if (value != null && !name.equalsIgnoreCase("OBJECT_ID") && (sqlType == Types.CLOB
						|| sqlType == Types.VARCHAR || sqlType == Types.NVARCHAR || sqlType == Types.NCLOB)) {
					StringBuilder newString = new StringBuilder();
					valueReplaced = false;
					for (int l = 0; l < value.length(); l++) {
						char c = value.charAt(l);
						// The check is per character, so each unencodable character costs one
						// space and the string length is kept.
						if (!localCharset.newEncoder().canEncode(c)) {
							newString.append(" ");
							valueReplaced = true;
						} else {
							newString.append(c);
						}
					}
					if (valueReplaced) {
						row.addColumnValue(name, newString.toString());
						anyValueReplaced = true;
					}
				}
			}
		}
		return anyValueReplaced;
	}

	/**
	 * 处理sql中的'和\
	 * 
	 * @param list
	 * @return
	 */
	private boolean handleSingleQuoteMark(List<RowData> list) {
		// Same field filter as handleErrorStringEncoding. Trailing backslashes are stripped, and
		// each ASCII apostrophe becomes a typographic left quote; for example, the value it's
		// followed by one backslash becomes it‘s.
		boolean anyValueReplaced = false;
		for (int i = 0; i < list.size(); i++) {
			RowData row = list.get(i);
			List<ProductField> fields = tableEntity.getFields();
			for (int k = 0; k < fields.size(); k++) {
				ProductField field = fields.get(k);
				String name = field.getFieldName().toUpperCase().trim();
				String value = row.getColumnValue(name);
				Integer sqlType = dataTypeMap.get(name);
				if (value != null && !name.equalsIgnoreCase("OBJECT_ID") && (sqlType == Types.CLOB
						|| sqlType == Types.VARCHAR || sqlType == Types.NVARCHAR || sqlType == Types.NCLOB)) {

					while (value.endsWith("\\")) {
						value = value.substring(0, value.length() - 1);
						anyValueReplaced = true;
					}

					String newValue = "";

					newValue = value.replace("'", "‘");

					if (!newValue.equalsIgnoreCase(value) || anyValueReplaced) {
						row.addColumnValue(name, newValue);
						anyValueReplaced = true;
					}
				}
			}
		}
		return anyValueReplaced;
	}

	/**
	 * Does nothing and reports success unless AutoExpandField is on; otherwise TableFieldsExpander
	 * compares the rows against tableEntity through dbBase.
	 */
	private OpResult doExpandFields(List<RowData> rowList) {
		OpResult result = new OpResult();

		if (!ServerConfig.getInstance().getAutoExpandField()) {
			return result;
		}

		TableFieldsExpander tfExpander = new TableFieldsExpander(dbBase, toDBFileInfo.getProcuctName(), rowList,
				tableEntity);
		result = tfExpander.execute();
		if (result.isSuccess()) {

			MessageInfoProxy.PdINFO(String.format(Messages.getString("TableStruct.field.expand.success"),
					toDBFileInfo.getProcuctName()));
		}
		return result;
	}

	// 从配置文件读取需要拆分的字段名
	private OpResult loadExpandFields(File file) {
		OpResult result = new OpResult();

		// Names are added to any existing set, so a repeated call never drops earlier names. A
		// parse failure returns an error that Init does not check.
		if (expandFields == null) {
			expandFields = new HashSet<String>();
		}

		OpTResult<Document> documentResult = XMLOperater.getDocument(file);

		if (!documentResult.isSuccess()) {
			result.setErrorInfo(documentResult.getErrorInfo(), documentResult.getException());
			return result;
		}

		Document document = documentResult.getResult();
		Element root = document.getDocumentElement();

		// Field names are the child elements of the first NeedExpandNewsFields element,
		// upper-cased so that they match the column check in updateChildTable.
		List<Element> nodeList = XMLOperater
				.getChildElements((Element) root.getElementsByTagName("NeedExpandNewsFields").item(0));
		for (int i = 0; i < nodeList.size(); i++) {
			Element element = nodeList.get(i);
			String fieldName = XMLOperater.getNodeValue(element);
			expandFields.add(fieldName.toUpperCase());
		}

		return result;
	}

	/**
	 * 入库处理完成后清理临时解压文件
	 */
	public void clear() {
		// The extracted XML and the resume state file are removed first, whatever happens to the
		// gzip.
		FileUtil.deleteFile(xmlPath);
		FileUtil.deleteFile(stateFileFullPath); // 删除断点续入记录文件

		if (!sourceZipFile.exists()) {
			return;
		}

		// Extra-load files keep their gzip in place.
		if (this.additionalfile2db) {
			return;
		}

		// With backups kept, the gzip moves to the backup directory under the product name,
		// replacing a file of the same name there. A failed move is only logged.
		if (ServerConfig.getInstance().getKeepBackFileDays() > 0) // 转移到备份目录
		{
			String userback = AppConfig.getInstance().getFileBackDir();
			String backUpFileDir = userback + File.separator + toDBFileInfo.getProcuctName();
			FileUtil.createDirectory(backUpFileDir);
			try {
				File backFile = new File(backUpFileDir + File.separator + sourceZipFile.getName());
				// @delete zip file at first to avoid file can not exists at
				// same time;
				FileOperator.delete(backFile);
				// @move file to back folder;
				FileUtils.moveFile(sourceZipFile, backFile);
			} catch (Exception e) {
				logger.error("备份文件失败:" + Common.getExceptionMsg(e));
			}
		} else {
			FileUtil.deleteFile(sourceZipFile); // 不备份，直接删除
		}
	}

	/**
	 * Static variant with the same backup-or-delete rule for a history gzip, without touching an
	 * XML or state file.
	 */
	public static void clearHisFile(String productName, String xmlgzPath) {

		File sourceZipFile = new File(xmlgzPath);
		if (!sourceZipFile.exists()) {
			return;
		}

		if (ServerConfig.getInstance().getKeepBackFileDays() > 0) // 转移到备份目录
		{
			String userback = AppConfig.getInstance().getFileBackDir();
			String backUpFileDir = userback + File.separator + productName;
			FileUtil.createDirectory(backUpFileDir);
			try {

				File backFile = new File(backUpFileDir + File.separator + sourceZipFile.getName());
				// @delete zip file at first to avoid file can not exists at
				// same time;
				FileOperator.delete(backFile);
				// @move file to back folder;
				FileUtils.moveFile(sourceZipFile, backFile);
			} catch (Exception e) {
				logger.error("备份文件失败:" + Common.getExceptionMsg(e));
			}
		} else {
			FileUtil.deleteFile(xmlgzPath); // 不备份，直接删除
		}
	}

	/**
	 * 销毁已使用的一些资源
	 */
	public void destroy() {

		// The type map is emptied and the connection closed. After this, the record helpers and
		// updateTableByBatch cannot run until Init opens a new connection.
		if (dataTypeMap != null) {
			dataTypeMap.clear();
		}

		DBBase.close(connection);
		connection = null;
	}

	/**
	 * Writes the update log row through PdUpdateWriter on this connection. Any failure rolls back
	 * and is only logged.
	 */
	protected void recordPDUPDATE_LOG(String msg) {
		try {
			PdUpdateWriter writer = new PdUpdateWriter();

			writer.updateCurFile(connection, tableNameNoSchema, toDBFileInfo.getFileRealName(), msg, createTime);
			// The commit covers every batch still pending on this connection, not only the log
			// row.
			connection.commit();
		} catch (Exception ec) {
			rollback();
			logger.error("记录WIND_PDUPDATE_LOG更新日志异常！");
			logger.error(Common.getExceptionMsg(ec), ec);
		}
	}

	/**
	 * 数据回滚
	 */
	private void rollback() {
		// Rolls back everything uncommitted on the connection; a failure here is only logged.
		try {
			connection.rollback();
		} catch (Exception e1) {
			logger.error("数据回滚异常！", e1);
		}
	}

	/**
	 * Skipped unless WriteRecordDB is configured; writes the file name, create time and
	 * currentRow, then commits like recordPDUPDATE_LOG.
	 */
	protected void recordDB() {

		if (!ServerConfig.getInstance().getWriteRecordDB()) {
			return;
		}

		RecordDBWritter writter = new RecordDBWritter();

		try {
			writter.insertCurDBFile(connection, tableNameNoSchema, toDBFileInfo.getFileRealName(), "", createTime,
					currentRow);
			connection.commit();
		} catch (Exception ec) {
			rollback();
			logger.error("记录Record_DB更新日志异常！");
			logger.error(Common.getExceptionMsg(ec), ec);
		}
	}

	/**
	 * Called at the start of each batch and of updateTableByBatch, so a long load keeps its last
	 * active time current.
	 */
	protected void refreshTime() {
		if (this.refeshTime == null) {
			return;
		}
		this.refeshTime.refreshLastActiveTime();
	}

	public String getPlanDate() {
		return planDate;
	}

	public void setPrdType(PrdType type) {
		prdType = type;
	}

	public void setRefeshTime(IRefreshTime refeshTime) {
		this.refeshTime = refeshTime;
	}

}
