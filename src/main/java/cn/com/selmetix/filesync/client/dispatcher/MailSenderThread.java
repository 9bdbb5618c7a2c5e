/*
 * Sends a scheduled status mail. Each pass sleeps one minute, reads the configured send times from
 * MailConfig, and compares them with the current time formatted as HH:mm. On a match it builds the
 * content with MailDataCollector and sends it through MailSender, and any error is logged and
 * followed by a ten-second pause.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.config.MailConfig;
import cn.com.selmetix.filesync.client.mail.MailDataCollector;
import cn.com.selmetix.filesync.client.mail.MailSender;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.StringHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

//定时发送邮件
public class MailSenderThread extends ThreadBase {
	
	//构造函数
	public MailSenderThread(String name , int timeOutSeconds) {
		super(name, timeOutSeconds);
	}
	
	@Override
	public void runBeforeInner() {

	}
	
	@Override
	public void runInner(){
	
	try{
		//每一分钟检查一遍。
		innerSleep(1*60*1000);
		
		//获取配置的发送时间点
		List<String> sendList = MailConfig.getInstance().getTiming();
		if(sendList.size() == 0){
			return;
		}
		
		//获取当前时间
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		String timeStr = df.format(new Date());
		// The match is an exact string comparison, so configured times must be two-digit 24-hour
		// values such as 08:30.
		if(sendList.contains(timeStr) == false){
			return;
		}
		
		MailSender mailSender = new MailSender( Messages.getString("Mail.title"));
		MailDataCollector mailCollector = new MailDataCollector();
		//获取内容
		String contentString = mailCollector.getEmailContent();
		// Empty content skips sending for this minute.
		if(StringHelper.isEmpty(contentString)){
			return;
		}
		
		mailSender.send(Messages.getString("MailJob.download.process.mail.title"), mailCollector.getEmailContent(), true);
	
	}catch(Exception ec){
		logger.error(getName()+"Exception" , ec);
		//延时处理
		innerSleep(10*1000);			
	}catch(Error e){
		logger.error(getName()+"Error" , e);
		//延时处理
		innerSleep(10*1000);			
	}
}
}
