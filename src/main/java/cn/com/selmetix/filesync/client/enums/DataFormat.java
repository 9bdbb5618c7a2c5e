/*
 * Maps data file formats to integer codes, converting in both directions.
 */
package cn.com.selmetix.filesync.client.enums;

public enum DataFormat {
	none(0), csv(1), txt(2), json(3), dbf(4), excel(5);
	
	private DataFormat(int value) {
		_value = value;
	}
	
	 private int _value;
	 
	 public int value() {
	  return _value;
	 }
	 
	 /**
	  * Converts a code back to its constant; any unknown code, including 0 and negatives, gives
	  * none.
	  */
	 public static DataFormat valueOf(int value) {
	  switch (value) {
       case 1:
        return csv;
       case 2:
        return txt;
       case 3:
        return json;
       case 4:
        return dbf;
       case 5:
        return excel;
       default:
        return none;
       }
      }
}
