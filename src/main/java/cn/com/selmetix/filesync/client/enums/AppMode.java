package cn.com.selmetix.filesync.client.enums;

/**
 * Mode values compared by name; AppMode itself holds no numeric code.
 */
public enum AppMode {
	//二者都要下载和入库
	Both,
	//只下载
	DownloadOnly,
	//只有data入库
	Data2DbOnly,
	// 自定义下载
	CustomDownload
}
