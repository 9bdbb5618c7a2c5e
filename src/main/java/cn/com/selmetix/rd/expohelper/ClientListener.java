/*
 * Implements the message bus listener interface with every callback left empty, so any events,
 * incoming messages or bus traffic notices given to an instance are ignored.
 */
package cn.com.selmetix.rd.expohelper;

import com.wind.mb.client.declare.v3.MessageV2;
import com.wind.mb.client.declare.v3.PacketHeader;
import com.wind.mb.client.intf.IMBMessageV2Listener;

class ClientListener implements IMBMessageV2Listener {

    @Override
    public void OnEvent(String string, int i, String string1) {
    }

    @Override
    public void OnMessage(String string, MessageV2 msg) throws Exception {
    }

    @Override
    public void OnMessageFromBus(String string, PacketHeader ph) {
    }

    @Override
    public void OnMessageToBus(String string, PacketHeader ph) {
    }
}
