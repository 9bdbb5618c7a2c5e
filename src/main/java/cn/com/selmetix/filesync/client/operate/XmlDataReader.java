/*
 * Streams a large UTF-8 XML data file line by line with plain string searches, without an XML
 * parser, and feeds it to an IXmlDataCollect in batches. The file must hold, in order: a schema
 * part whose Product element lists fields inside xs:sequence, then a Head element, then repeated
 * Product elements whose children become row columns. read calls GetFields, GetHead and then
 * GetRowData on the same reader, so that order is required. GetRow and its helpers share a cursor
 * (current line and index) through RefAble holders. Collector calls go: startDocument, dataHandler
 * for each full batch, a final dataHandler for the remainder, then endDocument.
 */
package cn.com.selmetix.filesync.client.operate;

import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 读取xml数据文件数据
 */
public class XmlDataReader {

	/**
	 * With readCount 1000 and 2500 rows, dataHandler gets 1000, 1000 and finally 500 rows; with
	 * exactly 2000 rows the final call gets an empty list. A readCount of 0 or less hands over
	 * each row on its own.
	 */
	public static OpResult read(String fileName, int readCount, IXmlDataCollect collecter){
		OpResult result = new OpResult();
		FileInputStream fileStream = null;
		InputStreamReader streamReader = null;
		BufferedReader bufferedReader = null;
		try
		{
			File file = new File(fileName);
			// A missing path or a directory ends here with an error result and no collector call.
			if(!file.isFile() || !file.exists()){
				result.setErrorInfo("file not exists:" + fileName);
				return result;
			}

			//大文本文件
			fileStream = new FileInputStream(file);
			streamReader = new InputStreamReader(fileStream,"UTF-8");
			bufferedReader = new BufferedReader(streamReader, 4194304);
		
			//读取字段列表

			RefAble<String> curLine = new RefAble<String>("");
			RefAble<Integer> curIndex = new RefAble<Integer>(0);

			// GetFields must run first: it consumes the schema lines through the one holding
			// </xs:sequence>, which leaves the reader ready for the Head search.
			ArrayList<String> fieldList = GetFields(bufferedReader);

			//读取表头数据

			HashMap<String, String> headers = GetHead(bufferedReader, curLine, curIndex);

			result = collecter.startDocument(fieldList, headers);
			if(!result.IsSuccess()){
				return result;
			}

			//每读取指定数目的数据交给collecter处理

			int curCount = 0;

			List<RowData> tempList = new ArrayList<RowData>(); 
			while(true)
			{
				// GetRowData returns null once no further Product element is found, which ends the
				// loop.
				RowData rowDatas = GetRowData(bufferedReader, curLine, curIndex);
				if(rowDatas == null) break;
				tempList.add(rowDatas);
				curCount++;
				if(curCount < readCount) continue;
				result = collecter.dataHandler(tempList);
				if(!result.isSuccess()) break; //after first error occur, collecter need to record error info for later use

				// A new list is made for each batch instead of clearing the old one, so a
				// collector may keep the list it was handed.
				tempList = new ArrayList<RowData>();
				curCount = 0;
			}
			// Nulled after closing so finally does not close it again; the stream reader and file
			// stream are still closed in finally.
			bufferedReader.close();
			bufferedReader = null;

			// After a dataHandler failure the leftover rows are dropped, endDocument is skipped,
			// and the failed result is returned at the end of the method.
			if(result.isSuccess())
			{
				result = collecter.dataHandler(tempList);
				if(result.isSuccess())
				{
					result = collecter.endDocument();
				}
				return result;
			}
		}
		catch(Exception e)
		{
			// Exceptions from reading or from the collector are stored in the result's error info
			// with the exception attached.
			result.setErrorInfo(Common.getExceptionMsg(e), e);
			return result;
		}
		finally{
			if(bufferedReader!=null){
				try {
					bufferedReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(streamReader!=null){
				try {
					streamReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(fileStream!=null){
				try {
					//streamReader底层本身会close的
					fileStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	/**
	 * Lines read here go through StringHelper.trim with space, tab, CR and LF. The cursor helpers
	 * call reader.readLine directly, so their continuation lines skip that step.
	 */
	private static String readLine(BufferedReader reader) throws Exception
	{
		String line = reader.readLine();
		if(line == null) return null;
		return StringHelper.trim(line,' ','\t','\r','\n');
	}

	/**
	 * Steps one character past the cursor, then searches forward, reading more lines as needed,
	 * and leaves the cursor on the match. Returns false at end of input, and null when the first
	 * step already runs off the end.
	 */
	private static Boolean FindNextString(BufferedReader reader, 
			RefAble<String> curLine, 
			RefAble<Integer> curIndex, 
			String strForFind) throws Exception
	{
		if(!Seek(reader, curLine, curIndex, 1)) return null;

		while(curLine.getValue() != null)
		{
			int idx = curLine.getValue().indexOf(strForFind, curIndex.getValue());
			if(idx >= 0){curIndex.setValue(idx);return true;}

			curIndex.setValue(0);
			curLine.setValue(reader.readLine());
		}
		return false;
	}

	/**
	 * Like FindNextString, but returns the text passed over, up to and not including the match.
	 * Text from several lines is joined with no line break, so "ab" followed by "cd<" yields
	 * "abcd".
	 */
	private static String FindNextString1(BufferedReader reader, 
			RefAble<String> curLine, 
			RefAble<Integer> curIndex, 
			String strForFind) throws Exception
	{
		if(!Seek(reader, curLine, curIndex, 1)) return null;

		StringBuilder result = new StringBuilder();
		while(curLine.getValue() != null)
		{
			int idx = curLine.getValue().indexOf(strForFind, curIndex.getValue());
			if(idx >= 0){
				String temp = curLine.getValue();
				result.append(temp.substring(curIndex.getValue(), idx));
				curIndex.setValue(idx);
				return result.toString();
			}
			String temp = curLine.getValue();
			result.append(temp.substring(curIndex.getValue(), temp.length()));
			curIndex.setValue(0);
			curLine.setValue(reader.readLine());
		}
		return null;
	}
	
	/**
	 * Moves the cursor seek characters forward across lines. The test is strictly greater-than, so
	 * landing on a line's end moves to index 0 of the next line: on "<a>" at index 2, seeking 1
	 * reads the next line and stops at its start. Returns false when input runs out first.
	 */
	private static Boolean Seek(BufferedReader reader, 
			RefAble<String> curLine, 
			RefAble<Integer> curIndex, 
			int seek) throws Exception
	{
		do
		{
			if(seek <= 0) return true;
			if(curLine.getValue().length() - curIndex.getValue() > seek)
			{
				curIndex.setValue(curIndex.getValue() + seek);
				return true;
			}
			seek -= (curLine.getValue().length() - curIndex.getValue());
			curLine.setValue(reader.readLine());
			curIndex.setValue(0);
		} while(curLine.getValue() != null);
		return false;
	}

	private static HashMap<String, String> GetHead(BufferedReader reader, 
			RefAble<String> curLine, 
			RefAble<Integer> curIndex) throws Exception
	{
		return GetRow(reader, curLine, curIndex, "Head");
	}
	
	/**
	 * Finds the next line containing "<" plus tagName, then collects child elements into a
	 * name-to-value map until the element's closing tag. Returns an empty map for a self-closing
	 * tag and null when input ends first.
	 */
	private static HashMap<String, String> GetRow(BufferedReader reader, 
			RefAble<String> curLine, 
			RefAble<Integer> curIndex,
			String tagName) throws Exception
	{
		//for("<Head>") else return null;
		HashMap<String, String> headers = new HashMap<String, String>();

		String line;
		int idx = 0;
		do
		{
			line = readLine(reader);
			if(line == null) return null;
			idx = line.indexOf("<" + tagName);
		}while(idx < 0);

		// idx moves to the character after the tag name: for "<Head>", 0 becomes 5, the '>'; for
		// "<Head/>" that position is '/', giving an empty map. If the name ends the line, scanning
		// starts on the next line.
		idx += tagName.length() + 1;
		if(idx >= line.length())
		{
			line = readLine(reader);
			if(line == null) return null;
			idx = 0;
		}

		curIndex.setValue(idx);
		curLine.setValue(line);
		if(line.charAt(idx) == '/') return headers;

		//for("<productCode>...</productCode>")
		while(FindNextString(reader,curLine,curIndex,"<"))
		{
			// The text between '<' and '>' is the element name. A leading '/' is the row's own
			// closing tag; a trailing '/' marks an empty element, which adds no entry.
			String name = FindNextString1(reader,curLine,curIndex,">");
			if(name == null) return null;
			if(name.startsWith("/")) return headers;
			if(name.endsWith("/")) continue;

			// The value is the text up to the next '<'. The child's closing tag is skipped by the
			// next FindNextString, which steps past that '<' and finds the following one.
			String value = FindNextString1(reader,curLine,curIndex,"<");
			// Numeric references are stripped before unescaping. Only named entities such as &amp;
			// survive.
			value = Repair(value);
			//还原xml转义字符
			value = StringEscapeUtils.unescapeXml(value);  
			// A repeated child name keeps only its last value; names keep their case as written.
			headers.put(name, value);
		}
		return null;
	}

	/**
	 * Reads whole lines until one contains flagName; that line is consumed, and false means the
	 * reader is at end of input.
	 */
	private static boolean findNextFlag(BufferedReader reader, String flagName) throws Exception
	{
		int idx = -1;
		do
		{
			String line = readLine(reader);
			if(line == null) return false;
			idx = line.indexOf(flagName);
		}while(idx < 0);
		return true;
	}

	private static ArrayList<String> GetFields(BufferedReader reader) throws Exception
	{
		ArrayList<String> fields = new ArrayList<String>();

		int idx = 0;
		String line;
		// If either marker is missing, the reader has been drained, so the field list is empty and
		// later reads find nothing.
		if(!findNextFlag(reader, "<xs:element name=\"Product\">")) return fields;
		if(!findNextFlag(reader, "<xs:sequence>")) return fields;

		StringBuilder strb = new StringBuilder();
		do
		{
			line = readLine(reader);
			if(line == null) break;
			strb.append(line);
			idx = line.indexOf("</xs:sequence>");
		}while(idx < 0);

		// Every name attribute between the markers is captured up to its closing quote and
		// uppercased, so name="title" adds TITLE.
		Pattern p = Pattern.compile("name=\"(.+?)\"");
		Matcher m = p.matcher(strb.toString());
		while(m.find())
		{
			fields.add(m.group(1).toUpperCase());
		}

		return fields;
	}

	//去掉数字字符引用(&#...;),未闭合的引用连同其后内容一起截掉
	private static String Repair(String value)
	{
		if(StringHelper.isEmpty(value)) return "";
		while(true)
		{
			// Example: "a&#38;b" becomes "ab", and "x&#12" becomes "x".
			int idx = value.indexOf("&#");
			if(idx < 0) return value;
			int idx1 = value.indexOf(';',idx);
			if(idx1 < 0)
			{
				return value.substring(0, idx);
			}
			value = value.substring(0, idx) + value.substring(idx1 + 1, value.length());
		}
	}

	private static RowData GetRowData(BufferedReader reader, 
			RefAble<String> curLine, 
			RefAble<Integer> curIndex) throws Exception
	{
		//<Product>
		HashMap<String, String> items = GetRow(reader, curLine, curIndex, "Product");
		// A null map means no further Product element, and it is passed on as the end-of-data
		// signal.
		if(items == null) return null;

		RowData datas = new RowData();
		for(String key : items.keySet())
		{
			datas.addColumnValue(key,items.get(key));
		}

		return datas;
	}

	/**
	 * Mutable holder that lets the cursor helpers update the current line and index their caller
	 * sees.
	 */
	static class RefAble<T>
	{
		T value;
		public RefAble(){}
		public RefAble(T val) { value = val; }
		public T getValue(){return value;}
		public void setValue(T val){value = val;}
	}

	/**
	 * Console collector: prints every header and, for each batch, prints only rows in which some
	 * column value equals a fixed string, ignoring case; it always returns a new OpResult.
	 */
	static class Collect implements IXmlDataCollect
	{
		int count = 0;
		public void Complete(){}
		public void Rollback(){}

		@Override
		public OpResult dataHandler(List<RowData> rows) {
			count++;
			System.out.println("");
			System.out.println("datas:");
			for(RowData row : rows)
			{
				Iterator<java.util.Map.Entry<String, String>> iter = row.getColumns().entrySet().iterator();
				
				StringBuilder strb = new StringBuilder();
				boolean fit = false;
				while(iter.hasNext())
				{
					Map.Entry<String, String> entry = iter.next();
					strb.append(String.format("%s = %s", entry.getKey(), entry.getValue()));
					if(entry.getValue().equalsIgnoreCase("{EC692FD7-4DB7-445F-83BA-8BD598A819B8}"))
					{
						fit = true;
					}
				}
				if(fit) System.out.println(strb.toString());
			}
			return new OpResult();
		}

		@Override
		public OpResult startDocument(ArrayList<String> fieldList,
				HashMap<String, String> headers) {
			
			OpResult result = new OpResult();
			System.out.println("headers:");
			for(String key : headers.keySet())
			{
				System.out.println(String.format("%s = %s",key, headers.get(key)));	
			}
			return result;
		}

		@Override
		public OpResult endDocument() {
			return new OpResult();
		}
	}
}
