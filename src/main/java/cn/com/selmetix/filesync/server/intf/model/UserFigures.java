/*
 * Holds a client's machine and account profile as plain strings. It covers account status,
 * hardware such as CPU, RAM, monitor, model, manufacturer and disk identifier, and installed
 * software such as Excel, IE, Flash, antivirus, MATLAB and WPS. It also covers the operating
 * system, domain, e-mail and user name. Every field starts as an empty string rather than null, so
 * readers can call string methods without a null check until a setter stores null. No value is
 * parsed or validated; each is kept exactly as passed.
 */
package cn.com.selmetix.filesync.server.intf.model;

public class UserFigures 
{
	private String accountStatus = ""; //账户状态
	private String CPU = "";//CPU型号
	private String checkExist = ""; //流监测
	private String excel = ""; //excel版本
	private String IE = ""; //IE版本
	private String monitor = ""; //显示器型号
	private String RAM = "";//内存
	private String system = ""; //操作系统
	private String antivirus = ""; //杀毒软件
	private String domain = ""; //域名
	private String email = ""; //邮件账号
	private String flash = ""; //flash版本
	private String manufacturer = ""; //制造商
	/**
	 * Stored as a string rather than a boolean, so whatever yes or no form the caller sends is
	 * kept verbatim.
	 */
	private String matlab =  ""; //是否安装matlab
	private String model = ""; //计算机型号
	private String username = ""; //用户名
	private String uuid = ""; //硬盘标识符
	/**
	 * Like matlab, an installed or not-installed answer kept as the raw string given.
	 */
	private String wps = "";  //是否安装wps
	public String getAccountStatus() {
		return accountStatus;
	}
	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}
	public String getCPU() {
		return CPU;
	}
	/**
	 * The setters for the upper-case fields CPU, IE and RAM take parameters with a lower-case
	 * first letter and assign the field without this.
	 */
	public void setCPU(String cPU) {
		CPU = cPU;
	}
	public String getCheckExist() {
		return checkExist;
	}
	public void setCheckExist(String checkExist) {
		this.checkExist = checkExist;
	}
	public String getExcel() {
		return excel;
	}
	public void setExcel(String excel) {
		this.excel = excel;
	}
	public String getIE() {
		return IE;
	}
	public void setIE(String iE) {
		IE = iE;
	}
	public String getMonitor() {
		return monitor;
	}
	public void setMonitor(String monitor) {
		this.monitor = monitor;
	}
	public String getRAM() {
		return RAM;
	}
	public void setRAM(String rAM) {
		RAM = rAM;
	}
	public String getSystem() {
		return system;
	}
	public void setSystem(String system) {
		this.system = system;
	}
	public String getAntivirus() {
		return antivirus;
	}
	public void setAntivirus(String antivirus) {
		this.antivirus = antivirus;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getFlash() {
		return flash;
	}
	public void setFlash(String flash) {
		this.flash = flash;
	}
	public String getManufacturer() {
		return manufacturer;
	}
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
	public String getMatlab() {
		return matlab;
	}
	public void setMatlab(String matlab) {
		this.matlab = matlab;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getWps() {
		return wps;
	}
	public void setWps(String wps) {
		this.wps = wps;
	}
	
}
