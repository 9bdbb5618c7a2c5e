/*
 * Holds one index entry for a stored object and converts it to and from a single text line. Fields
 * are joined with a separator, with the file order padded to 2 digits and the overall index padded
 * to 10 digits. Rows sort by object ID first, then by overall index.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

import java.text.DecimalFormat;

public class HisDataIndexFileRow implements Comparable<HisDataIndexFileRow>{
   
    public HisDataIndexFileRow(String objectID, int dataSize, String dataMd5, long dataOffset,int fileOrder,long dataAllIndex,String opMode) {
		this.objectID = objectID;
		this.dataSize = dataSize;
		this.dataMd5 = dataMd5;
		this.dataOffset = dataOffset;
		this.fileOrder = fileOrder;
		this.dataAllIndex = dataAllIndex;
		this.opMode = opMode;
	}
    
    private int fileOrder;
    
	public int getFileOrder() {
		return fileOrder;
	}

	private String objectID;
	
    private int dataSize;

    private String dataMd5;

    private long dataOffset;
    
    private long dataAllIndex;
    
    private String opMode;
    
    /**
     * Zero-padding gives equal-width numbers, such as 5 becoming "0000000005", so their text order
     * matches their numeric order; a value longer than 10 digits is printed in full.
     */
    private DecimalFormat indexFormater = new DecimalFormat("0000000000");
    
    private DecimalFormat orderFormater = new DecimalFormat("00");
   
    public String getObjectID() {
		return objectID;
	}
    
	public int getDataSize() {
		return dataSize;
	}

	public String getDataMd5() {
		return dataMd5;
	}

	public long getDataOffset() {
		return dataOffset;
	}
	
	public Long getDataAllIndex()
	{
		return this.dataAllIndex;
	}
	
	public void setOpMode(String opMode)
	{
		this.opMode = opMode;
	}
	
	public String getOpMode()
	{
		return this.opMode;
	}
	
	private static String spliter = "#@#";
	
	@Override
    public String toString() {
		StringBuffer sBuffer = new StringBuffer(128);
        sBuffer.append(objectID);
        sBuffer.append(spliter);
        sBuffer.append(orderFormater.format(fileOrder));
        sBuffer.append(spliter);
        sBuffer.append(indexFormater.format(dataAllIndex));
        sBuffer.append(spliter);
        sBuffer.append(dataMd5);
        sBuffer.append(spliter);
        sBuffer.append(dataSize);
        sBuffer.append(spliter);
        sBuffer.append(dataOffset);
        sBuffer.append(spliter);
        sBuffer.append(opMode);
        return sBuffer.toString();
    }

    public static HisDataIndexFileRow parse(String indexRow)
    {
    	// Splits on the separator and maps parts 1 to 6 back to order, index, md5, size, offset
    	// and opMode. No field may contain the separator, or the parts shift; a line with fewer
    	// than 7 parts throws.
    	String[] parts = indexRow.split("#@#");
    	return new HisDataIndexFileRow(parts[0],Integer.parseInt(parts[4]),parts[3],Long.parseLong(parts[5])
    			,Integer.parseInt(parts[1]),Long.parseLong(parts[2]),parts[6]);
    }
    
    public static void main(String[] args) {
    	// Prints a row's text and then the text of the row parsed back from it, so the round trip
    	// can be checked by eye.
    	HisDataIndexFileRow index = new HisDataIndexFileRow("sdsadsadsa1223s", 102400, "abcdabcdabcdabcdabcd", 123456789123456789l,1,1,"2");
        System.out.println(index.toString());
        
        HisDataIndexFileRow index1 = parse(index.toString());
        System.out.println(index1.toString());
	}

	@Override
	public int compareTo(HisDataIndexFileRow o) {
		int cmp =  this.getObjectID().compareTo(o.getObjectID());
		if(cmp!=0)
		{
			return cmp;
		}
		
		// getDataAllIndex returns a boxed Long, so this compares the numeric values.
		return this.getDataAllIndex().compareTo(o.getDataAllIndex());
	}

}
