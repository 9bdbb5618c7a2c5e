/*
 * A small in-process stand-in for the outside message-bus client library, written for this
 * project so that it builds and runs without that library. It is not that library.
 */
package com.wind.mb.client.declare.v3;

/**
 * A bus message: a header and a body. reply() makes the answer to a message; the bus hands that
 * answer back to the sender waiting on the original.
 */
public class MessageV2 {
	private PacketHeader header = new PacketHeader();
	private byte[] msgBody = new byte[0];
	/** The message this one answers, null when it is not a reply. */
	private MessageV2 request;

	public void setCommand(int appClass, int command) {
		header.setCommand(appClass, command);
	}

	public PacketHeader getHeader() {
		return header;
	}

	public void setMsgBody(byte[] msgBody) {
		this.msgBody = msgBody == null ? new byte[0] : msgBody;
	}

	public byte[] getMsgBody() {
		return msgBody;
	}

	/**
	 * A new message with the same command that answers this one; the caller sets its body.
	 */
	public MessageV2 reply() {
		MessageV2 msg = new MessageV2();
		msg.setCommand(header.getCommandClass(), header.getCommandValue());
		msg.request = this;
		return msg;
	}

	/**
	 * The message this one answers, or null; used by the in-process bus to find the waiting sender.
	 */
	public MessageV2 getRequest() {
		return request;
	}
}
