/*
 * Sends MessageInfo output to log4j instead of a panel. Info calls log at info level and error
 * calls log at error level, chosen by the colour passed to PdMessge.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.enums.InfoColor;
import cn.com.selmetix.filesync.client.msginfo.MessageInfo;

import java.io.Console;

import org.apache.log4j.Logger;

public class ConsolePanelInfo implements MessageInfo {
	static Logger logger = Logger
			.getLogger(ConsolePanelInfo.class.getName());
	static Console console = System.console();
	@Override
	public void SysINFO(String message) {
		PdMessge(InfoColor.Black,message);
	}
	@Override
	public void SysERROR(String message) {
		PdMessge(InfoColor.Red,message);
	}
	@Override
	public void PdINFO(String message) {
		PdMessge(InfoColor.Black,message);
	}
	@Override
	public void PdERROR(String message) {
		PdMessge(InfoColor.Red,message);
	}
	
	/**
	 * Null or Black logs as info and Red as error; any other colour is not logged.
	 */
	public void PdMessge(InfoColor color,String message){
		if(color==null ||color == InfoColor.Black)
			logger.info(message);
		else if(color == InfoColor.Red)
			logger.error(message);
	}
}
