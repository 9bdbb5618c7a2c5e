/*
 * Gathers a description of the client machine and uploads it once on a background thread.
 * StartReportUserFigures starts a new thread whose run builds a UserFigures with getUserFigures,
 * passes it to DataDownloader.instance.uploadUserFigure and logs the outcome. getUserFigures fills
 * fixed defaults, reads CPU, domain and user name from the environment and the OS description from
 * system properties. It then branches on os.name: Windows probes the registry, wmic and systeminfo
 * through cmd, while other systems run dmidecode and awk through /bin/sh. Each probe has its own
 * exception handling, so a failing probe does not stop the ones after it.
 */
package cn.com.selmetix.filesync.client.webdatatransfer;

import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.server.intf.model.UserFigures;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClientFigure extends Thread {
	private static Logger logger = Logger
			.getLogger(DataDownloader.class);
	/**
	 * Points to the thread most recently started by StartReportUserFigures and is set back to null
	 * when that thread's run finishes; starting a new one overwrites it without a check.
	 */
	static private ClientFigure instance = null;
	
	public static void StartReportUserFigures() {
		instance = new ClientFigure();
		instance.start();
	}
	@Override
	public void run() {
		try{
			UserFigures figre=getUserFigures();
			// figre is null when getUserFigures failed, and it is passed on as is.
			OpTResult<String> result =DataDownloader.instance.uploadUserFigure(figre);
			if (result.isSuccess())
				logger.error("汇报登录日志OK");
			else
				logger.error("汇报登录日志错误"+result.getErrorInfo());
		}catch(Exception ex) {
			logger.error("汇报登录日志错误",ex);
		}
		instance=null;
	}
	public static UserFigures getUserFigures() {
		try {
			Map<String, String> envs = System.getenv();

			Properties props = System.getProperties();
			// Antivirus, Email, Flash, Wps, Matlab, AccountStatus and CheckExist are set only
			// here; Excel, IE, Model, Monitor and Manufacturer keep these defaults unless a
			// Windows or Linux probe overwrites them.
			UserFigures userFigures=new UserFigures();
			userFigures.setAntivirus("");
			userFigures.setEmail("");
			userFigures.setFlash("");
			userFigures.setWps("");
			userFigures.setExcel("");
			userFigures.setIE("");
			userFigures.setModel("");
			userFigures.setMonitor("");
			userFigures.setManufacturer("");
			userFigures.setMatlab("Not Found");
			userFigures.setAccountStatus("700");
			userFigures.setCheckExist("1");

			// These are Windows environment variable names; where a variable is absent, get
			// returns null and the field stays null.
			userFigures.setCPU(envs.get("PROCESSOR_IDENTIFIER"));
			userFigures.setDomain(envs.get("USERDNSDOMAIN"));
			userFigures.setSystem(getOsName(props));
			userFigures.setUsername(envs.get("USERNAME"));
			
			if(props.getProperty("os.name").contains("Windows"))
				initFigureWindows(userFigures);
			else 
				initFigureLinux(userFigures);
			return userFigures;
		} catch (Exception ex) {
			logger.error("getUserFigures error:"+Common.getExceptionMsg(ex),ex);
		}
		return null;
	}

	private static String getOsName(Properties props) {
		// StringBuilder appends the text "null" for any property the JVM does not define.
		return new StringBuilder()
				.append(props.getProperty("os.name"))
				.append(" ")
				.append(props.getProperty("os.version"))
				.append(" ")
				.append(props.getProperty("sun.os.patch.level"))
				.append(" ")
				.append(props.getProperty("os.arch")).toString();
	}
	
	public static String getOsName() {
			Properties props = System.getProperties();
			
			return getOsName(props);
		
	}
	
	/**
	 * Returns the trimmed text after the only colon, e.g. "系统型号:  X" gives "X"; a line with no
	 * colon or with more than one colon gives "".
	 */
	private static String getValue(String line){
		String[] strings=line.split(":");
		if(strings.length==2){
			String value=strings[1];
			if(value!=null)
				return value.trim();
		}
		return "";
	}
	
	
	/**
	 * Runs a recursive reg query for the value name valueSearch under key and keeps only output
	 * lines containing dataSerach. From each kept line it drops the first two non-empty tokens
	 * (value name and type) and joins the rest with trailing spaces; text from all matches is
	 * concatenated. For example, "Name    REG_SZ    A B C" gives "A B C ". Any failure is logged
	 * and returns "".
	 */
	private static String searchReg(String key,String valueSearch,String dataSerach){
		Runtime rt = Runtime.getRuntime();
		try{
			Process pr = rt.exec("cmd /c reg query "+key+" /s /v "+valueSearch);; 

			BufferedReader input = new BufferedReader
					(new InputStreamReader(pr.getInputStream(),"GBK")); 

	
			String line = null; 
			StringBuilder sBuilder=new StringBuilder();
			while((line=input.readLine())!=null){
				if(!line.contains(dataSerach))
					continue;
				
				// Splitting on a single space leaves empty strings wherever several spaces stand
				// together; the check below skips them.
				String[] strs=line.trim().split(" ");
				int length=strs.length; 
				int count=0;
				for(int i = 0 ; i < length ; i++){ 
					if(strs[i].trim().length() ==0)
						continue;
					if(count++<2)
						continue;
					sBuilder.append(strs[i]).append(" ");
				} 
			} 
			
			return sBuilder.toString();
		}catch(Exception ex){
			logger.error("searchReg error:"+Common.getExceptionMsg(ex),ex);
			return "";
		}
	}
	
	
	private static void initFigureWindows(UserFigures userFigures){
		String[] strs;
		try{
			// The Excel version is the last token of the combined match text, so with several
			// matching entries the last one wins.
			String excel=searchReg("\"HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\"","DisplayName","Microsoft Office Excel");
			if(excel.trim().length()>0){
				strs=excel.trim().split(" ");
				userFigures.setExcel(strs[strs.length-1]);
			}
		}catch(Exception ex){
			logger.error("initFigureWindows-excel error:"+Common.getExceptionMsg(ex),ex);
		}

		try{
			Runtime rt = Runtime.getRuntime();
			Process pr = rt.exec("cmd /c reg query \"HKLM\\SOFTWARE\\Microsoft\\Internet Explorer\" /v Version");
			
			BufferedReader input = new BufferedReader
					(new InputStreamReader(pr.getInputStream(),"GBK")); 
			
			String line = null; 
			
			
			// Each REG_SZ line overwrites the IE field with its last token, so the last such line
			// decides the value.
			while((line=input.readLine())!=null){
				if(line==null)
					continue;
				if(line.trim().length()==0)
					continue;
				if(!line.contains("REG_SZ"))
					continue;
				line=line.trim();
				String[] strings=line.trim().split(" ");
				userFigures.setIE(strings[strings.length-1]);
			} 
		}catch(Exception ex){
			logger.error("initFigureWindows-ie error:"+Common.getExceptionMsg(ex),ex);
		}
		
		
		try{
			Runtime rt = Runtime.getRuntime();
			Process pr = rt.exec("cmd /c wmic desktopmonitor get ScreenWidth,ScreenHeight");
			
			BufferedReader input = new BufferedReader
					(new InputStreamReader(pr.getInputStream(),"GBK")); 
			
			String line = null; 
			
			while((line=input.readLine())!=null){
				if(line==null)
					continue;
				if(line.trim().length()==0)
					continue;
				// Only lines of at least two fields whose first and last fields both parse as
				// integers become a monitor entry.
				String[] strings=line.trim().split(" ");
				if(strings.length<2)
					continue;
				int temp=0;
				// skip lines whose first and last fields are not numbers (e.g. the header line)
				try{
					temp=Integer.parseInt(strings[0]);
					temp=Integer.parseInt(strings[strings.length-1]);
				}catch(Exception ex1){
					continue;
				}
				
				// The stored text is "1/" + last field + "*" + first field, e.g. "1080   1920"
				// gives "1/1920*1080"; every qualifying line overwrites the previous one.
				userFigures.setMonitor("1/"+strings[strings.length-1]+"*"+strings[0]);
					
			} 
		}catch(Exception ex){
			logger.error("initFigureWindows-monitor error:"+Common.getExceptionMsg(ex),ex);
		}
		
		
		try {
			Runtime rt = Runtime.getRuntime();
			Process pr = rt.exec("cmd /c systeminfo");
			
			BufferedReader input = new BufferedReader
					(new InputStreamReader(pr.getInputStream(),"GBK")); 
			
			String line = null; 
			
			
			while((line=input.readLine())!=null){
				// The labels are matched in Chinese, and the output is read as GBK, so these
				// fields are filled only from Chinese-language systeminfo output.
				if(line.contains("系统制造商")){
					userFigures.setManufacturer(getValue(line));
					continue;
				}
				if(line.contains("系统型号")){
					userFigures.setModel(getValue(line));
					continue;
				}
				
				if(line.contains("物理内存总量")){
					// Keeps the number before the unit and removes thousands separators, e.g.
					// "物理内存总量:     8,192 MB" gives "8192".
					userFigures.setRAM(getValue(line).split(" ")[0].replace(",", ""));
					continue;
				}
			} 
		}  catch (Exception ex) {
			logger.error("initFigureWindows-systeminfo error:"+Common.getExceptionMsg(ex),ex);
		}
	}
	
	/**
	 * Runs cmd through /bin/sh and returns its standard output lines joined by "\r\n" with no
	 * trailing separator, reading to the end of the stream before destroying the process. Returns
	 * null if anything throws.
	 */
	public static String executeLinuxCmd(String cmd) {
		try {
			Runtime run = Runtime.getRuntime();
			// Run through a shell, so the pipes and quotes in cmd work.
			Process proc = run.exec(new String[]{"/bin/sh", "-c", cmd});

			BufferedReader input = new BufferedReader
					(new InputStreamReader(proc.getInputStream(),"GBK")); 

	
			String line = null; 
			int count=0;
			StringBuilder outBuilder=new StringBuilder();
			while((line=input.readLine())!=null){
				if(count++>0)
					outBuilder.append("\r\n");
				outBuilder.append(line);
			}
			proc.destroy();
			return outBuilder.toString();
		} catch (Exception ex) {
			logger.error("executeLinuxCmd error: cmd="+cmd+" err="+Common.getExceptionMsg(ex),ex);
			return null;
		}
	}
	
	private static String getRAMInfoLinux() {
		try {
			// Divides MemTotal (kB) by 1024 and rounds up any fraction, e.g. 16303456 kB is
			// 15921.34 and gives 15922. The trailing newline is dropped by readLine, and a failed
			// command returns null, not "".
			String cmd = "awk '/MemTotal/{a=$2/1024;printf (\"%d\\n\",a~/\\./?int(a)+1:a)}' /proc/meminfo";
			String result = executeLinuxCmd(cmd);
			
			return result;
		} catch (Exception ex) {
			logger.error("getRAMInfoLinux error:"+Common.getExceptionMsg(ex),ex);
		}
		return "";
	}

	private static String getModelInfoLinux() {
		try {
			String cmd = "dmidecode | grep \"Product Name\"";
			String result = executeLinuxCmd(cmd);
			// A failed command yields null here; the resulting exception is caught below and "" is
			// returned.
			if(!result.contains("Product Name"))
				return "";
			String[] results=result.trim().split(":");
			// Takes the text after the last colon in the whole output, leading space included,
			// e.g. "Product Name: X" gives " X".
			result=results[results.length-1];
			return result;
		} catch (Exception ex) {
			logger.error("getModelInfoLinux error:"+Common.getExceptionMsg(ex),ex);
		}
		return "";
	}
	
	private static String getManufacturerLinux() {
		try {
			String cmd = "dmidecode | grep \"Manufacturer\"";
			String result = executeLinuxCmd(cmd);
			if(!result.contains("Manufacturer"))
				return "";
			// Unlike the model lookup, the first line mentioning Manufacturer decides the value.
			String[] lines=result.trim().split("\r\n");
			for(String line:lines) {
				if(line.contains("Manufacturer")) {
					String[] results=line.trim().split(":");
					result=results[results.length-1];
					return result;
				}
			}
			return "";
		} catch (Exception ex) {
			logger.error("getManufacturerLinux error:"+Common.getExceptionMsg(ex),ex);
		}
		return "";
	}
	
	/**
	 * Only Manufacturer, RAM and Model are filled on this branch; Excel, IE and Monitor keep their
	 * defaults.
	 */
	private static void initFigureLinux(UserFigures userFigures){
		userFigures.setManufacturer(getManufacturerLinux());
		userFigures.setRAM(getRAMInfoLinux());
		userFigures.setModel(getModelInfoLinux());
	}
	public static void main(String[] args) throws Exception {
	}
	
}
