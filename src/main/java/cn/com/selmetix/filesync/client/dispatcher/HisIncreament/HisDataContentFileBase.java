/*
 * Writes the rows of an incremental compare to a content file and returns one index entry per row.
 * appandRowData hashes the formatted compare fields with MD5 and records the row's start offset,
 * file order and a running data index. When saveContentFile is set, it also buffers every field as
 * a length-prefixed value and writes the buffer out once it reaches
 * Configer.contentFileBufferWriteSize. startRead flushes whatever remains; readOneRow then seeks
 * to a recorded offset and rebuilds the row from the same field list. Subclasses decide how a
 * column is read from a row object and whether OPMODE exists.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.filesync.client.util.FileOperator;
import cn.com.selmetix.filesync.helper.util.ByteWriter;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.server.intf.model.ProductField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/***
 * 增量对比,内容数据文件基类<br/>
 * 用于存放增量对比时的数据<br/>
 * 非线程安全，请勿多线程使用<br/>
 */
public abstract class HisDataContentFileBase {
	//比较字段格式化
	private HisDataFieldFormater[] compareFields;
	/**
	 * Fields stored for each row, in this order. readOneRow reads them back in the same order, so
	 * the list must be identical for writing and reading.
	 */
	private List<ProductField> allFields;
	//内容文件路径名称
	private String contentFileName;
	//缓存
	private ByteArrayOutputStream fileBufferedStream = new ByteArrayOutputStream(Configer.contentFileBufferWriteSize);
	/**
	 * Reused for each row's hash input and cleared at the start of buildMd5Bytes.
	 */
	private ByteArrayOutputStream md5StreamBuffer = new ByteArrayOutputStream(1024);
	
	private RandomAccessFile fileStream;
	//当前文件大小
	private long size;
	//对应文件索引的索引值
	private int fileOrder;
	//文件中的最大索引值,用于标记数据新旧
	private long maxDataIndex;
	
	/**
	 * When false, rows are only hashed and indexed, nothing is stored, and readOneRow refuses to
	 * run.
	 */
	protected boolean saveContentFile = true;
	
	protected HisDataContentFileBase(HisDataFieldFormater[] compareFields, List<ProductField> allFields, String tempFileName, boolean appaned, long appandStartPosition, long maxDataIndex) throws Exception {
		this.compareFields = compareFields;
		this.allFields = allFields;
		//临时文件
		this.contentFileName = tempFileName;
		
		// In append mode, offsets continue from appandStartPosition, so rows already in the file
		// keep their offsets.
		this.size = appandStartPosition;
		
		this.maxDataIndex = maxDataIndex;
		
		this.fileOrder = 0;
		
		this.saveContentFile = true;
		
		if (tempFileName != null) {
			File file = new File(tempFileName);
			//创建目录
			File dir = new File(file.getParent());
			dir.mkdirs();
			// Without append, any existing file is removed first; a file that survives deletion
			// raises an error instead of being written over in place.
			if (!appaned) {
				//删除已存在文件
				if (file.exists()) {
					file.delete();
					if (file.exists()) {
						throw new Exception("数据文件已存在，并且无法删除:" + tempFileName);
					}
				}
			}
			
			if (this.saveContentFile) {
				//创建文件流
				this.fileStream = new RandomAccessFile(this.contentFileName, "rw");
				if (appandStartPosition > 0) {
					this.fileStream.seek(appandStartPosition);
				}
			}
		}
	}
	
	public long getSize() {
		return this.size;
	}
	
	public long getMaxDataIndex() {
		return this.maxDataIndex;
	}
	
	public String getContentFileName() {
		return this.contentFileName;
	}
	
	public void Flush() throws IOException {
		flushBuffer(true);
	}
	
	//region 抽象方法
	protected abstract String getColumnValue(Object rowData, String columnName);
	protected abstract boolean hasOpmodeColumn(Object rowData); 
	//endregion
	
	//获取MD5流
	private byte[] buildMd5Bytes(Object rowData) throws Exception {
		this.md5StreamBuffer.reset();
		for(HisDataFieldFormater field : this.compareFields) {
			String value = getColumnValue(rowData, field.getFieldName());
			// A null compare value hashes like an empty string and skips the formatter. A
			// formatter exception fails the whole append.
			if (value == null) {
				value = "";		
			} else {
				if (field.getFormatter() != null) {
					value = field.getFormatter().format(value);
				}
			}
			
			byte[] bytes  = StringHelper.getBytes(value);
			
			ByteWriter.writeInt(this.md5StreamBuffer, bytes.length);
			this.md5StreamBuffer.write(bytes);
		}
		
		byte[] rowContent = this.md5StreamBuffer.toByteArray();
		return rowContent;
	}
	
	//写入内容数据，返回写入的字节数
	private int buildContentBytes(Object rowData, OutputStream bStream) throws Exception {
		int size = 0;
		for(ProductField field : this.allFields) {
			String value = getColumnValue(rowData, field.getFieldName());
			if (value == null) {
				// Null is stored as length 0, the same as an empty string, so the two read back
				// alike.
				ByteWriter.writeInt(bStream, 0);
				size += 4;
			} else {
				byte[] bytes  = StringHelper.getBytes(value);
				ByteWriter.writeInt(bStream, bytes.length);
				bStream.write(bytes);
				
				// Counts 4 bytes per length prefix, matching readInt on read: a 6-byte value plus
				// a null add (4 + 6) + 4 = 14.
				size += 4 + bytes.length;
			}
		}
		return size;
	}
	
	private void flushBuffer(boolean force) throws IOException {
		// Writes at the file pointer's current position, so any reads that seek that pointer must
		// come after all appends.
		if (force || this.fileBufferedStream.size() >= Configer.contentFileBufferWriteSize) {
			byte[] bytes = this.fileBufferedStream.toByteArray();
			this.fileStream.write(bytes);
			
			this.fileBufferedStream.reset();
		}
	}

	/**
	 * Timing counters; the total time is printed every 1,000,000 appended rows.
	 */
	private long count = 0;
	private long times = 0;
	public HisDataIndexFileRow appandRowData(Object rowData) throws Exception {
		count++;
		Date startTime1 = new Date();
		try {
			String opMode = "0";
			if (hasOpmodeColumn(rowData)) {
				opMode = getColumnValue(rowData, "OPMODE");
			}
			// A mode 2 row gets no hash and no stored content. Its offset of -1 makes readOneRow
			// return null, but it still takes a data index.
			if (opMode.equals("2")) {
				return new HisDataIndexFileRow(getColumnValue(rowData, "OBJECT_ID"), 0, "", -1, this.fileOrder, this.maxDataIndex++, opMode);
			}
	
			byte[] md5Bytes = buildMd5Bytes(rowData);
			String md5 = FileOperator.getFileMD5(md5Bytes);
			
			// The offset is size before this row's bytes are added: a first row of 14 bytes sits
			// at 0, so the next starts at 14. maxDataIndex++ hands out the current value, then
			// advances it.
			HisDataIndexFileRow index = new HisDataIndexFileRow(getColumnValue(rowData, "OBJECT_ID"), md5Bytes.length, md5, this.size, this.fileOrder, this.maxDataIndex++, opMode);
			if (this.saveContentFile) {
				int byteCount = buildContentBytes(rowData, this.fileBufferedStream);
				this.size += byteCount;
				
				flushBuffer(false);	
			}
			return index;
		} finally {
			Date startTime2 = new Date();
			this.times = this.times + (startTime2.getTime() - startTime1.getTime()) ;
			if (count > 0 && (count % 1000000L == 0L)) {
				System.out.println( "appandRowData总耗时:"+times);
			}
		}
	}
	
	public RowData readOneRow(String objectID, long offset) throws Exception {
		if (this.saveContentFile == false) {
			throw new Exception("数据未存盘，请将saveContentFile设置为true.");
		}
		if (offset < 0) {
			return null;
		}
		this.fileStream.seek(offset);
		RowData rowData = new RowData();
		// OBJECT_ID comes from the caller, not from the file.
		rowData.addColumnValue("OBJECT_ID", objectID); 
		for(ProductField field : this.allFields) {
			int size = this.fileStream.readInt();
			if (size == 0) {
				// An empty value is left out, as in a row read from a data file, so the writer still
				// fills OPDATE for the row.
				continue;
			} else {
				byte[] buffer = new byte[size];
				int count = this.fileStream.read(buffer, 0, buffer.length);
				
				// A short read, including -1 at end of file, is treated as a corrupt file.
				if (count < size) {
					throw new Exception("增量历史数据文件结构错误！");
				}
				rowData.addColumnValue(field.getFieldName(), StringHelper.getString(buffer));
			}
		}
		
		return rowData;
	}
	
	/**
	 * Call after the last append and before readOneRow: rows still in the memory buffer are not
	 * yet in the file.
	 */
	public void startRead() throws IOException {
		if (this.saveContentFile) {
			flushBuffer(true);
		}
	}
	
	/**
	 * Close errors are printed and ignored; the content file is deleted whether or not it was ever
	 * read.
	 */
	public void free() {
		if (this.fileStream != null) {
			try {
				this.fileStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (this.contentFileName != null) {
			File file = new File(this.contentFileName);
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	
	
	/**
	 * Demo: appends three rows for each id from 123 down to 0 (372 rows), indexes them, flushes,
	 * sorts the index and deletes the content file.
	 */
	public static void main(String[] args) throws Exception {
		StartManager.checkConfig();
		Date Date1 = new Date();
		HisDataFieldFormater[] fields = new HisDataFieldFormater[] {
				new HisDataFieldFormater("f1", new FiledFormatterNumber(5)),
				new HisDataFieldFormater("f2", new FieldFormatterDateTime("yyyy-MM-dd HH:mm:ss")),
				new HisDataFieldFormater("f3", null),			
		};
		HisDataContentFileBase contentFile = new HisDataContentFileXml(fields, null, "D:\\temp_his\\product1_content.dat", false, 0, 0);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DecimalFormat formater = new DecimalFormat("000000000000");
		HisDataIndexFile indexFile = new HisDataIndexFile("D:\\temp_his\\Product1", 68, null);
		for(int i = 123; i >= 0; i--) {
			for(int x = 0; x < 3; x++) {
				RowData rowData = new RowData();
				rowData.addColumnValue("OBJECT_ID", formater.format(i));
				rowData.addColumnValue("f1", String.valueOf(1 + (i / 100.0)));
				rowData.addColumnValue("f2", format.format(new Date())); 
				rowData.addColumnValue("f3", String.valueOf(i));
				HisDataIndexFileRow rowIndex = contentFile.appandRowData(rowData);
					
				indexFile.appandIndex(rowIndex);
				
			}
		}
		contentFile.startRead();
		indexFile.sortAll();
		contentFile.free();
		Date Date2 = new Date();
		System.out.println(format.format(Date1));
		System.out.println(format.format(Date2));
	}

}
