/*
 * Connects the WebSocket client to the logged-in web server host and sends a text message about
 * every five seconds until a deadline passes. The constructor sets the deadline. run turns reTry
 * on, calls WebSocketClient.start, which blocks until connected, and then loops on the client's
 * shared channel. At the deadline it sets reTry false before closing the channel, so the close
 * listener's restart does not reconnect.
 */
package cn.com.selmetix.filesync.client.websocket;

import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.model.WebServerModel;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class WebSocketTestThread extends Thread {
	private Logger logger = Logger.getLogger(WebSocketTestThread.class);
	/**
	 * Static deadline shared by every instance. Each construction with a duration overwrites it,
	 * and the no-argument constructor leaves the current value.
	 */
	private static Date date = new Date();
	private int port = 80;//默认80端口
	
	//为测试websocket连接构造函数，duration为持续时间，单位为分钟
	public WebSocketTestThread(int port, int duration){
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, duration);
		date = calendar.getTime();
		this.port = port;
	}
	private WebSocketTestThread(){
	}
	
	@Override
	public void run(){
		try{
		logger.info("WebSocketTestThread starting");
				logger.info("WebSocketTestThread starting");
			
				try {
					WebSocketClient.reTry=true;
				} catch (Exception e) {
					logger.info("WebSocketTestThread :"+e.getMessage());
				}
				
				logger.info("WebSocketTestThread starting");
				WebServerModel webServer = LoginCRMInfo.getInstance().getWebServer();
				logger.info("WebSocketTestThread webServer");
				// With no known web server there is nothing to connect to, so the thread ends.
				if (webServer == null) {
					logger.info("WebSocketTestThread webServer is null!");
					return;
				}
				String ip = webServer.getServerHost();
				logger.info("WebSocketTestThread ip: "+ip);
				try {
					// Blocks until the first handshake succeeds, retrying every five seconds.
					WebSocketClient.getInstance().start(ip, port);
				} catch (Exception e) {
					logger.error("websocket 客户端启动异常！",e);
				}
				String accountID = LoginCRMInfo.getInstance().getLoginName();
				Channel channel = WebSocketClient.getInstance().channel;
		logger.info("websocket 开始测试！");
		logger.error("websocket test error!");
			while(true){
				if(Calendar.getInstance().getTime().after(date)){
					//测试时间过期，退出
					WebSocketClient.reTry = false;
					if(channel != null){
						channel.close();
						logger.info("websocket测试结束!");
					}
					return;
				}
				// While the client reconnects, the channel is null or inactive. Wait five seconds
				// and reread the client's field, which a reconnect replaces.
				if(channel == null || !channel.isActive()){
					try {
						Thread.sleep(5000);
						channel = WebSocketClient.getInstance().channel;
						continue;
					} catch (InterruptedException e) {
						logger.error("websocket 等待客户端启动异常！",e);
					}
				}
				// 向服务端发送测试消息
				channel.writeAndFlush(new TextWebSocketFrame("账号："+accountID+" 测试WebSocket"));
				// Pause five seconds between test messages.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					logger.error("websocket 等待测试客户端异常！",e);
				}
			}
		}catch(Exception exception){
			
		}
	}

}
