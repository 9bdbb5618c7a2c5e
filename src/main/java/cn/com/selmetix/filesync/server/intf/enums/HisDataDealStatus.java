/*
 * Lists the stages a history-data job passes through, each tied to a fixed integer code that
 * value() returns; no constant uses codes 5 to 7.
 */
package cn.com.selmetix.filesync.server.intf.enums;

/**
 * 历史数据处理状态
 */
public enum HisDataDealStatus
{
    WaitToDownload(0),
    Downloading(1),
    ImportingToDB(2),
    TableSwitch(3),
    Reissue(4),
    Finish(8),
    Failue(9),
    Cancel(10);
	
	private int _value; 
	
	HisDataDealStatus(int value){
		_value=value;
	}
	
	public int value(){
		return _value;
	}
};
