/*
 * Holds one product's table structure: its field list, its real and temporary table names and its
 * child table name. The field list is read from an XML structure file kept per root product; if
 * that file is missing or empty it is first fetched from the server and written out. The
 * four-argument constructor then optionally reconciles those fields with the columns of the real
 * database table, creating the table and child table if needed. The table names come from the
 * product name via TableMapInfo, a TMP_ prefix for temporary tables and the configured schema.
 */
package cn.com.selmetix.filesync.client.cache;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.CharReplaceInfo;
import cn.com.selmetix.filesync.client.config.DBConfigInfo;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.config.TableMapInfo;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.enums.DBTypes;
import cn.com.selmetix.filesync.client.operate.TableCheck;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.filesync.helper.xml.XMLOperater;
import cn.com.selmetix.filesync.server.intf.model.ProductField;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 表结构信息
 *
 */
public class TableInfo {

    private String productName;//产品名称
    /**
     * The product name with its last "-" and everything after it removed; it names the structure
     * directory, the XML file and the server lookup.
     */
    private String rootProductName;
    /**
     * Number of passes validateTableXML makes before giving up.
     */
    private final int retry = 3;
    private Logger logger = Logger.getLogger(TableInfo.class);
    /**
     * Replaced wholesale by loadFieldsFromFile, SetFields and the reconciling constructor, never
     * edited in place here.
     */
    private List<ProductField> fields = new ArrayList<ProductField>();
    private List<String> primaryKey = new ArrayList<String>();

    /**
     * Set to true once any loaded field name contained a key of the CharReplaceInfo map; nothing
     * in this class resets it.
     */
    private boolean replaceChar = false;
    private boolean isTmpTable = false;
    /**
     * Decides whether getFiledsFromRealDBTable also creates the child table, so it must be set
     * before that call.
     */
    private boolean isNewsProduct = false;

    /**
     * 将字典中的字段转换为数据库字段
     *
     * @return
     */
    public List<ProductField> convertToDBFieldList(List<ProductField> dicFieldList) {
        // Created without a connection; here it only converts field types.
        DBBase dbase = DBFactory.getDBInstance(null);
        List<ProductField> convertFields = new ArrayList<ProductField>();
        for (ProductField productField : dicFieldList) {
            // The output keeps the input's order, with one converted field for each input field.
            convertFields.add(dbase.convertToDBField(productField));
        }
        return convertFields;
    }


    public boolean isReplaceChar() {
        return replaceChar;
    }

    public boolean isNewsProduct() {
        return isNewsProduct;
    }


    public void setNewsProduct(boolean sval) {
        isNewsProduct = sval;
    }

    public boolean IsTmpTable() {
        return isTmpTable;
    }

    public void SetFields(List<ProductField> productFields) {
        this.fields = productFields;
    }


    /**
     * 去掉产品名称中最后一个"-"及之后的部分，得到根产品名称
     *
     * @param product
     * @return
     */
    public static String getRootProductName(String product) {
        // Cuts at the last "-" only, keeping the original casing, e.g. "STOCK-QUOTE-A" becomes
        // "STOCK-QUOTE" and "QUOTE" stays unchanged.
        String tableName = product;
        String upTableName = product.toUpperCase();
        int index = upTableName.lastIndexOf("-");
        if (index > -1) {
            tableName = tableName.substring(0, index);
        }

        return tableName;
    }


    /**
     * 加载TableInfo
     *
     * @param productName
     * @param isTmpTable
     */
    public TableInfo(String productName, boolean isTmpTable) {
        // Sets only the names; fields stays empty until a load method or SetFields is called.
        this.productName = productName;
        this.isTmpTable = isTmpTable;//临时表不改名字，只是加一个前缀
        this.rootProductName = getRootProductName(this.productName);
    }


    /**
     * Loads fields from the XML file and, when real is true, narrows them to the columns present
     * in the real table; any load failure is thrown as an Exception carrying the error text.
     */
    public TableInfo(String productName, boolean real, boolean isTmpTable, boolean isNewsProduct) throws Exception {
        this(productName, isTmpTable);
        //从表结构文件中获取字段列表
        OpResult result = initFromTableStructXml();
        if (!result.IsSuccess()) {
            throw new Exception(result.getErrorInfo());
        }

        // With real false, the XML fields are kept as loaded and isNewsProduct keeps its default
        // false.
        if (!real) {
            return;
        }

        // Must come before the table read below, which uses this flag to decide on the child
        // table.
        setNewsProduct(isNewsProduct);
        //从真实表中读取字段
        OpTResult<List<ProductField>> dbResult = getFiledsFromRealDBTable(true);
        if (!dbResult.IsSuccess()) {
            throw new Exception(dbResult.getErrorInfo());
        }

        try {
            List<ProductField> dbFields = dbResult.getResult();
            // If the table has no columns, the XML-loaded fields are kept unchanged.
            if ((dbFields == null) || dbFields.size() == 0) {
                return;
            }

            DBBase dbase = DBFactory.getDBInstance(null);
            // The XML fields are converted to DB types, then matched to DB columns by name,
            // ignoring case. A matched DB column replaces its XML field, XML fields with no column
            // are dropped, extra DB columns are ignored, and the order follows the XML.
            List<ProductField> convertFields = convertToDBFieldList(fields);
            List<ProductField> oraclClobOrLongFields = new ArrayList();
            List<ProductField> newFields = new ArrayList();
            Boolean isOracle = DBConfigInfo.getInstance().getDBType() == DBTypes.Oracle;

            for (int i = 0; i < convertFields.size(); i++) {
                ProductField fileField = convertFields.get(i);
                for (int j = 0; j < dbFields.size(); j++) {
                    ProductField dbField = dbFields.get(j);
                    if (fileField.getFieldName().equalsIgnoreCase(dbField.getFieldName())) {
                        fileField = dbField;
                        // On Oracle, big columns are collected apart and appended last, e.g. XML
                        // order A, CONTENT (clob), B gives A, B, CONTENT.
                        if (isOracle && dbase.isBigColumn(dbField)) {
                            oraclClobOrLongFields.add(fileField);
                        } else {
                            newFields.add(fileField);
                        }
                        break;
                    }
                }
            }

            if (oraclClobOrLongFields.size() > 0) {
                newFields.addAll(oraclClobOrLongFields);
            }

            this.fields = newFields;

        } catch (Exception ec) {
            // An error while merging is only logged; fields then keep the XML-loaded list.
            logger.error(ec);
        }

    }

    /**
     * 不做任何初始化
     */
    public TableInfo(String productName, boolean real, boolean isTmpTable) {
    }

    /**
     * 从表结构xml文件中获取字段根信息
     *
     * @return
     */
    private OpResult initFromTableStructXml() {
        // Path is fileInfoDir/root/root.xml, e.g. ".../STOCK-QUOTE/STOCK-QUOTE.xml".
        String filepath = this.getProductTableStructDir() + File.separator + this.rootProductName + ".xml";
        File file = new File(filepath);
        //IF XML 不存在或者文件大小为0，那么从接口重新获取一次表结构，并更新表结构XML文件
        OpResult validResult = validateTableXML(file);
        if (!validResult.IsSuccess()) {
            return validResult;
        }
        //从文件加载字段
        return this.loadFieldsFromFile(file);
    }


    /**
     * 从真实表中读取字段信息
     *
     * @param wantRetry 未使用
     * @return
     */
    private OpTResult<List<ProductField>> getFiledsFromRealDBTable(boolean wantRetry) {
        OpTResult<List<ProductField>> result = new OpTResult<>();
        String tableName = this.getRealTableName();
        try {
            // Declared outside the inner try so the finally block can close it on every path,
            // including the early error returns.
            Connection connection = null;
            try {
                connection = ConnectionFactory.getConnection();
                // Auto-commit is off, so the table creation and column read are committed together
                // at the end.
                connection.setAutoCommit(false);
                DBBase dbase = DBFactory.getDBInstance(connection);
                //如果表不存在，那么创建表结构
                if (!dbase.isTableExists(tableName)) {
                    OpTResult<Boolean> innerResult = TableCheck.createTable(this.productName, this.isTmpTable);
                    if (!innerResult.isSuccess()) {
                        result.setErrorInfo("failed to create table:" + tableName + ", error:" + innerResult.getErrorInfo());
                        return result;
                    }
                }

                //新闻类产品且配置需要展开新闻字段时，创建子表
                if (this.isNewsProduct && ServerConfig.getInstance().getNeedExpandNewsField()) {
                    String childTableName = this.getChildTableName();
                    OpTResult<Boolean> innerResult = TableCheck.createChildTable(childTableName, this.isTmpTable);
                    if (!innerResult.isSuccess()) {
                        result.setErrorInfo("failed to create child table:" + childTableName + ", error:" + innerResult.getErrorInfo());
                        return result;
                    }
                }

                List<ProductField> fieldList = dbase.getCurTableFields(tableName);
                result.setResult(fieldList);
                connection.commit();
            } finally {
                DBBase.close(connection);
            }
            return result;
        } catch (Exception ec) {
            // Any exception, including one from getting the connection, becomes the error text and
            // leaves no result list.
            result.setErrorInfo("failed to get local db tablestruct:" + Common.getExceptionMsg(ec));
        }
        return result;
    }


    public String getChildTableName() {

        String currentTbName = this.getRealTableNameWithNoOwner();

        // Keeps the name at most 30 characters: a 35-character name is cut to its first 28, then
        // "_C" is added; a shorter name just gets "_C".
        if (currentTbName.length() > 28) {
            currentTbName = currentTbName.substring(0, 28);
            return currentTbName + "_C";
        } else {
            return currentTbName + "_C";
        }

    }


    /**
     * 检查表结构XML文件，如果文件大小等于0或者文件不存在，那么从服务端重新获取表结构
     *
     * @param file 表结构XML文件
     * @return
     */
    public OpResult validateTableXML(File file) {
        // Makes up to retry passes; a pass that finds a usable file returns at once with the
        // current result.
        OpResult result = new OpResult();
        for (int i = 0; i < retry; i++) {
            try {
                if (file.exists() && file.length() > 0) {
                    return result;
                }
                // In Data2DbOnly mode nothing is downloaded, so each remaining pass only checks
                // the file again, with no wait, and then fails with this error.
                if (AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly) {
                    result.setErrorInfo("表结构文件不存在或者大小为0!");
                    continue;
                }
                //从服务端获取表结构
                OpTResult<List<ProductField>> fieldListOpTResult = DataDownloader.instance.getTableInfo(this.rootProductName);
                if (fieldListOpTResult.isSuccess()) {
                    List<ProductField> list = fieldListOpTResult.getResult();
                    if (list.size() > 0) {
                        boolean hasPrimaryKey = false;
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        dbf.setIgnoringElementContentWhitespace(false);
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document document = db.newDocument();
                        Element tableElement = document.createElement("TableInfo");
                        document.appendChild(tableElement);
                        Element fieldsElement = document.createElement("Fields");
                        tableElement.appendChild(fieldsElement);
                        // Builds TableInfo/Fields/Field, with the field name as text and type,
                        // size, scale, precision, NChar flag and description as attributes; this
                        // is the layout loadFieldsFromFile reads back.
                        for (int j = 0; j < list.size(); j++) {
                            ProductField field = list.get(j);
                            Element e = document.createElement("Field");
                            e.setTextContent(field.getFieldName());
                            e.setAttribute("dataType", field.getFieldType());
                            e.setAttribute("columnSize", String.valueOf(field.getColumnSize()));
                            e.setAttribute("scale", String.valueOf(field.getScale()));
                            e.setAttribute("precision", String.valueOf(field.getPrecision()));
                            e.setAttribute("isNChar", field.getIsNvarchar() ? "1" : "0");
                            e.setAttribute("desc", field.getDesc());
                            // OBJECT_ID must appear, in any case, or nothing is saved and the next
                            // pass starts without a pause.
                            if (!hasPrimaryKey) {
                                hasPrimaryKey = field.getFieldName().equalsIgnoreCase("OBJECT_ID");
                            }
                            fieldsElement.appendChild(e);
                        }

                        if (!hasPrimaryKey) {
                            result.setErrorInfo("表结构中不存在主键字段：OBJECT_ID");
                            continue;
                        }

                        // After a save, the next pass finds the file and returns the save result;
                        // on the last pass the loop ends and returns it directly.
                        result = XMLOperater.saveDocument(document, this.getProductTableStructDir(), this.rootProductName + ".xml");
                    } else {
                        result.setErrorInfo("表结构中不存在有效的字段信息");
                    }
                } else {
                    result.setErrorInfo(fieldListOpTResult.getErrorInfo(), fieldListOpTResult.getException());
                }

            } catch (Exception e) {
                // Only an exception on the final pass replaces the error text; earlier ones keep
                // what the result already held.
                if (i >= retry - 1) {
                    result.setErrorInfo("获取表结构数据文件失败：" + rootProductName);
                }

                // A 100 ms pause follows only exceptions, not failed server replies.
                Common.sleep(100);
            }
        }
        return result;
    }

    public OpResult loadFieldsFromFile(File file) {
        // Treats the product as non-news, so the sync fields are appended.
        return loadFieldsFromFile(file, false);
    }


    /**
     * 从xml中加载field信息
     *
     * @param file
     * @return
     */
    public OpResult loadFieldsFromFile(File file, boolean isNewsProduct) {
        OpResult result = new OpResult();
        // Holds upper-case names already added, so each sync field below is added at most once.
        HashSet<String> fieldNames = new HashSet<String>();

        OpTResult<Document> documentResult = XMLOperater.getDocument(file);
        if (!documentResult.isSuccess()) {
            result.setErrorInfo(documentResult.getErrorInfo(), documentResult.getException());
            return result;
        }

        Document document = documentResult.getResult();
        Element fieldsNode = (Element) document.getElementsByTagName("Fields").item(0);

        List<ProductField> fileFields = new ArrayList<ProductField>();

        List<Element> nodeList = XMLOperater.getChildElements(fieldsNode);

        for (int i = 0; i < nodeList.size(); i++) {
            Element element = nodeList.get(i);
            // The trimmed text is the field name; every key of the char map it contains is
            // replaced, and replaceChar is flagged.
            String fieldName = XMLOperater.getNodeValue(element).trim();
            Set<String> set = CharReplaceInfo.getCharMap().keySet();
            for (String key : set) {
                if (fieldName.contains(key)) {
                    this.replaceChar = true;
                    fieldName = fieldName.replace(key, CharReplaceInfo.getCharMap().get(key));
                }
            }
            String dataType = element.getAttribute("dataType");
            String columnSize = element.getAttribute("columnSize");
            // A columnSize that is not an integer throws NumberFormatException out of this method.
            int cSize = Integer.parseInt(columnSize);
            //如果不是GBK需要修改columSize
            if (!ServerConfig.getInstance().getDbEncoding().equalsIgnoreCase("GBK") && DBConfigInfo.getInstance().getDBType() != DBTypes.MySql && dataType.equalsIgnoreCase("STRING") && !fieldName.equalsIgnoreCase("OBJECT_ID") && !fieldName.equalsIgnoreCase("OPMODE")) {
                //长度放大1.5倍并四舍五入，再向上取整到10或100的倍数
                double iColumn = (double) cSize * 1.5;
                // Enlarges only STRING fields other than OBJECT_ID and OPMODE, when the DB
                // encoding is not GBK and the DB is not MySQL. Size is multiplied by 1.5, rounded,
                // then raised to the next multiple of 10 below 100, or of 100 otherwise. So 50
                // becomes 75 then 80, 40 becomes 60 then 70, 60 becomes 90 then 100, and 200
                // becomes 300 then 400; an exact multiple still moves up.
                cSize = (int) Math.round(iColumn);
                if (cSize < 100) {
                    cSize = (cSize / 10 + 1) * 10;
                } else {
                    cSize = (cSize / 100 + 1) * 100;
                }
            }
            // A missing or unparsable scale or precision counts as 0.
            int scale = TypeConverter.toInt(element.getAttribute("scale"), 0);
            int precision = TypeConverter.toInt(element.getAttribute("precision"), 0);

            String desc = element.getAttribute("desc");
            // Names are stored upper case, after character replacement.
            ProductField field = new ProductField(fieldName.toUpperCase(), dataType, cSize, scale, precision);
            field.setDesc(desc);

            String isNChar = element.getAttribute("isNChar");
            // The NChar flag is set only when the attribute is present; "1" in any case means
            // true.
            if (!StringHelper.isEmpty(isNChar)) {
                field.setNvarchar(isNChar.equalsIgnoreCase("1"));
            }

            fieldNames.add(fieldName.toUpperCase());
            fileFields.add(field);

        }

        //补充同步字段
        if (!isNewsProduct) {
            ProductField field;
            String fName;
            // Sync fields are added only if the file yielded at least one field, so an empty file
            // leaves the list empty.
            if (!fieldNames.isEmpty() && !fieldNames.contains("OPDATE")) {
                field = new ProductField("OPDATE", "datetime", 1, 0, 0);
                fieldNames.add("OPDATE".toUpperCase());
                fileFields.add(field);
            }
            if (!fieldNames.isEmpty() && !fieldNames.contains("OPMODE")) {
                field = new ProductField("OPMODE", "string", 1, 0, 0);
                fieldNames.add("OPMODE".toUpperCase());
                fileFields.add(field);
            }

            if (!fieldNames.isEmpty()) {
                //更新时间字段名从Config读取
                fName = ServerConfig.getInstance().getClientOPDateField();
                if (!StringHelper.isEmpty(fName)) {
                    fName = fName.trim();
                    // The lookup uses the trimmed name in upper case, matching the upper-case
                    // names stored in the set.
                    if (!fieldNames.contains(fName.toUpperCase())) {
                        field = new ProductField(fName, "datetime", 1, 0, 0);
                        fieldNames.add(fName.toUpperCase());
                        fileFields.add(field);
                    }
                }
            }

            if (!fieldNames.isEmpty()) {
                //新增时间字段名从Config读取
                fName = ServerConfig.getInstance().getClientAddDateField();
                if (!StringHelper.isEmpty(fName)) {
                    fName = fName.trim();
                    if (!fieldNames.contains(fName.toUpperCase())) {
                        field = new ProductField(fName, "datetime", 1, 0, 0);
                        fieldNames.add(fName.toUpperCase());
                        fileFields.add(field);
                    }
                }
            }

            if (!fieldNames.isEmpty()) {
                //配置使用服务器MOPDATE时补充该字段
                fName = "MOPDATE";
                // MOPDATE is added only when the config asks to use the server's MOPDATE and it is
                // not already present.
                if (ServerConfig.getInstance().getUseServerMOpDate() && !fieldNames.contains(fName)) {
                    field = new ProductField(fName, "datetime", 1, 0, 0);
                    fieldNames.add(fName.toUpperCase());
                    fileFields.add(field);
                }
            }
        }
        fieldNames.clear();
        // The new list replaces the old one; the result carries no error once the document has
        // parsed.
        this.fields = fileFields;
        return result;
    }

    public List<ProductField> getFields() {
        return fields;
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }


    public void setPrimaryKey(List<String> primaryKey) {
        this.primaryKey = primaryKey;
    }


    /**
     * 获取真实的表名称
     *
     * @return
     */
    public String getRealTableName() {
        // A mapped name that already contains "." is returned as is; otherwise the configured
        // schema is prefixed, e.g. schema "SYNC" and name "QUOTE" give "SYNC.QUOTE".
        String mtbname = getRealTableNameWithNoOwner();
        if (mtbname.indexOf(".") > -1) {
            return mtbname;
        }

        if (StringHelper.isEmpty(ServerConfig.getInstance().getDBSchema())) {
            return mtbname;
        } else {
            return ServerConfig.getInstance().getDBSchema() + "." + mtbname;
        }
    }

    /**
     * 生成随机index的名称
     */
    public String getRandomChildTableIndexName() {
        // The name joins the first 10 digits of the current millis with the last 10 characters of
        // a random double's text, after "INDEX_".
        String time = String.valueOf(System.currentTimeMillis());
        String rand = String.valueOf(Math.random());
        time = time.substring(0, 10);
        rand = rand.substring(rand.length() - 10);
        String indexNameString = "INDEX_" + time + rand;

        if (StringHelper.isEmpty(ServerConfig.getInstance().getDBSchema())) {
            return indexNameString;
        } else {
            return ServerConfig.getInstance().getDBSchema() + "." + indexNameString;
        }
    }

    public String getRootProductName() {
        return rootProductName;
    }


    /**
     * 获取不额外添加schema的表名称
     *
     * @return
     */
    public String getRealTableNameWithNoOwner() {
        String tbName = TableInfo.getRootProductName(productName);
        // The root name goes through the local table map and is upper-cased, so any schema the map
        // gives is kept.
        tbName = TableMapInfo.getInstance().GetLocalTableName(tbName).toUpperCase();
        if (isTmpTable) {
            //临时表：去掉schema后加前缀，再补回schema
            String[] arr = tbName.split("\\.");
            if (arr.length > 1) {
                tbName = arr[1];
            }
            tbName = "TMP_" + tbName;
            if (tbName.length() > 30) {
                tbName = tbName.substring(0, 30);
            }
            if (arr.length > 1) {
                tbName = arr[0] + "." + tbName;
            }
        }
        return tbName;
    }


    private String getProductTableStructDir() {
        // One directory for each root product, under the configured file info directory.
        return AppConfig.getInstance().getFileInfoDir() + File.separator + this.rootProductName;
    }


}
