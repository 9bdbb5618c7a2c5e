/*
 * Collects index rows in a memory buffer and writes each full buffer as a text file with one row
 * per line. Then it merges the files pairwise into a single file, and reads that file back,
 * keeping the last row of each run of equal object IDs. Calls must come in order: appandIndex,
 * then sortAll (which writes the rest and drops the buffer), then startRead and
 * readNextDiffObjectID until it returns null, and finally free, which deletes every listed file.
 * The indexFiles list and the fileNameIndex counter are shared state; together they name files as
 * numbered ".idx" files in indexFileDir. When needSortAndMerge is false, buffers are written
 * unsorted and no merge runs, so reading sees only the first file.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

import cn.com.selmetix.filesync.client.dispatcher.IRefreshTime;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class HisDataIndexFile{
    /**
     * Works like the three-argument constructor, but passing false turns off both sorting and
     * merging; the other constructor leaves them on.
     */
    public HisDataIndexFile(String indexFileDir,int bufferCapacity,List<String> existsFiles,boolean needSortAndMerge)
    {
    	this(indexFileDir,bufferCapacity,existsFiles);
    	this.needSortAndMerge = needSortAndMerge;
    }
    
    /**
     * Files passed in existsFiles join the list, and numbering of new files starts at their count:
     * with 3 existing files, the first name tried is "3.idx". The directory is created before any
     * file is written.
     */
    public HisDataIndexFile(String indexFileDir,int bufferCapacity,List<String> existsFiles)
    {
    	this.indexFileDir = indexFileDir;
    	indexCount = 0;
    	
    	this.bufferCapacity = bufferCapacity;
    	File file = new File(indexFileDir);
    	file.mkdirs();
    	this.indexFiles = new LinkedList<String>();
    	
    	if(existsFiles!=null)
    	{
    		this.indexFiles.addAll(existsFiles);
    	}
    	this.fileNameIndex = this.indexFiles.size();
    	this.indexBuffer = new ArrayList<HisDataIndexFileRow>(this.bufferCapacity);
    }
    
    /**
     * Optional; when set, it is told about each buffer file after that file is written.
     */
    private IIndexFileObServer obServer;
    
    public IIndexFileObServer getObServer() {
		return obServer;
	}

	public void setObServer(IIndexFileObServer obServer) {
		this.obServer = obServer;
	}

    
    /**
     * Returns the list itself, not a copy, so changes made by a caller affect later merges, reads
     * and free.
     */
    public List<String> getIndexFiles()
    {
    	return this.indexFiles;
    }
    
    public String getIndexFileDir()
    {
    	return this.indexFileDir;
    }
    
    public void appandIndex(HisDataIndexFileRow indexRow) throws IOException
    {
    	//先将记录添加到Buffer，然后根据一定的规则决定是否flush到文件。
    	indexBuffer.add(indexRow);
    	indexCount++;
    	// A file is written only once the buffer is full: with a capacity of 1000, the 1000th
    	// append writes a file of 1000 rows.
    	flushBuffer(false);
    }

    private int bufferCapacity;
    
    /**
     * The next number to try for a file name; it only grows, and it counts names skipped because
     * they already exist.
     */
    private int fileNameIndex;
    
    private String indexFileDir;
    
    /**
     * Files not yet merged away; after a full merge it holds a single file.
     */
    private List<String> indexFiles;
    
    /**
     * Rows waiting to be written; sortAll sets this to null.
     */
    private List<HisDataIndexFileRow> indexBuffer;
    
    private long indexCount;
    
    private String getNextLocalTempFileName()
    {
    	//跳过已存在的文件名，直到找到一个不存在的文件名。
    	while(true)
    	{
    		String path = Common.combineLocalPath(this.indexFileDir);
    		// The directory is created on every attempt, so one removed in the meantime is made
    		// again.
    		FileUtil.createDirectory(path);
    		String fileName = Common.combineLocalPath(path,String.valueOf(fileNameIndex++) + ".idx");
    		File file = new File(fileName);
    		if(!file.exists())
    		{
    			return fileName;
    		}
    	}
    }
    
    //对索引文件进行刷盘动作。
    public void flush() throws IOException
    {
    	//对缓冲区域的数据进行排序
    	flushBuffer(true);
    }
    
    private void flushBuffer(boolean force) throws IOException
    {
    	// Returns at once when the buffer is null (after sortAll), empty, or not yet full and not
    	// forced. An empty forced flush therefore creates no file.
    	if(indexBuffer==null||indexBuffer.size()==0||(!force && indexBuffer.size()<this.bufferCapacity))
    	{
    		return;
    	}
    	
    	// Each file is sorted on its own before it is written, and the pairwise merge relies on
    	// its inputs being sorted.
    	sortBuffer();
    	String tempFileName = this.getNextLocalTempFileName();
    	
    	flushBuffer(tempFileName);
    	
    	// The file joins the list only after it is fully written, and the observer receives the
    	// row count before the buffer is cleared.
    	indexFiles.add(tempFileName);
    	if(this.obServer!=null){
    		this.obServer.onFileAdded(tempFileName, indexBuffer.size());
    	}
    	indexBuffer.clear();
    }
    
    
    private boolean needSortAndMerge = true;
    
    /**
     * Sorts with the rows' compareTo: by object ID first, then by dataAllIndex.
     */
    private void sortBuffer()
    {
    	if(!this.needSortAndMerge)
    	{
    		return;
    	}
    	
    	if(this.indexBuffer==null)
    	{
    		return;
    	}
    	//将缓冲区的Buffer进行从小到大排序
    	Collections.sort(this.indexBuffer);
    }
    
    
    /**
     * Overwrites fileName, writing each row's toString text followed by CRLF. On success the
     * writer is closed inside the try and set to null, so the finally block closes only what an
     * exception left open, and it swallows errors from those closes.
     */
    private void flushBuffer(String fileName) throws IOException
    {
    	//先输出到文件，文件名就是新的名称
    	FileWriter fWriter = null;
		BufferedWriter bWriter = null;
		try {
			fWriter = new FileWriter(fileName,false);
			bWriter = new BufferedWriter(fWriter,Configer.indexFileBufferWriteSize);
			
			for(HisDataIndexFileRow indexRow:indexBuffer)
			{
				bWriter.write(indexRow.toString());
				bWriter.write("\r\n");
			}
			
			bWriter.flush();
			
			bWriter.close();
			bWriter = null;
		} finally {
			if (null != bWriter) {
				try {
					bWriter.close();
				} catch (Exception ee) {
				}
			}
			
			if (null != fWriter) {
				try {
					fWriter.close();
				} catch (Exception ee) {
				}
			}
		}
    }
    
    public void sortAll() throws IOException
    {
    	//将索引文件进行排序合并
    	sortAll(null,null);
    }
    
    /**
     * refreshTime is signalled while files merge, and saveHandler runs after each merge step;
     * either may be null.
     */
    public void sortAll(IRefreshTime refreshTime,ISaveHandler saveHandler) throws IOException
    {
    	//将索引文件进行排序合并
    	flushBuffer(true);
    	
    	// Every row must be appended before this call, because the buffer is gone afterwards.
    	if(indexBuffer != null)
    	{
    		this.indexBuffer = null;
    	}
    	
    	this.sortAllInner(refreshTime,saveHandler);
    }
    
    private void sortAllInner(IRefreshTime refreshTime,ISaveHandler saveHandler) throws IOException
    {
    	if(!this.needSortAndMerge)
    	{
    		return;
    	}
    	
    	// Each pass merges the two smallest files, so N files take N-1 passes. For example, files
    	// of 10, 20 and 50 bytes become one of about 30 bytes, which is then merged with the
    	// 50-byte file.
    	while(this.indexFiles.size()>1)
    	{
    		//对文件按照大小。从小到大进行排序
    		Collections.sort(this.indexFiles,new Comparator<String>(){
				@Override
				public int compare(String o1, String o2) {
					File f1 = new File(o1);
					File f2 = new File(o2);
					
					// Orders files by their length in bytes, smallest first.
					return new Long(f1.length()).compareTo(f2.length());
				}});
    		String file0 = this.indexFiles.get(0);
    		String file1 = this.indexFiles.get(1);
    		
    		String newFileName = this.sortAllInner(file0, file1,refreshTime);
    		
    		// The list was sorted just before this, so removing index 0 twice removes exactly the
    		// two files that were merged.
    		this.indexFiles.remove(0);
    		this.indexFiles.remove(0);
    		
    		this.indexFiles.add(newFileName);
    		
    		this.flush();
    		
    		// Runs after the list already names the merged file and while both input files still
    		// exist on disk.
    		if(saveHandler!=null)
    		{
    			saveHandler.save();
    		}
    		
    		FileUtil.deleteFile(file0);
    		FileUtil.deleteFile(file1);
    	}
    }
    
    
	/**
	 * Merges two sorted files into a new file by comparing whole lines as text, so the order
	 * follows the full line, which begins with the object ID. The main loop skips blank lines.
	 */
	private String sortAllInner(String file1,String file2,IRefreshTime refreshTime) throws IOException
	{
		String newFileName = this.getNextLocalTempFileName();
		
		FileReader reader1 = null;
		FileReader reader2 = null;
		BufferedReader bReader1 = null;
		BufferedReader bReader2 = null;
		FileWriter writer = null;
		BufferedWriter bufferWriter = null;
		
		try {
			reader1 = new FileReader(file1);
			reader2 = new FileReader(file2);
			
			bReader1 = new BufferedReader(reader1,Configer.indexFileBufferReadSize);
			bReader2 = new BufferedReader(reader2,Configer.indexFileBufferReadSize);
			
			writer = new FileWriter(newFileName);
			bufferWriter = new BufferedWriter(writer,Configer.indexFileBufferWriteSize);
			
			String line1 = null;
			String line2 = null;
			long count = 0;
			while(true)
			{
				// count starts at 0, so the first pass signals refreshTime and every 2000th pass
				// after that does too.
				if(refreshTime!=null && (count++)%2000==0)
				{
					refreshTime.refreshLastActiveTime();
				}
				if(line1==null)
				{
					line1 = bReader1.readLine();
					if(line1==null)
					{
						break;
					}
					// Drops a blank line; continue restarts the loop without reading from the
					// other file.
					if(line1.length()==0)
					{
						line1 = null;
						continue;
					}
				}
				
				if(line2==null)
				{
					line2 = bReader2.readLine();
					if(line2==null)
					{
						break;
					}
					if(line2.length()==0)
					{
						line2 = null;
						continue;
					}
				}
				
				//从line1和Line2中选择
				int cmp = line1.compareTo(line2);
				// On a tie (cmp 0) the line from file2 is written first, and the line from file1
				// waits for the next pass.
				if(cmp<0)
				{
					bufferWriter.write(line1);
					bufferWriter.write("\r\n");
					line1 = null;
				}
				else
				{
					bufferWriter.write(line2);
					bufferWriter.write("\r\n");
					line2 = null;
				}
			}
			
			//其中一个文件已读完，将另一个文件剩余的内容直接追加。
			if(refreshTime!=null)
			{
				refreshTime.refreshLastActiveTime();
			}
			// At most one side can still hold a line here; it is written before the rest of its
			// file is copied. The rest of file2 is copied even when none of its lines was read,
			// as when file1 held no line at all.
			if(line1!=null)
			{
				bufferWriter.write(line1.toString());
				bufferWriter.write("\r\n");
				this.copyLast(bReader1, bufferWriter,refreshTime);
			}
			
			if(line2!=null)
			{
				bufferWriter.write(line2);
				bufferWriter.write("\r\n");
			}
			this.copyLast(bReader2, bufferWriter,refreshTime);
        	
        	return newFileName;
		}
		finally
        {
			if (null != reader1) {
				reader1.close();
			}

			if (null != reader2) {
				reader2.close();
			}

			if (null != bReader1) {
				bReader1.close();
			}

			if (null != bReader2) {
				bReader2.close();
			}

			// The writer is flushed and closed here, so the merged file is complete once the
			// method returns.
			if (null != bufferWriter) {
				bufferWriter.flush();
				bufferWriter.close();
			}

			if (null != writer) {
				writer.close();
			}
        }
	}	
	
	
	/**
	 * Copies the rest of the reader line by line, ending each with CRLF, and keeps blank lines,
	 * unlike the main merge loop. refreshTime is signalled on the first line and on every 2000th
	 * line after it.
	 */
	private void copyLast(BufferedReader reader,BufferedWriter writer,IRefreshTime refreshTime) throws IOException
	{
		String str = null;
		long count = 0;
		while((str= reader.readLine())!=null)
		{
			if(refreshTime!=null&&(count++)%2000==0)
			{
				refreshTime.refreshLastActiveTime();
			}
			writer.write(str);
			writer.write("\r\n");
		}
	}	
    
    //打开第一个索引文件，提供读取
    
    public void startRead() throws FileNotFoundException{
    	// Opens only the first listed file; when the list is empty, eof is true at once.
    	if(indexFiles.size()>0){
	    	String fileName = indexFiles.get(0);
	    	indexFileReader = new FileReader(fileName);
	    	indexBufferReader = new BufferedReader(indexFileReader,Configer.indexFileBufferReadSize);
	    	indexFileEof = false;
    	} else
    	{
    		this.indexFileEof = true;
    	}
    }
    
    /**
     * Set by startRead, and set by readNextDiffObjectID only when that method has no row left to
     * return.
     */
    private boolean indexFileEof;
    
    private FileReader indexFileReader;
    
    private BufferedReader indexBufferReader;
    
    public boolean eof(){
    	return this.indexFileEof;
    }
    
    /**
     * A row read ahead by readNextDiffObjectID and kept to start the next call.
     */
    private HisDataIndexFileRow nextRow = null;
    
    private HisDataIndexFileRow readNext() throws IOException
    {
    	// Returns null before startRead has opened a file, and also at the end of that file.
    	if(this.indexBufferReader==null)
    	{
    		return null;
    	}
    	
    	String line = this.indexBufferReader.readLine();
    	if(line==null)
    	{
    		return null;
    	}
    	else
    	{
    		return HisDataIndexFileRow.parse(line);
    	}
    }
    
    
    /**
     * Returns the last row of each run of equal object IDs, comparing IDs without regard to case.
     * For example, the rows A/1, A/5, B/2 give A/5, then B/2, then null, and eof turns true only
     * on that null.
     */
    public HisDataIndexFileRow readNextDiffObjectID() throws IOException
    {
    	if(nextRow==null)
    	{
    		nextRow = readNext();
    	}
    	
    	if(nextRow==null)
    	{
    		this.indexFileEof = true;
    		return null;
    	}
    	
    	//同一ObjectID的连续记录只返回最后一条
    	while(true)
    	{
    		HisDataIndexFileRow thisRow = nextRow;
    		nextRow = this.readNext();
    		if(nextRow==null)
    		{
    			return thisRow;
    		}
    		
    		if(!nextRow.getObjectID().equalsIgnoreCase(thisRow.getObjectID()))
    		{
        		return thisRow;
    		}
    	}
    }
    
    /**
     * Close errors are printed and ignored, and every listed file is deleted afterwards, so call
     * this only after reading is done.
     */
    public void free(){
    	try {
    		if(indexBufferReader!=null){
    			indexBufferReader.close();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	try {
    		if(indexFileReader!=null){
    			indexFileReader.close();
    		}
    		
		} catch (IOException e) {
			e.printStackTrace();
		}
    	for(String file:this.indexFiles){
    		FileUtil.deleteFile(file);
    	}
    }
    
    /**
     * Writes one million lines of 100 'a' characters each to a fixed path, overwriting whatever
     * file is there.
     */
    private static void testFile() throws IOException {
		String fileName="D:\\temp1.txt";
		FileWriter fWriter = null;
		BufferedWriter bWriter = null;
		
		StringBuffer sLine = new StringBuffer(100);
		for (int i=0;i<100;i++) {
			sLine.append("a");
		}
		
		try {
			fWriter = new FileWriter(fileName,false);
			bWriter = new BufferedWriter(fWriter,Configer.indexFileBufferWriteSize);
			for (int i=0;i<1000000;i++) {
				bWriter.write(sLine.toString());
				bWriter.write("\r\n");
			}
			
			bWriter.flush();
			
			bWriter.close();
			bWriter = null;
		} finally {
			if (null != bWriter) {
				try {
					bWriter.close();
				} catch (Exception ee) {
				}
			}
			
			if (null != fWriter) {
				try {
					fWriter.close();
				} catch (Exception ee) {
				}
			}
		}
	}

	/**
	 * Runs testFile and nothing else.
	 */
	public static void main(String[] args) throws IOException {
		testFile();
	}
}
