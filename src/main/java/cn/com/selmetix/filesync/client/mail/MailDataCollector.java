/*
 * Builds the HTML status table mailed about products. getEmailContent asks getEmailBody for the
 * table, which gets one six-field row per product from fetchClientData and numbers those rows with
 * formatDetails. Product data comes from the downloader when its call succeeds, and from the
 * cached product list otherwise. When there are no rows the body is an empty string.
 */
package cn.com.selmetix.filesync.client.mail;

import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.helper.util.DateFormatter;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

public class MailDataCollector {

	Logger logger = Logger.getLogger(this.getClass());

	public MailDataCollector() {

	}

	/** 获取邮件内容体的必要数据 */
	public String getEmailContent() {
		String strEmailContent = "";
		// 取得邮件体
		strEmailContent = getEmailBody();
		return strEmailContent;
	}

	/** 生成邮件内容表格，无数据时返回空串 */
	private String getEmailBody() {
		// The template has three %s slots that String.format fills in order: check time, product
		// count, then the detail rows. Labels are appended before formatting, so a % in any label
		// would be read as a format specifier.
		StringBuilder table = new StringBuilder();
		table.append("<table cellpadding=\"0\" cellspacing=\"0\" style=\"border-left:solid 1px #9a7616; border-top:solid 1px #9a7616;\">");
		table.append("    <tr><td colspan=\"11\" align=\"left\" style=\"height:40px;\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%s &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%s </td></tr>");
		table.append("    <tr style=\"background-color:#aa8f23; color:White;\" align=\"center\">");
		table.append("        <td style=\"width:50px;\">ID</td>");
		table.append("        <td style=\"width:150px;\">").append(Messages.getString("DLFileCKJPanel.product.name")).append("</td>");
		table.append("        <td style=\"width:300px;\">").append(Messages.getString("DLFileCKJPanel.product.name.cn")).append("</td>");
		table.append("        <td style=\"width:150px;\">").append(Messages.getString("DLFileCKJPanel.product.downLoadFileTime")).append("</td>");
		table.append("        <td style=\"width:100px;\">")
				.append(Messages.getString("DLFileCKJPanel.product.toDownLoadCount")).append("</td>");
		table.append("        <td style=\"width:150px;\">").append(Messages.getString("DLFileCKJPanel.product.toDBFileTime")).append("</td>");
		table.append("        <td style=\"width:100px;\">").append(Messages.getString("DLFileCKJPanel.product.toDBCount")).append("</td></tr>");
		// Detail Table
		table.append("    %s");
		table.append("    </table>");
		table.append("     ");
		String strEmail = table.toString();
		// 取得运行状况
		String initTime = new DateFormatter(Calendar.getInstance().getTime()).getBasicDateTimeString();
		// When there are no rows, the finished template is dropped and an empty string is returned
		// instead of a header-only table.
		ArrayList<String[]> details = fetchClientData();
		if (details == null || details.size() == 0) {
			return "";
		}
		// For example, three rows put the product-count label followed by 3 into the second header
		// slot.
		return String.format(strEmail, Messages.getString("CommonString.check.time") + initTime, Messages.getString("CommonString.product.count")
				+ Integer.toString(details.size()), formatDetails(details));
	}

	/**
	 * Each row gets a running number from 1 in its first cell, followed by the six fields of its
	 * entry, so every array needs at least six elements.
	 */
	private String formatDetails(ArrayList<String[]> details) {
		String tr = "<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>";
		StringBuffer sbTr = new StringBuffer();
		int index = 1;
		for (int i = 0; i < details.size(); i++) {
			sbTr.append(String.format(tr, index++, details.get(i)[0], details.get(i)[1], details.get(i)[2], details.get(i)[3], details.get(i)[4],
					details.get(i)[5]));
		}
		return sbTr.toString();
	}

	/**
	 * Shows null or an empty string as "-"; any other object shows as its toString.
	 */
	public String initNullEmptyValue(Object obj) {
		return obj == null || obj.toString().equalsIgnoreCase("") ? "-" : obj.toString();
	}

	public String initZeroValue(String str) {
		return str == null ? "0" : str.toString();
	}

	/**
	 * Asks the database helper picked for this connection whether the named table exists; SQL
	 * errors propagate.
	 */
	public boolean hasTable(String table, Connection conn) throws SQLException {
		DBBase base = DBFactory.getDBInstance(conn);
		return base.isTableExists(table);
	}

	/** 取得各产品的下载及入库状况 */
	public ArrayList<String[]> fetchClientData() {
		ArrayList<String[]> items = new ArrayList<String[]>();
		List<ProductInfo> pInfos = null;
		// In Data2DbOnly mode the list is empty, which makes getEmailBody return an empty string.
		if (AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly) {
			return items;
		}
		OpTResult<List<ProductInfo>> productInfoResult = DataDownloader.instance.getProductInfo();
		// When the fresh product query fails, the locally cached product list is used instead.
		if (productInfoResult.isSuccess()) {
			pInfos = productInfoResult.getResult();
		} else {
			pInfos = ProductList.getInstance().getItems();
		}
		for (ProductInfo pInfo : pInfos) {
			// The field order must match the header columns: name, Chinese name, download time,
			// pending download count, import time, imported count.
			String[] item = { "", "", "", "", "", "" };
			item[0] = pInfo.getProductName();
			item[1] = pInfo.getProductCnName();
			item[2] = pInfo.getDownLoadFileTime();
			item[3] = String.valueOf(pInfo.getToDownLoadFilesCount());
			item[4] = pInfo.getToDBFileTime();
			item[5] = String.valueOf(pInfo.getToDBFilesCount());
			items.add(item);
		}
		return items;
	}
}
