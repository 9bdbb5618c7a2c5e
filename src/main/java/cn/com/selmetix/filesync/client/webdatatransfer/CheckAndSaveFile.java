/*
 * Receives the downloaded bytes of one product file, appends them to a caller-supplied output
 * stream and checks the HTTP response headers before any data is saved. checkHeaders reads the
 * "status" header: "2" leaves the result without error info, and any other value or a missing
 * header becomes an error message. saveBytes writes and flushes each chunk, refreshes the task's
 * last-activity time and counts bytes onward from the resume offset. From that count it reports
 * progress to the desktop at most every 20 seconds and, for history data, to the upload log at
 * most every 60 seconds.
 */
package cn.com.selmetix.filesync.client.webdatatransfer;

import cn.com.selmetix.filesync.client.dispatcher.IRefreshTime;
import cn.com.selmetix.filesync.client.http.IDownLoadDataFile;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.Base64;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.filesync.server.intf.enums.HisDataDealStatus;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.Header;

/**
 * 实现HTTP接口IDownLoadDataFile对文件写入本地增量包文件中
 */
public class CheckAndSaveFile implements IDownLoadDataFile {
	private ProductFileInfo fileInfo = null;
	private FileOutputStream outputStream = null;
	private IRefreshTime resfreshTime = null;
	/**
	 * Starts at construction time, so the first desktop report comes no earlier than 20 seconds
	 * after the download begins.
	 */
	private Date lastReportDeskTopTime = new Date();
	private long lastReportDeskTopSize = 0;
	private long lastReportServer=0;
	/**
	 * Total bytes in the local file, including those already present before a resumed download.
	 */
	private long localSize = 0;
	private long reportDeskTopSize = 1000;
	private boolean isHisData=false;

	/**
	 * 
	 * 实现HTTP接口IDownLoadDataFile对文件写入本地增量包文件中
	 * @param fileInfo 文件信息
	 * @param startIndex 断点下载的本地文件当前下载指针
	 * @param fs 文件流
	 * @param refreshTime 刷新下载文件任务最后活动时间接口实现类
	 * @param isHisData 是否历史数据处理
	 */
	public CheckAndSaveFile(ProductFileInfo fileInfo, long startIndex,
			FileOutputStream fs, IRefreshTime refreshTime,boolean isHisData) {
		super();
		this.fileInfo = fileInfo;
		this.outputStream = fs;
		this.resfreshTime = refreshTime;
		this.localSize=startIndex;
		// A desktop report needs more than one twentieth of the file as new data, e.g. 2,000,000
		// bytes gives 100,000; files under 20 bytes give 0, so any growth qualifies.
		this.reportDeskTopSize=fileInfo.getFileSize() / 20;
		this.lastReportServer=System.currentTimeMillis();
		this.isHisData=isHisData;
	}

	@Override
	public OpResult checkHeaders(Header[] headers) {
		OpResult result = new OpResult();
		// The header-name match is case-insensitive, so "Status" or "STATUS" is also found.
		Header headerstatus = getHeader(headers,"status");
		if (headerstatus == null) {
			result.setErrorInfo("httpresponse status is error");
			return result;
		}
		String status = headerstatus.getValue();
		// "0" means the file has expired and "1" that it is not ready yet; any other code takes
		// its text from the errorinfo header.
		if (!status.equals("2")) {
			if (status.equals("0"))
				result.setErrorInfo("文件过期");
			else if (status.equals("1"))
				result.setErrorInfo("文件未准备好");
			else {
				String errorMsg = null;
				Header headserror = getHeader(headers, "errorinfo");
				if (headserror != null) {
					try {
						// The errorinfo header carries Base64-encoded UTF-8 text.
						errorMsg = new String(Base64.decode(headserror.getValue()),"UTF8");
					} catch (UnsupportedEncodingException e) {
						errorMsg="未知错误";
					}
				}
				// The generic message is used when errorinfo is absent or decodes to an empty
				// string.
				result.setErrorInfo(StringHelper.isEmpty(errorMsg) ? "File download unknown exception"
						: errorMsg);
			}
		}
		return result;
	}

	private Header getHeader(Header[] headers, String headerName) {
		// Returns the first matching header; the headers array must not be null.
		for (Header head : headers) {
			if (head.getName().equalsIgnoreCase(headerName)) {
				return head;
			}
		}
		return null;
	}

	@Override
	public void saveBytes(byte[] buffer, int off, int len) throws IOException {
		outputStream.write(buffer, off, len);
		outputStream.flush();
		resfreshTime.refreshLastActiveTime();
		// localSize started at the resume offset, so it tracks the full file length rather than
		// the bytes of this session.
		localSize=localSize+len;
		long timespan = System.currentTimeMillis()-lastReportDeskTopTime.getTime();
		
		// Whole seconds are compared, so 19.9 seconds counts as 19 and returns without a report.
		if (timespan / 1000 < 20)
			return;

		// Both gates must pass: with a threshold of 100,000 bytes, 100,001 new bytes after 20
		// seconds trigger a report, but 100,000 do not.
		if (localSize - lastReportDeskTopSize > reportDeskTopSize) {
			// The percentage is truncated, e.g. 1,234,567 of 2,000,000 bytes gives "61".
			String percent = Long.toString(localSize * 100 / fileInfo.getFileSize());
			MessageInfoProxy.SysINFO(String.format(Messages
					.getString("FTPDownloader.download.progress"),
					fileInfo.getFileName(), percent + "%"));
			lastReportDeskTopTime = new Date();
			lastReportDeskTopSize = localSize;
			
			// The server log is written only together with a desktop report, and only when 60
			// seconds have passed since the last one or since construction.
			if(this.isHisData &&((System.currentTimeMillis()-lastReportServer)/1000)>60) {
				DataTransfer.instance.saveHisOPLog(fileInfo.getProductName(), fileInfo.getFileID(), true, HisDataDealStatus.Downloading, TypeConverter.toInt(percent,0), "");
				lastReportServer=System.currentTimeMillis();
			}
		}

	}

}
