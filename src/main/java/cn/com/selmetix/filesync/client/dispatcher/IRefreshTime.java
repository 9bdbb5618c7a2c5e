package cn.com.selmetix.filesync.client.dispatcher;

//刷新时间
public interface IRefreshTime {
	//刷新最近活动时间
	public void refreshLastActiveTime();
}
