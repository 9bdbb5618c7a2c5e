/*
 * Gives the output writers a shared lifecycle. The constructor derives the temporary and final
 * paths beside the source file and deletes old copies. OnReadFieldsEnd fixes the column order and
 * can emit a header row. OnRowEnd emits each row through the subclass's OnFieldValue. End closes
 * the subclass's stream, renames the temp file to the final name and optionally gzips it;
 * GetFinalPath gives the .gz path after End when compression is on.
 */
package cn.com.selmetix.filesync.client.dataconvert;

import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.filesync.client.util.FileOperator;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.io.File;
import java.util.ArrayList;

public abstract class FileGeneraterBase implements IFileGenerater
{
	private String sourceFileFullPath = "";
	private File sourceFile = null;
	private String destFileNamePre = "Tmp_";// 临时文件前缀
	/**
	 * Subclasses open and write this file, and End renames it to destFileFullPath.
	 */
	protected String destTmpFileFullPath = "";// 临时文件全路径
	/**
	 * End with gzip on replaces this with the .gz path.
	 */
	private String destFileFullPath = "";// 目标全路径
	private boolean needGzip = false;
	private String strFileFormat = "";
	/**
	 * Sets the column order for every row; until OnReadFieldsEnd sets it, the list is empty and
	 * OnRowEnd writes nothing.
	 */
	private ArrayList<String> fieldList = new ArrayList<String>();	
	protected boolean useNullForEmpty = false;

	/**
	 * Example: source "/d/12#3#x.xml", name "P1_D" and format "csv" give the final path
	 * "/d/P1_D.csv" and the temp path "/d/Tmp_P1_D.csv". Both are deleted so each run starts from
	 * empty files.
	 */
	public FileGeneraterBase(String sourceFileFullPath, String fileNameWithoutExt, boolean gzip,
			String strFileFormat)
	{
		this.sourceFileFullPath = sourceFileFullPath.trim();
		this.needGzip = gzip;
		this.strFileFormat = strFileFormat;
		this.useNullForEmpty = ServerConfig.getInstance().getUseNullForEmpty();
		sourceFile = new File(this.sourceFileFullPath);
		String fileName = fileNameWithoutExt + "." + this.strFileFormat;
		String fileDir = sourceFile.getParent();
		destFileFullPath = fileDir + File.separator + fileName;
		FileUtil.deleteFile(destFileFullPath);

		fileName = destFileNamePre + fileName;
		destTmpFileFullPath = fileDir + File.separator + fileName;
		FileUtil.deleteFile(destTmpFileFullPath);
	}

	@Override
	public String GetFileType()
	{
		return null;
	}

	@Override
	public void Init()
	{
	}

	@Override
	public void OnRowCount(int rowCount)
	{
	}

	@Override
	public void OnReadFieldsEnd(ArrayList<String> headList)
	{
		// Keeps the caller's list itself, not a copy.
		fieldList = headList;
		if (!ServerConfig.getInstance().getNeedHeader())
			return;
		String fieldName = "";
		String value = "";
		// The header row passes the field names as values through OnFieldValue, so they get the
		// same quoting as data.
		for (int i = 0; i < this.fieldList.size(); i++)
		{
			value = this.fieldList.get(i);
			OnFieldValue(fieldName, value, i == this.fieldList.size() - 1);
		}
	}

	@Override
	public void OnRowStart(int rowIndex)
	{
	}

	@Override
	public void OnRowEnd(RowData rowData)
	{
		String fieldName = "";
		String value = "";
		for (int i = 0; i < this.fieldList.size(); i++)
		{
			value = rowData.getColumnValue(this.fieldList.get(i));
			// Flagging the last column lets the subclass end the line.
			OnFieldValue(fieldName, value, i == this.fieldList.size() - 1);
		}
	}

	public abstract void OnFieldValue(String fieldName, String value, boolean isLast);

	@Override
	public OpResult End()
	{
		OpResult result = new OpResult();
		try
		{
			// The stream is closed first so all data is flushed before the rename. The old final
			// file is deleted because renameFile refuses an existing target.
			CloseSource();
			File generateTmpFile = new File(destTmpFileFullPath);
			File generateFile = new File(destFileFullPath);
			FileUtil.deleteFile(generateFile);
			String strTmp = renameFile(generateTmpFile.getParent(), generateTmpFile.getName(),
					generateFile.getName());
			// renameFile returns the literal "success" only on success; any other string is an
			// error message.
			if (!strTmp.equalsIgnoreCase("success"))
			{
				result.setErrorInfo(strTmp);
				return result;
			}
			
			if (!needGzip)
				return result;
			String gzFileName = generateFile.getName() + ".gz";
			String gzFileNameTmp = gzFileName + ".tmp";
			// destFileFullPath is changed before compression, so GetFinalPath reports the .gz path
			// even if a later step fails. Example: "/d/P1_D.csv" becomes "/d/P1_D.csv.gz", built
			// via "/d/P1_D.csv.gz.tmp".
			destFileFullPath = generateFile.getParent() + File.separator + gzFileName;
			String destFileFullPathTmp = generateFile.getParent() + File.separator + gzFileNameTmp;
			FileUtil.deleteFile(destFileFullPathTmp);
			FileOperator.gzipCompress(generateFile, generateFile.getParent(), gzFileNameTmp);
			FileUtil.deleteFile(generateFile);
			FileUtil.deleteFile(destFileFullPath);
			String strTmp2 = renameFile(generateTmpFile.getParent(), gzFileNameTmp, gzFileName);
			if (!strTmp2.equalsIgnoreCase("success"))
				result.setErrorInfo(strTmp2);
		}
		catch (Exception e)
		{
			// Exceptions become error info instead of propagating.
			result.setErrorInfo(Common.getExceptionMsg(e));
		}
		return result;
	}

	/**
	 * Never overwrites. It returns "success", or a message for identical names, a missing source,
	 * an existing target or a failed renameTo.
	 */
	public String renameFile(String path, String oldname, String newname)
	{
		String strMsg = "";
		if (!oldname.equals(newname))
		{
			File oldfile = new File(path + File.separator + oldname);
			File newfile = new File(path + File.separator + newname);
			if (!oldfile.exists())
			{
				strMsg = "重命名文件不存在";
				return strMsg;
			}
			if (newfile.exists())
			{
				strMsg = newname + "已经存在！";
				return strMsg;
			}
			else
			{
				Boolean bl = oldfile.renameTo(newfile);
				if (bl)
				{
					strMsg = "success";
				}
				else
				{
					strMsg = "重命名失败";
				}
			}
		}
		else
		{
			strMsg = "新文件名和旧文件名相同...";
		}
		return strMsg;
	}

	@Override
	public String GetFinalPath()
	{
		return destFileFullPath;
	}

	@Override
	public void CloseSource()
	{
	}

	/**
	 * Compresses into FileName in the same directory as FilePath, and returns false on any
	 * exception instead of throwing.
	 */
	@Override
	public Boolean CompressedGZ(String FilePath, String FileName)
	{
		try
		{
			File FileTemp = new File(FilePath);
			FileOperator.gzipCompress(FileTemp, FileTemp.getParent(), FileName);
		}
		catch (Exception ex)
		{
			return false;
		}
		return true;
	}
}
