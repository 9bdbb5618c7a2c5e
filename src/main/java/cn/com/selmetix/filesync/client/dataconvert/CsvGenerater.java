/*
 * Writes rows as CSV into the temporary file that FileGeneraterBase prepares. Each OnFieldValue
 * call writes one value, followed by a comma, or by CRLF for the last value of a row. Init must
 * run before the first value, and CloseSource flushes and closes the writer; renaming and
 * compression happen in the base class's End.
 */
package cn.com.selmetix.filesync.client.dataconvert;

import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;

public class CsvGenerater extends FileGeneraterBase
{
	private static String CVS_SEPRATE = ",";
	private static Logger logger = null;
	private BufferedWriter out = null;

	public CsvGenerater(String sourceFileFullPath, String fileNameWithoutExt, boolean gzip,
			String strFileFormat)
	{
		super(sourceFileFullPath,fileNameWithoutExt, gzip, strFileFormat);
		logger = Logger.getLogger(CsvGenerater.class);
	}
	
	@Override
	public void Init()
	{
		File tempFile = new File(destTmpFileFullPath.trim());
		try
		{
			if (!tempFile.exists())
				tempFile.createNewFile();
			// Appends, so a leftover temp file would be extended; the base constructor deletes it
			// first. On failure out stays null and each later write is logged and fails.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile, true), ServerConfig
						.getInstance().getDataFormatEncoding()));
		}
		catch (IOException e)
		{
			logger.error(Common.getExceptionMsg(e), e);
		}
	}


	@Override
	public void OnFieldValue(String fieldName, String value, boolean isLast)
	{
		try
		{
			if(!useNullForEmpty && StringHelper.isEmpty(value))
				value = "";
			
			value = ConvertCSVString(value);
			if(isLast)
				value += "\r\n";
			else
				value += CVS_SEPRATE;
			// Any failure, including a null writer after a failed Init, is logged and rethrown
			// unchecked to the caller.
			out.write(value);
		}
		catch (Exception e)
		{
			logger.error(Common.getExceptionMsg(e), e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void CloseSource()
	{
		try
		{
			super.CloseSource();
			if (out != null)
			{
				// Setting out to null afterwards makes a second call, such as DoConvert's after
				// End, do nothing.
				out.flush();
				out.close();
				out = null;
			}
		}
		catch (IOException e)
		{
			logger.error(Common.getExceptionMsg(e), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 生成CSV字符串
	 * 
	 * @param Source
	 */
	public static String ConvertCSVString(String Source)
	{
		// 处理不正常的值
		if (Source == null || Source == "")
		{
			// A null value is written as a quoted empty string.
			return "\"\"";
		}
		// A value containing a comma, CR, LF, space or double quote is wrapped in quotes with
		// inner quotes doubled, e.g. a"b c becomes "a""b c". Other values pass through unchanged.
		final String[] escapeChar =
		{ ",", "\n", "\r", " ", "\"" };
		boolean needsQuotes = false;
		// 判读是否要加双引号(",",加回车,加换行,有空格)
		for (int i = 0; i < escapeChar.length; i++)
		{
			if (Source.indexOf(escapeChar[i]) > -1)
			{
				needsQuotes = true;
				break;
			}
		}
		if (needsQuotes)
		{
			return new StringBuilder("\"").append(Source.replace("\"", "\"\"")).append('"')
					.toString();
		}
		return Source;
	}

	/**
	 * Fills a new array of the same length with each element converted by ConvertCSVString.
	 */
	public static String[] PraseCSVString(String[] strs)
	{
		String[] result = new String[strs.length];
		for (int i = 0; i < strs.length; i++)
			result[i] = ConvertCSVString(strs[i]);
		return result;
	}
}
