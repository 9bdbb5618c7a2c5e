/*
 * Writes a table's field values as delimited text into a temporary file. Init must run first: it
 * loads the row and column separators and the output encoding from ServerConfig, then opens
 * destTmpFileFullPath for appending. OnFieldValue is then called once per field in row order,
 * writing the value followed by the column separator, or by the row separator plus CRLF for the
 * last field of a row. CloseSource closes the base source first and then flushes and closes the
 * writer. Both separators are static, so every instance shares whatever the most recent Init
 * loaded.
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

public class TxtGenerater extends FileGeneraterBase
{
    /**
     * Default separators, used only until Init replaces them with the configured strings.
     */
    private static String rowSplitString ="\u2528";
    private static String colSplitString ="\u2537";
    /**
     * Static, yet reassigned on every construction; all instances log through the same category
     * either way.
     */
    private static Logger logger = null;
    public TxtGenerater(String sourceFileFullPath,String fileNameWithoutExt, boolean gzip, String strFileFormat) 
    {
        super(sourceFileFullPath, fileNameWithoutExt, gzip, strFileFormat);
        logger = Logger.getLogger(TxtGenerater.class);
    }

    @Override
    public void Init()  
    {
            rowSplitString = ServerConfig.getInstance().getTxtRowSplitString();
            colSplitString = ServerConfig.getInstance().getTxtColSplitString();
            //使用追加模式
            File tempFile = new File(destTmpFileFullPath.trim());
            try {
                if(!tempFile.exists())
                    tempFile.createNewFile();
                // The file is opened in append mode, so calling Init again adds to existing
                // content instead of truncating it. If opening fails, out stays null and later
                // writes throw inside OnFieldValue, where the error is logged and rethrown.
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile,true), ServerConfig.getInstance().getDataFormatEncoding()));
            } catch (IOException e) {
                logger.error(Common.getExceptionMsg(e),e);
            }
    }
    private BufferedWriter out = null;
    @Override
    public void OnFieldValue(String fieldName, String value, boolean isLast)
    {  
        try     {
            // When useNullForEmpty is false, a value that StringHelper.isEmpty reports as empty is
            // written as an empty string between separators. When it is true, the value is passed
            // on unchanged.
            if(!useNullForEmpty && StringHelper.isEmpty(value)) // 如果使用空表示空，则不会进行替换
            	value = ""; // 如果是空，则替换为空字符串。
            // For a row of three fields a, b, c the output is "a" + col, "b" + col, then "c" + row
            // + "\r\n", so each row ends with the row separator before the line break.
            if (isLast)
            {
                value = value + rowSplitString + "\r\n";
            }
            else
            {
                value = value + colSplitString;
            }
            out.write(value);
        }
        catch (Exception e)
        {
        	logger.error(Common.getExceptionMsg(e),e);
        	throw new RuntimeException(e);
        }
    }

    @Override
    public void CloseSource()
    {
        try
        {
            // An IOException from the base close or from the writer is logged and rethrown
            // unchecked. Setting out to null lets a repeated CloseSource skip the writer.
            super.CloseSource();
            if (out != null)
            {
                out.flush();
                out.close();
                out = null;
            }
        }
        catch (IOException e)
        {
        	logger.error(Common.getExceptionMsg(e),e);
        	throw new RuntimeException(e);
        }
    }
}
