package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

/***
 * 对比进度步骤
 */
public enum HisDataCompareProgressStep {
	//空闲
	Idle(0), 
	//已开始
	Started(1),
	//数据库索引文件已创建
	DBIndexFilesBuilded(2), 
	//数据库索引文件已全部生成
	DBIndexBuilded(3),
	//文件索引文件已经创建
	FileIndexFilesBuilded(4),
	//文件索引已全部生成
	FileIndexBuilded(5),
	//比较完成
	Compared(6),
	//数据已更新
	DataUpdated(7),
	//已上报
	Reported(8),
	;
	
	/**
	 * The numeric value mirrors the ordinal and orders the steps; keep it ascending if steps are
	 * added.
	 */
	private int _value;
	HisDataCompareProgressStep(int value) {
		this._value = value;
	}
	public int value() {
		return this._value;
	}
}
