/*
 * Colour choices for info messages, None meaning no colour.
 */
package cn.com.selmetix.filesync.client.enums;

public enum InfoColor {
	None,
	Red,
	Black
}
