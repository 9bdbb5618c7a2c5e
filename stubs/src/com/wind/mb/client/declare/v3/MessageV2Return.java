/*
 * A small in-process stand-in for the outside message-bus client library, written for this
 * project so that it builds and runs without that library. It is not that library.
 */
package com.wind.mb.client.declare.v3;

/**
 * What a send returns: error code 0 and the reply message, or a non-zero code and its text.
 */
public class MessageV2Return {
	private int errCode;
	private String errInfo = "";
	private MessageV2 v2Msg;

	public MessageV2Return(MessageV2 v2Msg) {
		this.v2Msg = v2Msg;
	}

	public MessageV2Return(int errCode, String errInfo) {
		this.errCode = errCode;
		this.errInfo = errInfo;
	}

	public int getErrCode() {
		return errCode;
	}

	public String getErrInfo() {
		return errInfo;
	}

	public MessageV2 getV2Msg() {
		return v2Msg;
	}
}
