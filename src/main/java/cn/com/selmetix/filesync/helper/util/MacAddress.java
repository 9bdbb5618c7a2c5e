package cn.com.selmetix.filesync.helper.util;

import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Reads this machine's network hardware address.
 */
public class MacAddress {
	private static final Logger logger = Logger.getLogger(MacAddress.class);

	/**
	 * The hardware address of the first non-loopback interface that has one, as upper-case hex
	 * (e.g. "00163E0A1B2C"); "" when there is none.
	 */
	public static String getMacAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// Interfaces are taken in the order the system lists them, so "first" depends on the
			// machine.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isLoopback())
					continue;
				byte[] mac = ni.getHardwareAddress();
				// getHardwareAddress is null for an interface without an address, or when it can't
				// be read.
				if (mac == null || mac.length == 0)
					continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					// b & 0xff gives 0..255, e.g. byte -91 prints as "A5"; %02X pads 0x0A to "0A".
					sb.append(String.format("%02X", b & 0xff));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			logger.error("获取MAC地址失败:" + Common.getExceptionMsg(e));
		}
		return "";
	}
}
