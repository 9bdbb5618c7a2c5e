/*
 * Runs a resumable, per-product job that brings a client database table in line with a set of
 * gzipped XML history files. A fixed chain of steps builds an index of the table's rows, builds an
 * index of the XML rows, sorts each index, walks both side by side to write diff files tagged
 * insert, update or delete, applies the diffs to the table in batches and reports the product
 * done. After each successful step the task state is written as JSON to a checkpoint file,
 * including the current step and the file names of each index. On thread start that checkpoint is
 * reloaded so work resumes at the saved step. The instance fields hold the open index and content
 * files that later steps reuse, and cleanTask flushes and releases them after each run.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

import cn.com.selmetix.filesync.client.cache.HisProductCache;
import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.dispatcher.IRefreshTime;
import cn.com.selmetix.filesync.client.dispatcher.ThreadBase;
import cn.com.selmetix.filesync.client.enums.FieldOrignType;
import cn.com.selmetix.filesync.client.model.HisProductDealInfo;
import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.client.operate.IXmlDataCollect;
import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.filesync.client.operate.SaveUpdate;
import cn.com.selmetix.filesync.client.operate.XmlDataReader;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.util.FileOperator;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.server.intf.model.ProductField;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Background thread that drives one product at a time through the step table. It is also the row
 * sink the XML reader calls back into, and the refresh-time source handed to sortAll and to the
 * gzip decompressor.
 */
public class HisDataCompareProgress extends ThreadBase implements IXmlDataCollect,IRefreshTime{

	static Logger logger = Logger.getLogger(HisDataCompareProgress.class.getCanonicalName());
	
	public static String title="历史数据增量入库";
	
	/**
	 * Current step of the task. disposeInner runs the runner at this ordinal and then moves it one
	 * ordinal forward, and saveProgress stores it in the checkpoint.
	 */
	private HisDataCompareProgressStep progreeStep;
	/**
	 * State of the product being processed and the object serialized to the checkpoint. Null means
	 * no product is in hand, and runInner will fetch one.
	 */
	private HisDataTask task=null;
	/**
	 * Parsed history files of the task, sorted by file ID ascending. After a restart
	 * loadHisFilesFromTask rebuilds the list from the task's paths, and cleanTask clears it.
	 */
	private List<ToDBFileInfo> hisFiles;
	/**
	 * Built once per run from the first history file. It supplies the table schema and performs
	 * the batched writes and the commit.
	 */
	private SaveUpdate saveUpdate;
	/**
	 * Content and index files shared between steps: the server side comes from the XML files, the
	 * local side from the database, and the diff from the comparison. After a restart, any of
	 * these not yet open are reopened from the names saved in task.
	 */
	private HisDataContentFileXml serverXmlContentFile=null;
	private HisDataContentFileClientDB localDBContentFile=null;
	private HisDataIndexFile serverIndexFile=null;
	private HisDataIndexFile localIndexFile=null;
	private HisDataIndexFile diffIndexFile=null;
	/**
	 * Holds one runner per step constant, looked up by the step's ordinal.
	 */
	private IStepRunner [] stepRunners;
	
	
	/**
	 * Configer.init runs before anything else, because later steps read
	 * Configer.indexItemBufferCapacity.
	 */
	public HisDataCompareProgress(String threadName, int timeOutSeconds) 
	{
		super(threadName, timeOutSeconds);
		Configer.init();
		// The array is sized to the number of step constants and indexed by ordinal, so
		// disposeInner can pick the runner for the current step without a switch.
		this.stepRunners=new IStepRunner[HisDataCompareProgressStep.values().length];
		stepRunners[HisDataCompareProgressStep.Idle.ordinal()]=new IStepRunner() 
		{
			@Override
			public OpResult doStep() 
			{
				return startTask();
			}
		};
		
		stepRunners[HisDataCompareProgressStep.Started.ordinal()]=new IStepRunner() 
		{
			@Override
			public OpResult doStep() 
			{
				return startDbIndexBuild();
			}
		};
		
		stepRunners[HisDataCompareProgressStep.DBIndexFilesBuilded.ordinal()]=new IStepRunner()
		{
			@Override
			public OpResult doStep() 
			{
				return startDbIndexFilesMerge();
			}
		};
		
		stepRunners[HisDataCompareProgressStep.DBIndexBuilded.ordinal()]=new IStepRunner() 
		{
			@Override
			public OpResult doStep() 
			{
				return startFileIndexBuild();
			}
		};
		
		stepRunners[HisDataCompareProgressStep.FileIndexFilesBuilded.ordinal()]=new IStepRunner() {
			
			@Override
			public OpResult doStep() 
			{
				return startFileIndexFilesMerge();
			}
		};
		
		stepRunners[HisDataCompareProgressStep.FileIndexBuilded.ordinal()]=new IStepRunner() {
			
			@Override
			public OpResult doStep() 
			{
				return startCompare();
			}
		};
		
		stepRunners[HisDataCompareProgressStep.Compared.ordinal()]=new IStepRunner() 
		{
			@Override
			public OpResult doStep() {
				return startUpdateToDB();
			}
		};
		
		stepRunners[HisDataCompareProgressStep.DataUpdated.ordinal()]=new IStepRunner() 
		{
			@Override
			public OpResult doStep() {
				return startReportResult();
			}
		};
		stepRunners[HisDataCompareProgressStep.Reported.ordinal()]=new IStepRunner() {
			
			@Override
			public OpResult doStep() {
				// This runner does no work; it only sets the step back to Idle.
				progreeStep=HisDataCompareProgressStep.Idle;
				return new OpResult();
			}
		};
	}
	
	/**
	 * Used in log text so messages still build when no task is set; it returns an empty string
	 * then.
	 */
	private String getTaskProductName()
	{
		if(task!=null)
		{
			return task.getProductName();
		}
		return "";
	}

	@Override
	public void runBeforeInner() 
	{
		// Reset before loading, so a missing or unreadable checkpoint leaves the job at Idle.
		// loadProgress overwrites it with the saved step when it restores a task.
		this.progreeStep=HisDataCompareProgressStep.Idle;
		loadProgress();
	}

	@Override
	public void runInner() 
	{
		try
		{
			// A task restored by loadProgress skips this fetch, so the job resumes at its saved
			// step instead of at Idle.
			if(task==null)
			{
				OpResult result=getNextProductTask();
				if(task!=null)
				{
					// A freshly fetched product always starts from the first step.
					this.progreeStep=HisDataCompareProgressStep.Idle;
				}
				else
				{
					// An error from the lookup is only logged, so the next call retries at once.
					// Only a lookup that succeeded but found no product reaches the sleep below.
					if(!result.isSuccess())
					{
						logger.error(result.getErrorInfo());
					}
					else
					{
						try 
						{
							//暂无任务，等待30秒
							Thread.sleep(30000);
						} 
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			if(task!=null)
			{
				// The last-active time is refreshed both before and after the run, which can take
				// a long time.
				refreshLastActiveTime();
				OpResult result=disposeInner();
				refreshLastActiveTime();
				if(!result.isSuccess())
				{
					HisProductCache.getInstance().setHisProductError(task.getProductName());
					// disposeInner has deleted the task's work files, so a later start begins afresh
					FileUtil.deleteFile(getHisProgressSaveFile());
				}
				// Cleared whether the run succeeded, failed or was cancelled, so the next call
				// picks up another product.
				task=null;
			}
		}
		catch(Exception ex)
		{
			// An exception that escapes here flags the product as failed, but the task is not
			// cleared, so the next call runs it again from the current step.
			if(task!=null)
			{
				HisProductCache.getInstance().setHisProductError(task.getProductName());
				logger.error(getTaskProductName()+","+Common.getExceptionMsg(ex),ex);
			}
			else
			{
				logger.error(getTaskProductName()+","+Common.getExceptionMsg(ex),ex);
			}
		}
	}

	/**
	 * Builds SaveUpdate at most once per run, and with it the list of compare fields taken from
	 * the table schema.
	 */
	private OpResult initSaveUpdate() 
	{
		OpResult result=new OpResult();
		try
		{
			if(saveUpdate==null)
			{
				if(hisFiles!=null && hisFiles.size()>0)
				{
					saveUpdate=new SaveUpdate(hisFiles.get(0));
					result=saveUpdate.Init();
					// The compare fields depend on the schema read by Init, so they are set only
					// after it. With no history files nothing is built and the result stays
					// successful.
					task.setCompareFields(getFieldFormaters());
				}
			}
		}
		catch(Exception ex)
		{
			result.setErrorInfo("new SaveUpdate error :"+Common.getExceptionMsg(ex));
		}
		return result;
	}
	
	/**
	 * Runs the step runners in order from the current step, checkpointing after each one. It stops
	 * at the first failure and always releases the SaveUpdate and the open files before it
	 * returns.
	 */
	private OpResult disposeInner() 
	{
		OpResult result=new OpResult();
		try
		{
			if(this.saveUpdate!=null)
			{
				this.saveUpdate.destroy();
			}
				
			// Starts at the saved step's ordinal, so a resumed task skips finished steps. Because
			// progreeStep advances by one with startStep, each pass runs the runner for the
			// current step. The bound stops one short of the array's end, so the runner at the
			// last ordinal is never run by this loop.
			for(int startStep=this.progreeStep.ordinal();startStep<stepRunners.length-1;startStep++)
			{
				try
				{
					refreshLastActiveTime();
					if(task!=null)
					{
						
						// Before each step the product must still be valid in the cache. If it is
						// not, the checkpoint is removed and a success result is returned, so
						// runInner does not flag the product as failed.
						if(!HisProductCache.getInstance().isHisRootProductValidate(task.getProductName()))
						{
							logger.info("产品="+getTaskProductName()+",任务取消.");
							FileUtil.deleteFile(getHisProgressSaveFile());
							return result;
						}
						
						logger.info("产品="+getTaskProductName()+",步骤Start:"+this.progreeStep.toString());
					}
					// After a restart hisFiles is null. It is rebuilt here from the paths in the
					// restored task, before the schema is needed.
					if(this.hisFiles==null)
					{
						this.loadHisFilesFromTask();
					}
					// Called before every step, but it only builds on the first call, because
					// saveUpdate stays set until the finally block.
					result=initSaveUpdate();
					if(!result.isSuccess())
					{
						return result;
					}
					result=stepRunners[startStep].doStep();
					logger.info("产品="+getTaskProductName()+",步骤OK:"+this.progreeStep.toString());
				}
				catch(Exception ex)
				{
					// An exception inside a step becomes a failed result, which ends the loop
					// below like any other failure.
					result=new OpResult();
					result.setErrorInfo("执行产品="+getTaskProductName()+",步骤"+this.progreeStep.toString()+"失败"+Common.getExceptionMsg(ex));
				}
				if(!result.isSuccess())
				{
					logger.error(result.getErrorInfo());
					return result;
				}
				else
				{
					// The step advances only after success and is checkpointed at once, so a crash
					// reruns at most the step that was in progress.
					this.progreeStep=HisDataCompareProgressStep.values()[this.progreeStep.ordinal()+1];
					result=saveProgress();
					if(!result.isSuccess())
					{
						logger.error(result.getErrorInfo());
						return result;
					}
				}
			}
		}
		catch(Exception ex)
		{
			result.setErrorInfo("执行产品="+getTaskProductName()+",步骤失败,"+this.progreeStep.toString()+":"+Common.getExceptionMsg(ex));
			logger.error(result.getErrorInfo());
			return result;
		}
		finally
		{
			// Runs on every exit, including success and cancellation: SaveUpdate is destroyed, and
			// cleanTask releases the files and deletes the task's temp tree.
			if(this.saveUpdate!=null)
			{
				this.saveUpdate.destroy();
				this.saveUpdate=null;
			}
			this.cleanTask();
		}
		return result;
	}

	/**
	 * The checkpoint sits in the __HisCmp__ folder under the data dir, beside each product's temp
	 * tree but not inside it. Wiping a product tree in startTask or cleanTask therefore leaves the
	 * checkpoint in place.
	 */
	private  String getHisProgressSaveFile()
	{
		String dataDir=AppConfig.getInstance().getFileDataDir();
		return Common.combineLocalPath(dataDir, "__HisCmp__", "progress.dat");
	}
	
	/**
	 * Records the current step and the state of each open file into task, then persists task as
	 * JSON.
	 */
	private OpResult saveProgress()
	{
		refreshLastActiveTime();
		OpResult result=new OpResult();
		// With no task, or once the Reported step is reached, there is nothing to resume, so the
		// files are released and the checkpoint is deleted.
		if(task==null || this.progreeStep==HisDataCompareProgressStep.Reported)
		{
			this.cleanTask();
			FileUtil.deleteFile(getHisProgressSaveFile());
			return result;
		}
		try 
		{
			// Flushed first so the sizes and file names recorded below match what is on disk.
			if(this.serverXmlContentFile!=null)
			{
				this.serverXmlContentFile.Flush();
			}
			if(this.serverIndexFile!=null)
			{
				this.serverIndexFile.flush();
			}
			if(this.localIndexFile!=null)
			{
				this.localIndexFile.flush();
			}
		} 
		catch (IOException e)
		{
			result.setErrorInfo("保存进度失败:"+Common.getExceptionMsg(e));
			return result;
		}
		task.setProgreeStep(this.progreeStep);
		if(this.serverXmlContentFile!=null)
		{
			task.setContentFileSize(this.serverXmlContentFile.getSize());
			task.setContetnMaxIndex(this.serverXmlContentFile.getMaxDataIndex());
			task.setServerContentFileName(this.serverXmlContentFile.getContentFileName());
		}
		if(this.serverIndexFile!=null)
		{
			task.setServerIndexFileNames(this.serverIndexFile.getIndexFiles());
			task.setServerIndexDir(this.serverIndexFile.getIndexFileDir());
			task.setServerIndexFileNames(this.serverIndexFile.getIndexFiles());
		}
		if(this.localIndexFile!=null)
		{
			task.setLocalIndexFileNames(this.localIndexFile.getIndexFiles());
			task.setLocalIndexDir(this.localIndexFile.getIndexFileDir());
			task.setLocalIndexFileNames(this.localIndexFile.getIndexFiles());
		}
		
	
		// Only paths are stored; loadHisFilesFromTask parses them back into ToDBFileInfo objects.
		List<String> files=new ArrayList<String>();
		if(this.hisFiles!=null)
		{
			for(ToDBFileInfo info:this.hisFiles)
			{
				files.add(info.getFileFullPath());
			}
		}
		
		task.setHisFiles(files);
		
		String json=task.toJsonString();
		String progressFile=getHisProgressSaveFile();
		// The JSON goes to a temp file first. If that write fails, the method returns before
		// touching the existing checkpoint.
		String tempFile=progressFile+".tmp";
		result=FileUtil.WriteFile(json, tempFile);
		if(!result.isSuccess())
		{
			return result;
		}
		
		FileUtil.deleteFile(progressFile);
		new File(tempFile).renameTo(new File(progressFile));
		return new OpResult();
	}
	
	/**
	 * Restores task and step from the checkpoint. Any read or parse error is logged and leaves
	 * task null, so runInner fetches a fresh product and the job starts at Idle.
	 */
	private void loadProgress()
	{
		try
		{
			String fileName=getHisProgressSaveFile();
			File file=new File(fileName);
			if(!file.exists())
			{
				task=null;
			}
			String json=FileUtil.readTxtContent(file);
			if(json==null)
			{
				return;
			}
			task=HisDataTask.loadFromJsonString(json);
			if(task==null)
			{
				return;
			}
			this.progreeStep=task.getProgreeStep();
		}
		catch(Exception ex)
		{
			task=null;
			logger.error("loadProgress error :"+Common.getExceptionMsg(ex),ex);
		}
	}

	/**
	 * Asks the cache for the next product needing this work and builds a task holding its name and
	 * its history file paths. A null product gives success with task still null, which runInner
	 * treats as no work. An exception gives a failed result, also with task null.
	 */
	private OpResult getNextProductTask() 
	{
		this.task=null;
		try
		{
			HisProductDealInfo hisProduct=HisProductCache.getInstance().getNextToDBHisRootProduct();
			if(hisProduct==null)
			{
				return new OpResult();
			}
			HisDataTask tempTask=new HisDataTask();
			tempTask.setProductName(hisProduct.getProductName());
			List<ToDBFileInfo> dbFileInfos=HisProductCache.getInstance().getFileList(hisProduct);
			List<String> files=new ArrayList<String>();
			for(ToDBFileInfo fileInfo:dbFileInfos)
			{
				files.add(fileInfo.getFileFullPath());
			}
			tempTask.setHisFiles(files);
			this.task=tempTask;
		}
		catch(Exception ex)
		{
			OpResult result=new OpResult();
			result.setErrorInfo(Common.getExceptionMsg(ex),ex);
			return result;
		}
		return new OpResult();
	}
	
	/**
	 * Parses the file's own name, split on '#'. The first part must be a number and becomes the
	 * file ID; the second and third parts are passed as they stand. For example, '17#A#B.gz' gives
	 * ID 17 with 'A' and 'B.gz'. A name with fewer than three parts, or a non-numeric first part,
	 * throws.
	 */
	private ToDBFileInfo createFileInfo(String productName,String fileFullName)
	{
		File file=new File(fileFullName);
		String fileName=file.getName();
		String[] fileNameArr=fileName.split("#");
		return new ToDBFileInfo(Long.parseLong(fileNameArr[0]),productName, fileNameArr[1], fileFullName, fileNameArr[2],true,false);
	}
	
	/**
	 * Chooses which table columns take part in the comparison and how each one is formatted.
	 */
	private HisDataFieldFormater[] getFieldFormaters() throws Exception
	{
		//要忽略的列
		String[] ignoreFields={"OBJECT_ID","OPDATE","MOPDATE","OPMODE"};
		TableInfo tableInfo=this.saveUpdate.getTableEntity();
		List<ProductField> fields=tableInfo.getFields();
		List<HisDataFieldFormater> formaters=new ArrayList<HisDataFieldFormater>();
		for(ProductField field:fields)
		{
			DBBase dbBase=DBFactory.getDBInstance(null);
			FieldOrignType fOrignType=dbBase.getFieldOrignType(field);
			// Large or binary columns are left out: BLOB, CLOB, and VARCHAR2 or NVARCHAR2 of size
			// 3500 or more. A VARCHAR2 of size 3499 stays in; one of size 3500 is dropped.
			if(fOrignType==FieldOrignType.BLOB
				|| fOrignType==FieldOrignType.CLOB
				|| ((fOrignType==FieldOrignType.VARCHAR2 || fOrignType==FieldOrignType.NVARCHAR2) && field.getColumnSize()>=3500))
			{
				continue;
			}
			boolean ignore=false;
			for(String ignoreField:ignoreFields)
			{
				if(field.getFieldName().equalsIgnoreCase(ignoreField))
				{
					ignore=true;
					break;
				}
			}
			if(ignore)
			{
				continue;
			}
			// Only DATE and NUMBER columns get a formatter. Every other kept column is added with
			// a null formatter.
			IFieldFormatter intfFormater=null;
			if(fOrignType==FieldOrignType.DATE)
			{
				intfFormater=new FieldFormatterDateTime("yyyy-MM-dd HH:mm:ss");
			}
			else if(fOrignType==FieldOrignType.NUMBER)
			{
				intfFormater=new FiledFormatterNumber(field.getScale());
			}
			HisDataFieldFormater formater=new HisDataFieldFormater(field.getFieldName(), intfFormater);
			formaters.add(formater);
		}
		return formaters.toArray(new HisDataFieldFormater[0]);
	}
	
	/**
	 * Each file is flushed, then freed in a finally block, so it is released even when the flush
	 * fails. The field is set to null so later steps reopen it from saved names. The task's temp
	 * tree and the history file list are dropped afterwards.
	 */
	private void cleanTask()
	{
		//关闭资源
		if(this.serverXmlContentFile!=null)
		{
			try 
			{
				this.serverXmlContentFile.Flush();
				
			} 
			catch (IOException e) 
			{
				logger.error("释放资源失败XmlContentFile"+Common.getExceptionMsg(e),e);
			}
			finally
			{
				this.serverXmlContentFile.free();
				this.serverXmlContentFile=null;
			}
		}
		if(this.serverIndexFile!=null)
		{
			try
			{
				this.serverIndexFile.flush();
			}
			catch (IOException e)
			{
				logger.error("释放资源失败serverIndex"+Common.getExceptionMsg(e),e);
			}
			finally
			{
				this.serverIndexFile.free();
				this.serverIndexFile=null;
			}
		}
		if(this.localIndexFile!=null)
		{
			try
			{
				this.localIndexFile.flush();
			}
			catch (IOException e)
			{
				logger.error("释放资源失败localIndex"+Common.getExceptionMsg(e),e);
			}
			finally
			{
				this.localIndexFile.free();
				this.localIndexFile=null;
			}
		}
		if(task!=null)
		{
			String tempPath=task.getTempPathRoot();
			FileUtil.deleteFile(tempPath);
		}
		if(this.hisFiles!=null)
		{
			this.hisFiles.clear();
			this.hisFiles=null;
		}
	}
	
	/**
	 * First step: loads and sorts the history files, builds SaveUpdate, and lays out a fresh temp
	 * folder for this product's work files.
	 */
	private OpResult startTask() 
	{
		OpResult result=new OpResult();
		if(task==null)
		{
			result.setErrorInfo("启动任务时缺少ProductName，不能为NULL!");
			return result;
		}
		String dataPath=AppConfig.getInstance().getFileDataDir();
		
		List<String> list=task.getHisFiles();
		List<ToDBFileInfo> files=new ArrayList<ToDBFileInfo>(256);
		for(String fileName:list)
		{
			files.add(createFileInfo(task.getProductName(), fileName));
		}
		
		// Sorted by file ID ascending. startFileIndexBuild relies on this order when it skips
		// files up to the done ID.
		Collections.sort(files,new Comparator<ToDBFileInfo>() 
				{
					@Override
					public int compare(ToDBFileInfo o1, ToDBFileInfo o2)
					{
						return new Long(o1.getFileID()).compareTo(new Long(o2.getFileID()));
					}
				});
		
		this.hisFiles=files;
		
		try
		{
			result=initSaveUpdate();
			if(!result.isSuccess())
			{
				return result;
			}
		}
		catch(Exception ex)
		{
			result.setErrorInfo("new SaveUpdate error :"+Common.getExceptionMsg(ex));
			return result;
		}
		// The product's temp tree is wiped before use, so files from an earlier, abandoned run are
		// not mixed in.
		String hisCmpPath=Common.combineLocalPath(dataPath, "__HisCmp__", task.getProductName());
		task.setTempPathRoot(hisCmpPath);
		//预处理：将本地路径删除
		File dir=new File(hisCmpPath);
		if(dir.exists())
		{
			FileUtil.deleteFile(dir);
		}
		
		//按时间建立子目录，区分存储每次入库的文件
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm"); 
		// Work files go in a subfolder named by the start time to the minute, using the pattern
		// yyyyMMddHHmm.
		hisCmpPath=Common.combineLocalPath(hisCmpPath, formatter.format(new Date()));
		
		
		// Only directories and the content file name are set here. Later steps create the files
		// and read these paths back from the task.
		task.setResultDiffIndexDir(Common.combineLocalPath(hisCmpPath, "resultIndex"));
		task.setLocalIndexDir(Common.combineLocalPath(hisCmpPath, "localIndex"));
		task.setServerIndexDir(Common.combineLocalPath(hisCmpPath, "serverIndex"));
		task.setServerContentFileName(Common.combineLocalPath(hisCmpPath, "servercontent.dat"));
		return result;
		
	}
	
	/**
	 * Rebuilds the sorted file list from a restored task. An absent or empty path list leaves
	 * hisFiles null, so initSaveUpdate then builds nothing.
	 */
	private void loadHisFilesFromTask()
	{
		
		if(task==null || task.getHisFiles()==null || task.getHisFiles().size()==0)
		{
			return;
		}
		List<ToDBFileInfo> files=new ArrayList<ToDBFileInfo>(256);
		for(String file:task.getHisFiles())
		{
			files.add(createFileInfo(task.getProductName(), file));
		}
		
		Collections.sort(files,new Comparator<ToDBFileInfo>() 
				{
					@Override
					public int compare(ToDBFileInfo o1, ToDBFileInfo o2)
					{
						return new Long(o1.getFileID()).compareTo(new Long(o2.getFileID()));
					}
				});
		
		this.hisFiles=files;
	}
	
	/**
	 * Reads every row of the client table once through a forward-only, read-only cursor. Each row
	 * becomes a content entry and an index row with object ID, digest and size, which is appended
	 * to the local index.
	 */
	private OpResult startDbIndexBuild() 
	{
		OpResult result=new OpResult();
		
		Connection connection=null;
		ResultSet resultSet=null;
		try
		{
			logger.info(getTaskProductName()+",开始获取DB链接.");
			Exception error=null;
			// Makes up to three tries to get a connection, sleeping 30 seconds after each failure,
			// the last one included. If all three fail, the last exception is thrown to the catch
			// below.
			for(int i=0;i<3;i++)
			{
				try
				{
					connection=ConnectionFactory.getConnection();
					error=null;
					break;
				}
				catch(Exception ex)
				{
					error=ex;
					logger.error(getTaskProductName()+",获取DB链接失败:"+Common.getExceptionMsg(ex),ex);
					this.refreshLastActiveTime();
					Thread.sleep(30000);
				}
			}
			if(error!=null)
			{
				throw error;
			}
			logger.info(getTaskProductName()+"，获取DB链接成功.");
			connection.setAutoCommit(false);
			StringBuilder sBuilder=new StringBuilder();
			sBuilder.append("select OBJECT_ID,");
			
			for(HisDataFieldFormater field:task.getCompareFields())
			{
				sBuilder.append(field.getFieldName()).append(",");
			}
			// Drops the trailing comma. For example, compare fields NAME and AGE give 'select
			// OBJECT_ID,NAME,AGE from T'. With no compare fields, the comma after OBJECT_ID is
			// removed instead, giving 'select OBJECT_ID from T'.
			sBuilder.deleteCharAt(sBuilder.length()-1).append(" from ").append(this.saveUpdate.getTableEntity().getRealTableName());
			int fetchSize=1000;
			PreparedStatement sta=connection.prepareStatement(sBuilder.toString(),ResultSet.TYPE_FORWARD_ONLY,
			            ResultSet.CONCUR_READ_ONLY,
			            ResultSet.CLOSE_CURSORS_AT_COMMIT);
			sta.setFetchSize(fetchSize);
			sta.setFetchDirection(ResultSet.FETCH_FORWARD);

			// Old local index files are removed so that a repeated run does not append to them.
			FileUtil.deleteFile(task.getLocalIndexDir());
			localDBContentFile=new HisDataContentFileClientDB(task.getCompareFields(),this.saveUpdate.getTableEntity().getFields());
			localIndexFile=new HisDataIndexFile(task.getLocalIndexDir(), Configer.indexItemBufferCapacity, null);
			
			logger.info(getTaskProductName()+"，开始执行DB数据获取语句.");
			resultSet=sta.executeQuery();
			logger.info(getTaskProductName()+"，执行DB数据获取语句OK.");
			long count=0;
			
			while (resultSet.next())
			{
				HisDataIndexFileRow indexRow=localDBContentFile.appandRowData(resultSet);
				// count is tested before it is incremented, so activity is refreshed on the first
				// row and then every 2000 rows. The progress log below tests the incremented count
				// and fires every million rows.
				if((count++)%2000==0)
				{
					this.refreshLastActiveTime();
				}
				if(count%1000000==0)
				{
					logger.info(getTaskProductName()+"，DB索引构建进度:"+String.valueOf(count));
				}
				this.localIndexFile.appandIndex(indexRow);
			}
			
		}
		catch(Exception ex)
		{
			result.setErrorInfo(getTaskProductName()+",构建客户端数据库中数据索引失败"+Common.getExceptionMsg(ex),ex);
			logger.error(result.getErrorInfo(),ex);
			return result;
		}
		finally
		{
			// The result set and the connection are closed on every path.
			DBBase.close(resultSet);
			DBBase.close(connection);
		}
		return result;
	}
	
	//合并DB中数据索引文件
	private OpResult startDbIndexFilesMerge() 
	{
		OpResult result=new OpResult();
		// After a restart localIndexFile is null, so it is reopened from the directory and file
		// names saved in the checkpoint.
		if(this.localIndexFile==null)
		{
			this.localIndexFile=new HisDataIndexFile(task.getLocalIndexDir(), Configer.indexItemBufferCapacity, task.getLocalIndexFileNames());
		}
		try
		{
			final String productName=getTaskProductName();
			// sortAll receives this object and a handler that checkpoints through saveProgress. A
			// failed save is logged and reported as false, but the step carries on.
			this.localIndexFile.sortAll(this,new ISaveHandler() 
			{	
				@Override
				public boolean save() 
				{
					OpResult result=saveProgress();
					if(!result.isSuccess())
					{
						logger.error(productName+",保存localIndexFile断点失败，程序继续执行，"+result.getErrorInfo());
					}
					return result.isSuccess();
				}
			});
		}
		catch(IOException e)
		{
			result.setErrorInfo(getTaskProductName()+",合并DB数据索引失败："+Common.getExceptionMsg(e),e);
		}
		
		return result;
	}
	

	/**
	 * Callbacks for XmlDataReader while startFileIndexBuild reads each XML file. The start and end
	 * hooks need no work and always succeed.
	 */
	@Override
	public OpResult startDocument(ArrayList<String> fieldList,HashMap<String, String> headers) 
	{
		return  new OpResult();
	}

	@Override
	public OpResult endDocument() 
	{
		return new OpResult();
	}

	/**
	 * Receives each batch of parsed XML rows. Each row is appended to the server content file,
	 * which returns its index row, and that row goes into the server index. Both files must
	 * already be open, which startFileIndexBuild ensures. Any exception becomes a failed result
	 * for the reader.
	 */
	@Override
	public OpResult dataHandler(List<RowData> rows) 
	{
		OpResult result=new OpResult();
		result.setSuccess(true);
		try
		{
			long count=0;
			this.refreshLastActiveTime();
			for(RowData rowData:rows)
			{
				// The counter is local to each call, so activity is refreshed at the first row of
				// every batch and then every 1000 rows within it.
				if((count++)%1000==0)
				{
					this.refreshLastActiveTime();
				}
				HisDataIndexFileRow indexRow=serverXmlContentFile.appandRowData(rowData);
				this.serverIndexFile.appandIndex(indexRow);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result.setErrorInfo(Common.getExceptionMsg(e)+e.getStackTrace());
		}
		return result;
	}
	
	/**
	 * Turns each not-yet-done history file into rows in the server content file and its index,
	 * checkpointing after every file.
	 */
	private OpResult startFileIndexBuild() 
	{
		OpResult result=new OpResult();
		try
		{
			// Passes the content file size and max data index last recorded by saveProgress. The
			// index opens with the saved file names, so a resumed run picks up the recorded state.
			serverXmlContentFile=new HisDataContentFileXml(task.getCompareFields(),
					this.saveUpdate.getTableEntity().getFields(), task.getServerContentFileName(),true, task.getContentFileSize(), task.getContetnMaxIndex());
			serverIndexFile=new HisDataIndexFile(task.getServerIndexDir(), Configer.indexItemBufferCapacity,task.getServerIndexFileNames());
			
			for(ToDBFileInfo file:hisFiles)
			{
				// Files are in ascending ID order, so skipping IDs up to the done ID resumes after
				// the last fully read file. For example, with files 3, 5 and 8 and a done ID of 5,
				// only file 8 is read.
				if(file.getFileID()<=task.getDoneFileID())
				{
					continue;
				}
				OpTResult<String> zipResult=unzipFile(file.getFileFullPath());
				if(!zipResult.isSuccess())
				{
					result.setErrorInfo(zipResult.getErrorInfo());
					return result;
				}
				try
				{
					//读取文件
					OpResult readResult=XmlDataReader.read(zipResult.getResult(), 200, this);
					if(!readResult.isSuccess())
					{
						result.setErrorInfo(readResult.getErrorInfo(), readResult.getException());
						return result;
					}
					// The file is marked done and checkpointed only after a full, successful read,
					// so a file interrupted midway is read again on resume.
					task.setDoneFileID(file.getFileID());
					this.saveProgress();//保存进度
				}
				finally
				{
					// The unzipped XML is deleted whether or not the read worked; the .gz file
					// stays.
					FileUtil.deleteFile(zipResult.getResult());
				}
			}
			serverXmlContentFile.startRead();
		}
		catch(Exception ex)
		{
			result.setErrorInfo(getTaskProductName()+",构建客户端数据库中数据索引失败"+Common.getExceptionMsg(ex),ex);
			logger.error(result.getErrorInfo(),ex);
			return result;
		}
		return result;
	}
	
	//解压缩gz文件，返回xml文件的本地存储路径
		private OpTResult<String> unzipFile(String zipFileFullName)
		{
			OpTResult<String> result=new OpTResult<String>();
			File gzipf=new File(zipFileFullName);
			try
			{
				// The output name is the name up to the first '.gz', so '5#A#B.xml.gz' becomes
				// '5#A#B.xml' in the same folder. A name without '.gz' makes substring throw,
				// which lands in the catch as a failed result.
				String xmlFileName=gzipf.getName().substring(0, gzipf.getName().indexOf(".gz"));
				String unzipFileFullPath=Common.combineLocalPath(gzipf.getParent(), xmlFileName);
				// Any leftover output from an earlier attempt is deleted first.
				FileUtil.deleteFile(unzipFileFullPath);
				FileOperator.gzipDecomPressing(gzipf, gzipf.getParent(),xmlFileName,this);
				result.setResult(unzipFileFullPath);
			}
			catch (Exception e)
			{
				String msg=String.format(Messages.getString("SaveData.unzip.file.fail"), gzipf.getName() + ":" + Common.getExceptionMsg(e));
				logger.error(msg, e);
				result.setErrorInfo(Common.getExceptionMsg(e));
			}
			return result;
		}
	
	private OpResult startFileIndexFilesMerge()
	{
		OpResult result=new OpResult();
		if(this.serverIndexFile==null)
		{
			// Reopened from the saved names when the build step finished before a restart.
			this.serverIndexFile=new HisDataIndexFile(task.getServerIndexDir(), Configer.indexItemBufferCapacity,task.getServerIndexFileNames());
		}
		try
		{
			
			final String productName=getTaskProductName();
			this.serverIndexFile.sortAll(this,new ISaveHandler() 
			{
				
				@Override
				public boolean save() 
				{
					OpResult result=saveProgress();
					if(!result.isSuccess())
					{
						logger.error(productName+",保存serverIndexFile断点失败，程序继续执行，"+result.getErrorInfo());
					}
					return result.isSuccess();
				}
			});
		}
		catch(IOException e)
		{
			result.setErrorInfo(getTaskProductName()+",合并DB数据索引失败："+Common.getExceptionMsg(e),e);
		}
		return result;
	}
	
	private OpResult startCompare() 
	{
		// When resumed at this step, the index files are reopened with a buffer capacity of 0,
		// since they are only read here.
		if(this.serverIndexFile==null)
		{
			this.serverIndexFile=new HisDataIndexFile(task.getServerIndexDir(), 0, task.getServerIndexFileNames());
		}
		if(this.localIndexFile==null)
		{
			this.localIndexFile=new HisDataIndexFile(task.getLocalIndexDir(), 0, task.getLocalIndexFileNames());
		}
		// The diff directory and the diff file list are reset so that a rerun of this step does
		// not duplicate entries.
		FileUtil.deleteFile(task.getResultDiffIndexDir());
		task.setResultDiffFiles(new ArrayList<DiffFile>());
		final HisDataTask localTask=task;
		this.diffIndexFile=new HisDataIndexFile(task.getResultDiffIndexDir(), Configer.indexItemBufferCapacity, null,false);
		// Each time the diff index adds a file, its name and row count are recorded in the task.
		// startUpdateToDB later works through this list and sums these counts.
		diffIndexFile.setObServer(new IIndexFileObServer() {
			
			@Override
			public void onFileAdded(String fileName,int rowCount) 
			{
				DiffFile diffFilex=new DiffFile();
				diffFilex.setFileName(fileName);
				diffFilex.setRowCount(rowCount);
				localTask.getResultDiffFiles().add(diffFilex);
			}
		});
		OpResult result=compareServerAndLocal();
		return result;
	}

	/**
	 * Merge walk over the two index files, emitting delete '2', insert '0' or update '1' rows into
	 * the diff index. For example, with local IDs 1 and 3 and server IDs 2 and 3: 1<2 emits 1 as a
	 * delete, then 3>2 emits 2 as an insert, then 3=3 emits 3 only if size or digest differ.
	 */
	private OpResult compareServerAndLocal()
	{
		try
		{
			localIndexFile.startRead();
			serverIndexFile.startRead();
			HisDataIndexFileRow localIndex=localIndexFile.readNextDiffObjectID();
			HisDataIndexFileRow serverIndex=serverIndexFile.readNextDiffObjectID();
			long count=0;
			// This loop ends when either side reaches eof; the two loops below drain whatever is
			// left on the other side.
			while(!localIndexFile.eof() && !serverIndexFile.eof())
			{
				if((count++)%2000==0)
				{
					this.refreshLastActiveTime();
				}
				
				// Both sides must yield IDs in the same ascending compareTo order, or a smaller ID
				// on one side is taken as missing from the other. A server-only row already marked
				// '2' is skipped, since there is no local row to delete.
				int cmp=localIndex.getObjectID().compareTo(serverIndex.getObjectID());
				if(cmp<0)
				{
					//客户端有而服务器端没有的数据，作为删除追加到DIFF文件中。
					localIndex.setOpMode("2");
					diffIndexFile.appandIndex(localIndex);
					//继续读取下一行文件
					localIndex=localIndexFile.readNextDiffObjectID();
				}
				else if(cmp>0)
				{
					//服务器端有而客户端没有的数据，作为新增追加到DIFF文件中。
					if(!serverIndex.getOpMode().equalsIgnoreCase("2"))
					{
						serverIndex.setOpMode("0");
						diffIndexFile.appandIndex(serverIndex);
					}
					//继续读取下一行文件
					serverIndex=serverIndexFile.readNextDiffObjectID();
				}
				else 
				{
					//同一个ObjectID的DataMD5和数据长度不同，则加入增量更新文件
					if(localIndex.getDataSize()!=serverIndex.getDataSize() || !localIndex.getDataMd5().equals(serverIndex.getDataMd5()))
					{
						// When the server marks a differing row '2', the local row is emitted as a
						// delete. Otherwise the server row, which points into the server content
						// file, is emitted as an update.
						if(serverIndex.getOpMode().equalsIgnoreCase("2"))
						{
							localIndex.setOpMode("2");
							diffIndexFile.appandIndex(localIndex);
						}
						else
						{
							serverIndex.setOpMode("1");
							diffIndexFile.appandIndex(serverIndex);
						} 
					}
					serverIndex=serverIndexFile.readNextDiffObjectID();
					localIndex=localIndexFile.readNextDiffObjectID();
				}
			}
			while(!localIndexFile.eof())
			{
				if((count++)%2000==0)
				{
					this.refreshLastActiveTime();
				}
				
				//还有客户端有而服务器端没有的数据需要写入到diff文件中.
				localIndex.setOpMode("2");
				diffIndexFile.appandIndex(localIndex);
				localIndex=localIndexFile.readNextDiffObjectID();
			}
			while(!serverIndexFile.eof())
			{
				if((count++)%2000==0)
				{
					this.refreshLastActiveTime();
				}
				//还有服务器端新增的数据需要增加到diff文件中.
				if(!serverIndex.getOpMode().equalsIgnoreCase("2"))
				{
					serverIndex.setOpMode("0");
					diffIndexFile.appandIndex(serverIndex);
				}
				serverIndex=serverIndexFile.readNextDiffObjectID();
			}
			// Buffered diff entries are written out before the step counts as done.
			diffIndexFile.flush();
		}
		catch(Exception ex)
		{
			OpResult result=new OpResult();
			result.setErrorInfo(getTaskProductName()+","+task.getProductName()+",对比入库错误,"+Common.getExceptionMsg(ex),ex);
			logger.error(result.getErrorInfo(),ex);
			return result;
		}
		return new OpResult();
	}
	
	

	private OpResult startUpdateToDB() 
	{
		// Reopened from checkpoint values when resuming at this step, because inserts and updates
		// read their full rows from it by offset.
		if(this.serverXmlContentFile==null)
		{
			try {
				serverXmlContentFile=new HisDataContentFileXml(task.getCompareFields(),
						this.saveUpdate.getTableEntity().getFields(),  task.getServerContentFileName(), true, task.getContentFileSize(), task.getContetnMaxIndex());
			} catch (Exception e) {
				OpResult result=new OpResult();
				result.setErrorInfo(Common.getExceptionMsg(e));
				return result;
			}
		}
		long totalRowCount=0,updatedRowCount=0;
		
		int i=0;
		// Files before toDBFileIndex were applied in an earlier run, and their rows count toward
		// both totals. For example, diff files of 100, 200 and 300 rows with index 1 give a total
		// of 600, an updated count of 100 and a startCount of 100, so the timing covers only this
		// run.
		for(i=0;i<task.getToDBFileIndex();i++)
		{
			totalRowCount=totalRowCount+task.getResultDiffFiles().get(i).getRowCount();
			updatedRowCount=updatedRowCount+task.getResultDiffFiles().get(i).getRowCount();
		}
		
		for(;i<task.getResultDiffFiles().size();i++)
		{
			totalRowCount=totalRowCount+task.getResultDiffFiles().get(i).getRowCount();
		}
		long startCount=updatedRowCount;
		Date startTime=new Date();
		
		for(i=task.getToDBFileIndex();i<task.getResultDiffFiles().size();i++)
		{
			//更新任务进行状态
			refreshLastActiveTime();
			logger.info(getTaskProductName()+",入库进度：第"+(i+1)+"/"+task.getResultDiffFiles().size()+"个文件,记录："+updatedRowCount+"/"+totalRowCount);
			OpResult updateResult=updateToDB(task.getResultDiffFiles().get(i).getFileName());
			if(!updateResult.isSuccess())
			{
				return updateResult;
			}
			updatedRowCount=updatedRowCount+task.getResultDiffFiles().get(i).getRowCount();
			// The index moves past a file only after updateToDB has committed its rows, and the
			// checkpoint is saved next, so a restart resumes at the first uncommitted file.
			this.task.setToDBFileIndex(i+1);
			saveProgress();
		}
		Date stopTime=new Date();
		long updatedCount=updatedRowCount-startCount;
		long seconds=(stopTime.getTime()-startTime.getTime())/1000;
		StringBuilder info=new StringBuilder(255);
		info.append(getTaskProductName()).append(",入库完成：共").append(i).append("个文件,共").append(updatedRowCount).append("条记录.");
		if(updatedCount>0)
		{
			// The rate is minutes per million rows in integer maths: 120 seconds for 500000 rows
			// gives 1000000*120/60/500000 = 4. The updatedCount>0 check keeps the division from
			// hitting zero.
			info.append("本次更新").append(updatedCount).append("条数据,总耗时:").append(seconds).append("秒,平均性能:").append(1000000L*seconds/60/updatedCount).append("分/百万");
		}
		logger.info(info.toString());
		return new OpResult();
	}
	
	//更新数据库数据
	private OpResult updateToDB(String diffIndexFile)
	{
		// Applies one diff file. Deletes carry only OBJECT_ID and OPMODE 2; inserts and updates
		// read the full row from the server content file at the recorded offset and add its
		// OPMODE. A missing diff file counts as success.
		OpResult result=new OpResult();
		try
		{
			File file=new File(diffIndexFile);
			if(!file.exists())
			{
				return new OpResult();
			}
			ArrayList<String> diffIndexFiles=new ArrayList<String>();
			diffIndexFiles.add(diffIndexFile);
			// Opened with a buffer capacity of 1, over just this one file.
			HisDataIndexFile diff=new  HisDataIndexFile(task.getResultDiffIndexDir(),1,diffIndexFiles,false);
			diff.startRead();
			this.refreshLastActiveTime();
			List<RowData> datas=new ArrayList<RowData>();
			HisDataIndexFileRow rowIndex=diff.readNextDiffObjectID();
			int logCount=0;
			while(!diff.eof())
			{
				if( rowIndex.getOpMode().equalsIgnoreCase("2"))
				{
					RowData rowData=new RowData();
					rowData.addColumnValue("OBJECT_ID", rowIndex.getObjectID());
					rowData.addColumnValue("OPMODE", "2");
					datas.add(rowData);
				}
				else
				{
					RowData rowData=serverXmlContentFile.readOneRow(rowIndex.getObjectID(), rowIndex.getDataOffset());
					rowData.addColumnValue("OPMODE", rowIndex.getOpMode());
					datas.add(rowData);
				}
				// Only the first 20 rows of each file are logged.
				if(logCount++ < 20)
				{
					logger.info(getTaskProductName()+"："+"Object_ID:"+rowIndex.getObjectID()+" OpMode:"+rowIndex.getOpMode());
				}
				// A batch is sent once it reaches the configured row count. The remainder,
				// possibly empty, is sent after the loop.
				if(datas.size()>=ServerConfig.getInstance().getBatchRowCount())
				{
					result=saveUpdate.updateTable(datas, 0, false);
					if(!result.isSuccess())
					{
						return result;
					}
					this.refreshLastActiveTime();
					datas.clear();
				}
				rowIndex=diff.readNextDiffObjectID();
			}
			result=saveUpdate.updateTable(datas, 0, false);
			if(!result.isSuccess())
			{
				return result;
			}
			this.refreshLastActiveTime();

			// The commit is issued once per file, after all of that file's batches.
			result=saveUpdate.dbCommit();
			if(!result.isSuccess())
			{
				return result;
			}
			diff.free();
		}
		catch(Exception e)
		{
			result.setErrorInfo(Common.getExceptionMsg(e));
		}
		return result;
	}

	/**
	 * Marks the product's status in the cache, then has SaveUpdate clear each of its history
	 * files, using the paths kept in the task.
	 */
	private OpResult startReportResult() 
	{
		HisProductCache.getInstance().setProductReissueStatus(task.getProductName());
		logger.info("执行 "+getTaskProductName()+" 成功!");
		for(String file:task.getHisFiles())
		{
			SaveUpdate.clearHisFile(task.getProductName(), file);
		}
		return new OpResult();
	}
	
	/**
	 * One step's work. disposeInner moves to the next step only when the returned result is a
	 * success.
	 */
	private interface IStepRunner
	{
		public OpResult doStep();
	}
	
	public static void main(String[] args)
	{
		
	}

}
