/*
 * Holds the runtime state of a history-data comparison that is handed between steps and saved and
 * reloaded as JSON with fastjson. It carries the product name, the local file list, the server,
 * local and result index directories, the file names produced on each side, the content size and
 * index, progress markers, and the compare fields.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;

/**
 * 参与比较执行逻辑时，会相互传递的相关运行时状态。
 */
public class HisDataTask {
    // 下面是信息是相对确定的
    private HisDataCompareProgressStep progreeStep;
    private String productName; // 产品名称
    private List<String> hisFiles; // 本地所有文件

    // 下面是信息在运行时可能更新
    private String serverIndexDir; // 在服务器临时索引文件夹
    private String localIndexDir; // 本地临时文件夹
    private String resultDiffIndexDir;
    private String tempPathRoot;
    /**
     * Entries of type DiffFile, saved in the JSON state like the other fields.
     */
    private List<DiffFile> resultDiffFiles;
    /**
     * Starts at 0 and keeps its value across a save and reload.
     */
    private int toDBFileIndex = 0;
    
    public List<DiffFile> getResultDiffFiles() {
		return resultDiffFiles;
	}

	public void setResultDiffFiles(List<DiffFile> resultDiffFiles) {
		this.resultDiffFiles = resultDiffFiles;
	}

	public String getResultDiffIndexDir() {
		return resultDiffIndexDir;
	}

	public void setResultDiffIndexDir(String resultDiffIndexDir) {
		this.resultDiffIndexDir = resultDiffIndexDir;
	}

	// 服务器生成文件
    private List<String> serverIndexFileNames; // 在服务器临时索引文件夹下面，索引文件名称
    private String serverContentFileName;// 在服务器临时文件下面，内容文件名称

    /**
     * Both values start at 0 until a setter changes them.
     */
    private long contentFileSize = 0;
    private long contetnMaxIndex = 0;
    
    

	// 本地生成文件
    private List<String> localIndexFileNames; // 在本地临时索引文件夹下面，所有索引文件名称。
    private long doneFileID = Long.MIN_VALUE;// 执行到那个文件了。缺省取Long.MIN_VALUE

    // 比较字段
    private HisDataFieldFormater[] compareFields;

    /**
     * fastjson serializes through public getters, so every field that has a getter appears in the
     * text. A new field needs both a getter and a setter to be saved and restored.
     */
    public String toJsonString() {
        return JSON.toJSONString(this);
    }

    /**
     * Builds the task through its no-argument constructor and setters, so fields missing from the
     * text keep their initial values; for example, doneFileID stays Long.MIN_VALUE. The anonymous
     * TypeReference passes the HisDataTask type, and no parser features are turned on.
     */
    public static HisDataTask loadFromJsonString(String jsonString) {
        return JSON.parseObject(jsonString, new TypeReference<HisDataTask>() {}, new Feature[0]);
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public List<String> getHisFiles() {
        return hisFiles;
    }

    public void setHisFiles(List<String> hisFiles) {
        this.hisFiles = hisFiles;
    }

    public String getServerIndexDir() {
        return serverIndexDir;
    }

    public void setServerIndexDir(String serverIndexDir) {
        this.serverIndexDir = serverIndexDir;
    }

    public String getLocalIndexDir() {
        return localIndexDir;
    }

    public void setLocalIndexDir(String localIndexDir) {
        this.localIndexDir = localIndexDir;
    }

    public List<String> getServerIndexFileNames() {
        return serverIndexFileNames;
    }

    public void setServerIndexFileNames(List<String> serverIndexFileNames) {
        this.serverIndexFileNames = serverIndexFileNames;
    }

    public String getServerContentFileName() {
        return serverContentFileName;
    }

    public void setServerContentFileName(String serverContentFileName) {
        this.serverContentFileName = serverContentFileName;
    }

    public List<String> getLocalIndexFileNames() {
        return localIndexFileNames;
    }

    public void setLocalIndexFileNames(List<String> localIndexFileNames) {
        this.localIndexFileNames = localIndexFileNames;
    }

    public long getDoneFileID() {
        return doneFileID;
    }

    public void setDoneFileID(long doneFileID) {
        this.doneFileID = doneFileID;
    }

	public long getContentFileSize() {
		return contentFileSize;
	}

	public void setContentFileSize(long contentFileSize) {
		this.contentFileSize = contentFileSize;
	}

	public long getContetnMaxIndex() {
		return contetnMaxIndex;
	}

	public void setContetnMaxIndex(long contetnMaxIndex) {
		this.contetnMaxIndex = contetnMaxIndex;
	}

	public HisDataCompareProgressStep getProgreeStep() {
		return progreeStep;
	}

	public void setProgreeStep(HisDataCompareProgressStep progreeStep) {
		this.progreeStep = progreeStep;
	}

	/**
	 * Returns the array itself, so changes a caller makes to it change this task's state.
	 */
	public HisDataFieldFormater[] getCompareFields() {
		return compareFields;
	}

	public void setCompareFields(HisDataFieldFormater[] compareFields) {
		this.compareFields = compareFields;
	}

    public String getTempPathRoot() {
        return tempPathRoot;
    }

    public void setTempPathRoot(String tempPathRoot) {
        this.tempPathRoot = tempPathRoot;
    }

	public int getToDBFileIndex() {
		return toDBFileIndex;
	}

	public void setToDBFileIndex(int toDBFileIndex) {
		this.toDBFileIndex = toDBFileIndex;
	}

}
