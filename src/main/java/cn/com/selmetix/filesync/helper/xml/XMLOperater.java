package cn.com.selmetix.filesync.helper.xml;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Holds only constants and a logger.
 */
public class XMLOperater {
	private static int retry = 5;
	public static final String FSP = File.separator;
	private static Logger logger = Logger.getLogger(XMLOperater.class);
}
