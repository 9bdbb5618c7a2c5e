/*
 * Rounds a numeric string to a fixed number of decimals. The value is parsed as a BigDecimal, so
 * no binary floating-point rounding happens first.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class FiledFormatterNumber implements IFieldFormatter {
	private int decimal;
	private DecimalFormat decimalFormat;
	
	public FiledFormatterNumber(int decimal) {
		this.decimal = decimal;
		// A decimal of 4 builds "0.0000"; zero or below builds "0", which prints a whole number.
		String formatString = "0";
		if (this.decimal > 0) {
			formatString += ".";
		}
		for(int i = 0; i < this.decimal; i++) {
			formatString += "0";
		}
		this.decimalFormat = new DecimalFormat(formatString);
	}	
	
	@Override
	public String format(String value) {
		// Input that is not a number throws NumberFormatException.
		BigDecimal decValue = new BigDecimal(value);
		return this.decimalFormat.format(decValue);
	}
	
	/**
	 * Prints 12.2350.
	 */
	public static void main(String[] args) {
		FiledFormatterNumber intf = new FiledFormatterNumber(4);
		System.out.println(intf.format("12.235"));
	}

}
