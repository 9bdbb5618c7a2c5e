/*
 * Declares the management calls through which clients report data processing, read a product's
 * pending commands and answer them with a CommandInfo, and adjust products and versions. Each call
 * returns an OpTResult, and none declares a checked exception.
 */
package cn.com.selmetix.filesync.server.intf;

import cn.com.selmetix.filesync.server.intf.model.CommandInfo;
import cn.com.selmetix.filesync.server.intf.model.ReportHisInfo;
import cn.com.selmetix.filesync.server.intf.model.ReportInfo;
import cn.com.selmetix.rd.expohelper.ExpoInterfaceAttribute;
import cn.com.selmetix.rd.expohelper.ExpoMethodAttribute;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.util.Date;
import java.util.List;

/**
 * Shares AppClassID 1707 with IAuth and IProduct but uses CommandID 9501. Each InsideRouterID from
 * 1 to 9 is used once.
 */
@ExpoInterfaceAttribute(AppClassID = 1707, CommandID = 9501)
public interface IManage {

	// 是否自动升级
	@ExpoMethodAttribute(InsideRouterID = 1)
	OpTResult<Boolean> isAtuoUpgrade(String productName);

	// 上报客户端处理数据包信息
	@ExpoMethodAttribute(InsideRouterID = 2)
	OpTResult<Boolean> reportDataDealInfo(ReportInfo info);

	// 上报客户端历史数据包处理信息
	@ExpoMethodAttribute(InsideRouterID = 3)
	OpTResult<Boolean> reportHisDataDealInfo(ReportHisInfo info);

	// 重灌产品数据,根据产品名称、用户名称、回档时间
	@ExpoMethodAttribute(InsideRouterID = 4)
	OpTResult<Boolean> ressiueProduct(String productName, String userName,
			Date date);

	// 调整产品优先级
	@ExpoMethodAttribute(InsideRouterID = 5)
	OpTResult<Boolean> setProductPriority(String productName, String userName,
			int priority);

	// 根据产品名称，获取产品未处理命令
	@ExpoMethodAttribute(InsideRouterID = 6)
	OpTResult<List<CommandInfo>> getCommandList(String productName);

	// 返回命令处理结果
	@ExpoMethodAttribute(InsideRouterID = 7)
	OpTResult<Boolean> feedbackCommand(CommandInfo info);

	// 添加gfs文件
	@ExpoMethodAttribute(InsideRouterID = 8)
	OpTResult<Boolean> addGfsFile(String gfsName, int gfsSize, String desTag);

	// 更新版本
	@ExpoMethodAttribute(InsideRouterID = 9)
	OpTResult<Boolean> updataVersion(String productName, String versin);
}
