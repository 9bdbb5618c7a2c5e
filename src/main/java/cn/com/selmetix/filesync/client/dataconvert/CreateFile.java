/*
 * Converts one XML data file into a CSV or TXT output file by serving as the collector callback
 * for XmlDataReader. DoConvert starts the read in batches of 200 rows. The reader then calls
 * startDocument with the field list and headers, which chooses the output name and the writer. It
 * calls dataHandler for each batch, and endDocument finishes the file. Product field definitions
 * loaded in the constructor drive decimal rounding, and an optional per-product field list file
 * fixes the output columns. The missing-column flags that startDocument sets are read by
 * dataHandler, so the calls must come in that order.
 */
package cn.com.selmetix.filesync.client.dataconvert;

import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.dispatcher.IRefreshTime;
import cn.com.selmetix.filesync.client.enums.DataFormat;
import cn.com.selmetix.filesync.client.operate.IXmlDataCollect;
import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.filesync.client.operate.XmlDataReader;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.server.intf.model.ProductField;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CreateFile implements IXmlDataCollect
{
	protected Logger logger = Logger.getLogger(this.getClass());
	private ProductInfo productInfo;
	private String xmlPath = "";
	private IFileGenerater fileGenerater = null;
	private IRefreshTime refeshTimeNew = null;
	/**
	 * Starts as the construction time. GetOutFileName overwrites it from the planDate header, or
	 * with the current time if that header fails to parse.
	 */
	private Date planDateInFile = new Date();
	/**
	 * Product field definitions keyed by upper-case name. The map stays empty if the data
	 * dictionary cannot be loaded, and then no decimal rounding happens.
	 */
	private HashMap<String, ProductField> fileds;
	/**
	 * These flags stay true unless getConfigFileds, with field configuration on, finds the column
	 * among the source fields. While a flag is true, dataHandler fills that column on every row.
	 */
	private boolean opmodeMissed = true;
	private boolean opdateMissed = true;
	private boolean mopdateMissed = true;

	public CreateFile(ProductInfo productInfo, String xmlFileFullPath, IRefreshTime refeshTime) throws Exception
	{
		this.productInfo = productInfo;
		this.xmlPath = xmlFileFullPath;
		fileds = new HashMap<String, ProductField>();
		try
		{
			TableInfo tableInfo = new TableInfo(productInfo.getProductName(), false, false, productInfo.isNewsProduct());
			for (ProductField field : tableInfo.getFields())
			{
				// Keys are upper-cased so rewriteFieldLength can match column names regardless of
				// case.
				fileds.put(field.getFieldName().toUpperCase(), field);
			}
		}
		catch (Exception ex)
		{
			// The failure is only logged, so construction still succeeds with an empty field map.
			logger.error(new StringBuilder("获取产品数据字典异常，忽略数字型字段处理，").append(Common.getExceptionMsg(ex)).toString());
		}
		refeshTimeNew = refeshTime;
	}	

	public Date GetPlanDateInFile()
	{
		return this.planDateInFile;
	}

	/**
	 * Builds the output name without extension and sets planDateInFile as a side effect. Example:
	 * format "[ProductName]_[T]_{Time:yyyyMMdd}", incremental product "P1", source
	 * "12#3#data20171231.xml". The DefaultName part "data20171231" yields 2017-12-31, so the
	 * result is "P1_D_20171231".
	 */
	private String GetOutFileName(HashMap<String, String> headers)
	{
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm:ss");
		try
		{
			planDateInFile = sdf.parse(headers.get("planDate"));
		}
		catch (ParseException e)
		{
			logger.error("planDate格式转换异常,默认使用系统当前时间", e);
			planDateInFile = new Date();
		}
		String origName = new File(xmlPath).getName().replace(".xml", "");
		String fileNameFormat = ServerConfig.getInstance().getFileNameFormat();
		// With no name format configured, the source name minus ".xml" is used as it is.
		if (StringHelper.isEmpty(fileNameFormat))
			return origName;
		// When a name format is set, the source name must hold at least two '#' separators, or
		// reading nameParts[1] or nameParts[2] throws.
		String[] nameParts = origName.split("#");
		String incName = productInfo.isIncrement() ? "D" : "S";

		String fileName = fileNameFormat.replace("[ProductName]", productInfo.getProductName());
		fileName = fileName.replace("[T]", incName);
		fileName = fileName.replace("[FileID]", nameParts[0]);
		fileName = fileName.replace("{Version}", nameParts[1]);
		fileName = fileName.replace("{DefaultName}", nameParts[2]);

		// A date found in the DefaultName part takes precedence over the header's planDate.
		Date planDate = getDateFromFileName(nameParts[2]);
		if (planDate == null)
			planDate = this.planDateInFile;
		// Each "{Time:pattern}" is replaced by planDate formatted with that pattern. The search
		// restarts after each replacement, so several such tokens can appear.
		int index = fileName.indexOf("{Time:");
		while (index >= 0)
		{
			int endIndex = fileName.indexOf("}", index + 1);
			String format = fileName.substring(index + 6, endIndex);
			SimpleDateFormat dataFormat = new SimpleDateFormat(format);
			fileName = fileName.substring(0, index) + dataFormat.format(planDate)
					+ fileName.substring(endIndex + 1, fileName.length());
			index = fileName.indexOf("{Time:");
		}
		return fileName;
	}

	/**
	 * Reads a date from the digit runs in the name. A single run of 4 digits means 31 December of
	 * that year, 6 digits the first of that month, 8 digits a full date, and 12 digits a date plus
	 * hour and minute. Two runs must be 8 then 12 digits, and the first six digits of the second
	 * run become hour, minute and second. Example: "201712" gives 2017-12-01. Any other count or
	 * length, or a parse failure, returns null.
	 */
	private Date getDateFromFileName(String fileName)
	{
		try
		{
			String fileName1 = fileName.toUpperCase();
			List<String> numStrings = MatchNumStrings(fileName1);
			if (numStrings.size() == 0)
				return null;
			String num,num0,num1;
			SimpleDateFormat date8 = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat date14 = new SimpleDateFormat("yyyyMMddHHmmss");
			if (numStrings.size() == 1)
			{
				num = numStrings.get(0);
				if (num.length() == 4)
				{
					num += "1231";
					return date8.parse(num);
				}
				else if (num.length() == 6)
				{
					num += "01";
					return date8.parse(num);
				}
				else if (num.length() == 8)
				{
					return date8.parse(num);
				}
				else if (num.length() == 12)
				{
					num += "00";
					return date14.parse(num);
				}
				return null;
			}
			else if (numStrings.size() != 2)
			{
				return null;
			}
			else
			{//2个数字串，再8位，分钟12位
				num0 = numStrings.get(0);
				num1 = numStrings.get(1);
				if (num0.length() != 8 || num1.length() != 12)
					return null;
				num0 += num1.substring(0, 6);
				return date14.parse(num0);
			}
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	/**
	 * Collects each run of 4 to 12 digits in order. The match is greedy, so a 14-digit run yields
	 * its first 12 digits and the 2-digit remainder is skipped.
	 */
	private List<String> MatchNumStrings(String fileName)
	{
		Pattern pat = Pattern.compile("\\d{4,12}");
		Matcher matcher = pat.matcher(fileName);
		List<String> resutls = new ArrayList<String>();
		while (matcher.find())
		{
			resutls.add(matcher.group(0));
		}
		return resutls;
	}

	/**
	 * txt selects TxtGenerater and csv selects CsvGenerater. Any other format returns an error
	 * result and leaves fileGenerater unchanged. Calling Init here opens the temp file before the
	 * field list arrives.
	 */
	private OpResult InitGenerater(HashMap<String, String> headers)
	{
		OpResult result = new OpResult();
		DataFormat dFormat = ServerConfig.getInstance().getDataFormat();
		boolean gzipData = ServerConfig.getInstance().getGzipData();
		String fileName = GetOutFileName(headers);
		// 根据配置确定使用何时的文件写入器
		if (dFormat == DataFormat.txt)
			fileGenerater = new TxtGenerater(this.xmlPath, fileName, gzipData, dFormat.name());
		else if (dFormat == DataFormat.csv)
		{
			fileGenerater = new CsvGenerater(this.xmlPath, fileName, gzipData, dFormat.name());
		}
		else
		{
			result.setErrorInfo("不支持的文件格式：" + dFormat);
			return result;
		}
		fileGenerater.Init();
		return result;
	}

	/**
	 * Valid only after startDocument has created the writer. After End with gzip on, it returns
	 * the .gz path.
	 */
	public String GetDestFileFullPath()
	{
		return fileGenerater.GetFinalPath();
	}

	/**
	 * The per-product field list lives at fileInfoDir/fieldConfig/productName.txt.
	 */
	private String getFieldConfigFilePath()
	{
		return Common.combineLocalPath(AppConfig.getInstance().getFileInfoDir(), "fieldConfig",
							productInfo.getProductName() + ".txt");
	}
		
	/**
	 * The file holds comma-separated field names, and blanks and surrounding spaces are dropped,
	 * e.g. "A, B,,C" gives [A, B, C]. A missing file returns null, which getConfigFileds treats as
	 * a request to build defaults.
	 */
	private ArrayList<String> readConfigFields()
	{
		String configFilePath = getFieldConfigFilePath();
		File configFile = new File(configFilePath);
		if(!configFile.exists())
			return null;
		String content = FileUtil.readTxtContent(configFile);
		String[] lines = content.split(",");
		ArrayList<String> results = new ArrayList<String>();
		for(String line : lines){
			if(line == null)
				continue;
			line = line.trim();
			if(line.length()==0)
				continue;
			results.add(line);
		}
		return results;
	}
	
	/**
	 * Writes each field followed by a comma, e.g. [A, B] as "A,B,". readConfigFields reads this
	 * back as [A, B] because the trailing empty entry is skipped.
	 */
	private void saveConfigFields(List<String> configFields)
	{
		StringBuilder sBuilder = new StringBuilder();		
		for(String field : configFields){
			sBuilder.append(field).append(",");
		}
		
		String configFilePath = getFieldConfigFilePath();
		File configFile = new File(configFilePath);
		if(!configFile.exists())
			FileUtil.deleteFile(configFilePath);
		FileUtil.WriteFile(sBuilder.toString(),configFilePath);		
	}
	
	/**
	 * Removes OPMODE, OPDATE and MOPDATE in any case and appends them at the end in that order.
	 * Walking backwards keeps removals from shifting unvisited indices. Example: [ID, OPDATE,
	 * NAME] becomes [ID, NAME, OPMODE, OPDATE, MOPDATE].
	 */
	private ArrayList<String> buildDefaultFields(ArrayList<String> fieldList)
	{
		ArrayList<String> configFields = new ArrayList<String>(fieldList);
		for(int i=configFields.size() - 1;i>=0;i--){
			if(configFields.get(i).equalsIgnoreCase("OPMODE"))
				configFields.remove(i);
			else if(configFields.get(i).equalsIgnoreCase("OPDATE"))
				configFields.remove(i);
			else if(configFields.get(i).equalsIgnoreCase("MOPDATE"))
				configFields.remove(i);
		}
		configFields.add("OPMODE");
		configFields.add("OPDATE");
		configFields.add("MOPDATE");
		return configFields;
	}
	
	
	/**
	 * With field configuration off, the source fields are the columns and the missing flags stay
	 * unused. With it on, the saved list decides the columns; it is created from defaults on first
	 * use. The flags then record which of the three columns the source actually has.
	 */
	private ArrayList<String> getConfigFileds(ArrayList<String> fieldList)
	{
		if(!ServerConfig.getInstance().getConfigFileds())
			return fieldList;
		
		ArrayList<String> configFileds = readConfigFields();
		if(configFileds == null){
			//构造默认配置
			configFileds = buildDefaultFields(fieldList);
			saveConfigFields(configFileds);
		}

		for(int i=0;i<fieldList.size();i++)
		{
			String field = fieldList.get(i);
			if(field.equalsIgnoreCase("OPMODE"))
				opmodeMissed = false;
			if(field.equalsIgnoreCase("OPDATE"))
				opdateMissed = false;
			if(field.equalsIgnoreCase("MOPDATE"))
				mopdateMissed = false;
		}
		return configFileds;
	}
	
	//////////////////////IXmlDataCollect//////////////////////////
	@Override
	public OpResult startDocument(ArrayList<String> fieldList, HashMap<String, String> headers)
	{
		// A null or empty field list stops here, before any output file is created. The writer
		// must exist before OnReadFieldsEnd writes the header, and getConfigFileds must run before
		// any dataHandler call reads the flags.
		OpResult result = new OpResult();
		if (fieldList == null || fieldList.size() == 0)
		{
			result.setErrorInfo("解析数据文件字段信息失败");
			return result;
		}
		InitGenerater(headers);
		ArrayList<String> configFileds = getConfigFileds(fieldList);
		fileGenerater.OnReadFieldsEnd(configFileds);
		return result;
	}

	@Override
	public OpResult endDocument()
	{
		OpResult result = new OpResult();
		result = fileGenerater.End();
		return result;

	}
	
	/**
	 * Rounds half-up to the field's scale, only for Decimal fields whose value has more decimals
	 * than that scale. With scale 2, "3.14159" becomes "3.14", "1.005" becomes "1.01", and "2.5"
	 * is unchanged. A non-numeric value throws NumberFormatException out of dataHandler.
	 */
	private void rewriteFieldLength(RowData rowData)
	{
		for(String fName : rowData.getColumns().keySet())
		{
			ProductField field = fileds.get(fName.toUpperCase());
			if(field == null)
				continue;
		
			String value = rowData.getColumnValue(fName);
			if(value == null || value.length() == 0)
				continue;

			String fieldType = field.getFieldType();
			if(fieldType.equalsIgnoreCase("Decimal"))
			{
				BigDecimal dec = new BigDecimal(rowData.getColumnValue(fName));
				if(dec.scale() > field.getScale())
				{
					BigDecimal dec1 = dec.setScale(field.getScale(), BigDecimal.ROUND_HALF_UP);
					rowData.addColumnValue(fName, dec1.toString());
				}
			}
		}
	}

	@Override
	public OpResult dataHandler(List<RowData> rows)
	{
		// Refreshes the dispatcher's last active time once per batch.
		if (refeshTimeNew != null)
			refeshTimeNew.refreshLastActiveTime();
		OpResult result = new OpResult();				
		// "+08:00" is literal text. The time is formatted in the JVM default zone, and that offset
		// is written regardless of the zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+08:00'");
		for (RowData rowData : rows)
		{
			if(ServerConfig.getInstance().getConfigFileds())
			{
				// OPMODE becomes "0", and OPDATE and MOPDATE become the current time. This happens
				// when the source lacks the column or the row's value is empty.
				if (opmodeMissed || rowData.isColumnEmpty("OPMODE"))
					rowData.addColumnValue("OPMODE", "0");
				if (opdateMissed || rowData.isColumnEmpty("OPDATE"))
				{
					rowData.addColumnValue("OPDATE", dateFormat.format(new Date()));
				}
				if (mopdateMissed || rowData.isColumnEmpty("MOPDATE"))
				{
					rowData.addColumnValue("MOPDATE", dateFormat.format(new Date()));
				}
				rewriteFieldLength(rowData);
			}
			// The writer emits only the columns in its field list, in that order, so other row
			// columns are dropped.
			fileGenerater.OnRowEnd(rowData);
			if (refeshTimeNew == null) {}
		}
		return result;
	}
	
	/**
	 * The reader's result is returned as it is, and exceptions become an error result. The finally
	 * block closes the writer after End as well; CsvGenerater's CloseSource does nothing once its
	 * stream is null.
	 */
	public OpResult DoConvert()
	{
		OpResult result = new OpResult();
		try
		{
			return XmlDataReader.read(xmlPath, 200, this);
		}
		catch (Exception e)
		{
			result.setErrorInfo(Common.getExceptionMsg(e));
		}
		finally
		{
			if (fileGenerater != null)
				fileGenerater.CloseSource();
		}
		return result;

	}
	
	public static void main(String[] args)
	{
		String fileName1 = "201712.xml.gz";
		Pattern pat = Pattern.compile("(\\d{4,6,8,12})");
		Matcher matcher = pat.matcher(fileName1);
		if (matcher.find()){
			for (int i=0;i<matcher.groupCount(); i++){
				System.out.println(matcher.group(i));
			}
		}
		else
			System.out.println("no matched");
	}

}
