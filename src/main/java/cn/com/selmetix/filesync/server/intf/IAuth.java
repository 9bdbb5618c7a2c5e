/*
 * Declares the authentication calls, each result wrapped in an OpTResult. The annotations tag the
 * interface with 1707/9500 and number its methods 1 to 5.
 */
package cn.com.selmetix.filesync.server.intf;

import cn.com.selmetix.filesync.server.intf.model.UserFigures;
import cn.com.selmetix.filesync.server.intf.model.UserInfo;
import cn.com.selmetix.rd.expohelper.ExpoInterfaceAttribute;
import cn.com.selmetix.rd.expohelper.ExpoMethodAttribute;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

@ExpoInterfaceAttribute(AppClassID = 1707, CommandID = 9500)
public interface IAuth {
	@ExpoMethodAttribute(InsideRouterID = 1)
	public OpTResult<String> login(String productname,String username,String password, boolean flag);
	
	/**
	 * This and the three calls after it identify the caller only by the sessionId string.
	 */
	@ExpoMethodAttribute(InsideRouterID = 2)
	public OpTResult<Boolean> quit(String sessionId);
	
	@ExpoMethodAttribute(InsideRouterID = 3)
	public OpTResult<UserInfo> getUserInfo(String sessionId);
	
	@ExpoMethodAttribute(InsideRouterID = 4)
	public OpTResult<Boolean> refreshSession(String sessionId);
	
	@ExpoMethodAttribute(InsideRouterID = 5)
	public OpTResult<String> loginInfo(String sessionId, UserFigures figures);

}
