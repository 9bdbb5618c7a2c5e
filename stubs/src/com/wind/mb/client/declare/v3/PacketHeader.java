/*
 * A small in-process stand-in for the outside message-bus client library, written for this
 * project so that it builds and runs without that library. It is not that library.
 */
package com.wind.mb.client.declare.v3;

/**
 * The header of a bus message: the (appClass, command) pair that routes it.
 */
public class PacketHeader {
	private short commandClass;
	private int commandValue;

	public void setCommand(int appClass, int command) {
		this.commandClass = (short) appClass;
		this.commandValue = command;
	}

	public short getCommandClass() {
		return commandClass;
	}

	public int getCommandValue() {
		return commandValue;
	}
}
