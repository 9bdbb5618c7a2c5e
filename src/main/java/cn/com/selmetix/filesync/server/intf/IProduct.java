/*
 * Declares product and file queries: listing a user's products and file paths, fetching the next
 * file to transfer for a session, checking files and products, confirming an import, and listing
 * deleted files and gfs instances.
 */
package cn.com.selmetix.filesync.server.intf;

import cn.com.selmetix.filesync.server.intf.model.FtpUserProductInfo;
import cn.com.selmetix.filesync.server.intf.model.GfsInstance;
import cn.com.selmetix.filesync.server.intf.model.ProductField;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfo;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfoLog;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.ExpoInterfaceAttribute;
import cn.com.selmetix.rd.expohelper.ExpoMethodAttribute;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses CommandID 9502 under the shared AppClassID 1707, with each InsideRouterID from 1 to 9 used
 * once. Only getUserProductSummary declares throws Exception; the rest declare no checked
 * exception. Some calls address a product by name and others by a long id, while confirmProcess
 * takes an int file id.
 */
@ExpoInterfaceAttribute(AppClassID = 1707, CommandID = 9502)
public interface IProduct {
	
	// 获取用户产品列表
	@ExpoMethodAttribute(InsideRouterID = 1)
	OpTResult<ArrayList<ProductInfo>> getUserProductSummary(String userName) throws Exception;
		
	// 获取上传／下载文件信息
	@ExpoMethodAttribute(InsideRouterID = 2)
	OpTResult<ProductFileInfo> getNextFileInfo(String sessionId);
	
	//获取产品上传或下载表结构列表
	@ExpoMethodAttribute(InsideRouterID = 3)
	OpTResult<List<ProductField>> getProductTableStruct(String productName, String tableName);
	//判断是否是有效文件
	@ExpoMethodAttribute(InsideRouterID = 4)
	OpTResult<ProductFileInfo> isFileValidate(String fileName, long productID);
				
	// 判断产品是否有效
	@ExpoMethodAttribute(InsideRouterID = 5)
	OpTResult<Boolean> isProductValidate(String productName, String tableName);
	
	//对文件的导入进行确认
	@ExpoMethodAttribute(InsideRouterID = 6)
	OpTResult<Boolean> confirmProcess(String processDate, String outTime, int fileId);
	
	
	// 获取产品删除的文件列表
	@ExpoMethodAttribute(InsideRouterID = 7)
	OpTResult<List<ProductFileInfoLog>> getDelFileList(long productId);
	
	// 获取gfs实例列表
	@ExpoMethodAttribute(InsideRouterID = 8)
	OpTResult<List<GfsInstance>> getGfsInstanceList();
	
	// 获取用户的产品文件路径信息
	@ExpoMethodAttribute(InsideRouterID = 9)
	OpTResult<List<FtpUserProductInfo>> getUserProductInfo(String userName);
	
}
