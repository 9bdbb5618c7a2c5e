/*
 * Callback contract that CreateFile drives: Init, OnReadFieldsEnd with the column list, OnRowEnd
 * per row, End to finish, and CloseSource to release the stream.
 */
package cn.com.selmetix.filesync.client.dataconvert;

import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.util.ArrayList;

public interface IFileGenerater
{
	String GetFileType();

	void Init();

	void OnRowCount(int rowCount);

	void OnReadFieldsEnd(ArrayList<String> headList);

	void OnRowStart(int rowIndex);

	void OnRowEnd(RowData rowData);

	OpResult End();

	String GetFinalPath();

	void CloseSource();

	Boolean CompressedGZ(String filePath, String fileName);
}
