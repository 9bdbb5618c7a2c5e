/*
 * Sends status mail over SMTP using settings from the MailConfig singleton. The constructor checks
 * once for a sender and at least one recipient and stores the answer, and send returns silently
 * when that check failed. Otherwise the content is wrapped in the page template, and a new session
 * is built with host, port and optional authentication. The message then goes to every non-blank
 * To and CC address.
 */
package cn.com.selmetix.filesync.client.mail;

import cn.com.selmetix.filesync.client.config.MailConfig;
import cn.com.selmetix.filesync.helper.util.Common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * 发送邮件的程序类
 * 
 * 该类根据相应的【邮件配置信息】创建并发送邮件。
 * 
 */
public class MailSender {

	// 邮件显示的发送者名
	private String personalName = "FileSyncClient";
	// Log4j记录器
	static Logger logger = Logger.getLogger(MailSender.class);
	// 邮件配置信息
	private MailConfig config = MailConfig.getInstance();
	/**
	 * This is set only in the constructor, so configuration changes made after construction are
	 * not picked up.
	 */
	private boolean sendMail = false;

	/** 构造函数，指定邮件显示的发送者名 */
	public MailSender(String personalName) {
		this.personalName = personalName;
		this.sendMail = canSendMail();
	}

	/**
	 * The content is passed to String.format as an argument at the %s, so a % inside the content
	 * itself is not interpreted.
	 */
	private String mailformat = "<html><head>"
			+ "    <title></title>"
			+ "    <style type=\"text/css\">"
			+ "    body { font-size:12px; }"
			+ "    td { height:20px; padding-right:5px;border-right:solid 1px #9a7616; border-bottom:solid 1px #9a7616; }"
			+ "    </style></head><body>"
			+ "    %s"
			+ "<br /><br /><span style=\"color:Red;\"> FileSync客户端自动邮件发送，请勿回复！</span></body></html>";

	public void send(String subject, String content) throws Exception {
		send(subject, content, true);
	}

	/**
	 * Any exception while reading the configuration, including one from a missing recipient list,
	 * is logged and counts as unable to send.
	 */
	private boolean canSendMail() {
		try {
			String sender = this.config.getSender();
			if (sender == null || sender.equalsIgnoreCase("")) {
				logger.info("无法发送邮件：邮件发送者没有设定或者读取失败！");
				return false;
			}
			if (this.config.getMailTo().size() == 0) {
				logger.info("无法发送邮件：邮件接受者没有设定或者读取失败！");
				return false;
			}
			return true;
		} catch (Exception ec) {
			logger.info(new StringBuilder("邮件发送失败，配置错误：").append(Common.getExceptionMsg(ec)).toString());
			return false;
		}
	}

	/**
	 * The template is applied in both modes, so plain-text mail carries the HTML markup as text.
	 */
	public void send(String subject, String content, boolean useHTMLFormat) throws AddressException, MessagingException, Exception {
		if (!this.sendMail) {
			return;
		}
		String body = String.format(mailformat, content);
		Properties props = new Properties();
		// The authenticator is always built, but the session uses it only when mail.smtp.auth is
		// true, which needs a non-blank user name.
		Authenticator auth = new EmailAutherticator(config.getUserName(), config.getPassword());
		// smtp服务器
		props.put("mail.smtp.host", config.getHost());
		// 端口
		props.put("mail.smtp.port", config.getPort());
		// 身份验证
		if (config.getUserName() != null && config.getUserName().trim().length() > 0) {
			props.put("mail.smtp.auth", "true");
		} else {
			props.put("mail.smtp.auth", "false");
		}
		Session session = Session.getInstance(props, auth);
		MimeMessage message = new MimeMessage(session); // 建立信息
		message.setSubject(subject); // 邮件主题
		if (useHTMLFormat) {
			message.setContent(body, "text/html;charset = GB2312");
		} else {
			message.setText(body, "GB2312");
		}
		message.setSentDate(new Date()); // 发送日期
		// For example, with the name FileSyncClient on host build01 the sender shows as
		// FileSyncClient【build01】. An unresolvable host leaves the brackets empty.
		String displaySenderName = personalName + "【" + getHostName() + "】";
		Address address = new InternetAddress(this.config.getSender(), displaySenderName);
		message.setFrom(address);// 发送者
		// Blank entries are skipped. A malformed address throws AddressException before anything
		// is sent.
		for (String mail : this.config.getMailTo()) {
			if (mail != null && !mail.trim().equalsIgnoreCase("")) {
				Address toAddress = new InternetAddress(mail);
				message.addRecipient(Message.RecipientType.TO, toAddress);
			}
		}
		for (String mail : this.config.getMailCC()) {
			if (mail != null && !mail.trim().equalsIgnoreCase("")) {
				Address ccAddress = new InternetAddress(mail);
				message.addRecipient(Message.RecipientType.CC, ccAddress);
			}
		}
		Transport.send(message);
	}

	/**
	 * Falls back to an empty string when the local host name cannot be resolved.
	 */
	private String getHostName() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			return addr.getHostName().toString();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Hands the configured user name and password to the mail session whenever it asks for
	 * authentication.
	 */
	public class EmailAutherticator extends Authenticator {

		private final String username;
		private final String password;

		public EmailAutherticator(String user, String pwd) {
			this.username = user;
			this.password = pwd;
		}

		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(this.username, this.password);
		}

	}
}
