/*
 * A small in-process stand-in for the outside message-bus client library, written for this
 * project so that it builds and runs without that library. It is not that library.
 */
package com.wind.mb.client.intf;

import com.wind.mb.client.declare.v3.MessageV2;
import com.wind.mb.client.declare.v3.PacketHeader;

/**
 * Receives what the in-process bus delivers to a listener handed to Expo4Warper.addDefaultMBConfig.
 */
public interface IMBMessageV2Listener {

	void OnEvent(String name, int eventID, String eventInfo);

	/**
	 * A message sent on the bus; name is the config name the listener was registered with.
	 */
	void OnMessage(String name, MessageV2 msg) throws Exception;

	void OnMessageFromBus(String name, PacketHeader header);

	void OnMessageToBus(String name, PacketHeader header);
}
