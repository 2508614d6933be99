/*
 * Sends alarm emails through the SMC SOAP gateway stub. The gateway address, credentials and
 * message texts are read from system properties when the object is created. The stub exists only
 * when email_email_open is "true"; without it, send does nothing and returns 1. send looks up the
 * receiver's email address through ExtraDao, and sendEmail builds the body and optional attachment
 * before calling deliverEmail. A gateway result of 0 means success.
 */
package cn.melmera.alarmbox.sender;

import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Sender;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.db.dao.ExtraDao;
import cn.melmera.alarmbox.db.dao.UserInfo;
import cn.melmera.alarmbox.util.PropertiesUtil;
import cn.melmera.smc.SmcService;
import cn.melmera.smc.SmcServiceSoapBindingStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 邮件发送设备
 */
public class EmailSender implements Sender {

	public static final byte TYPE = 2;
	private static final Logger LOGGER = LoggerFactory
			.getLogger(EmailSender.class);
	
	/**
	 * GBK is used to turn text attachments into bytes.
	 */
	String gbkEncod="gbk";
	String isoEncod="iso-8859-1";
	SmcService smcService=null;
	
	/* 手机彩信网关相关参数 */
	String urlStr = System.getProperty("smc_url");
	String username = System.getProperty("smc_username");
	String password = System.getProperty("smc_password");
	int srcId = Integer.parseInt(System.getProperty("smc_srcId", "1"));
	int level = Integer.parseInt(System.getProperty("smc_level", "1"));
	boolean isOpen = "true".equalsIgnoreCase(System.getProperty("email_email_open"));
	/**
	 * email_title, email_attachment and email_content must be set, or construction fails with a
	 * NullPointerException. Each value is encoded as ISO-8859-1 bytes and decoded again with the
	 * platform default charset.
	 */
	String title = new String(System.getProperty("email_title").getBytes(isoEncod));
	String attachment = new String(System.getProperty("email_attachment").getBytes(isoEncod));
	String content = new String(System.getProperty("email_content").getBytes(isoEncod));
	
	SmcServiceSoapBindingStub stub = null;

	public EmailSender() throws Exception {
		String msg = isOpen ? "打开" : "关闭";
		LOGGER.info("邮件功能{}", msg);
		if (isOpen) {
			// A missing or malformed smc_url makes the constructor throw.
			URL url = new URL(urlStr);
			stub = new SmcServiceSoapBindingStub(url, null);
		}
	}

	@Override
	public int send(Server server, SendInfo sendInfo) {
		if (stub != null) {
			UserInfo userInfo = null;
			String rcvuser = sendInfo.getTo();
			ExtraDao extraDao = server.getDaoFactory().getExtraDao();
			// A null receiver sends nothing and returns 1. A receiver with no stored email, or a
			// blank one, returns 2.
			if (rcvuser != null) {
				userInfo = extraDao.getUserInfo(rcvuser);
				if (userInfo == null || userInfo.getEmail() == null
						|| "".equals(userInfo.getEmail().trim())) {
					LOGGER.warn("user:{} info not find!!", rcvuser);
					return 2;
				}
				String emailName = userInfo.getEmail();
				// A failed delivery is only logged, so send still returns 1.
				if (sendEmail(sendInfo,emailName)) {
					LOGGER.info("向用户{}发送邮件成功，Email地址是{}", rcvuser, emailName);
				} else {
					LOGGER.info("向用户{}发送邮件失败！！！Email地址是{}", rcvuser, emailName);
				}
			}

		}
		return 1;
	}

	public boolean sendEmail(SendInfo sendInfo,String emailName) {
		int ret = -1;
		try {
			byte[] b =null;
			String attachmentName=null;
			Object temp=sendInfo.getExtraInfo2();
			// With no extraInfo2, both the attachment bytes and the name stay null. Text types are
			// encoded to GBK bytes. Any other type must be a byte[], or the cast throws and the
			// exception is not caught here.
			if (temp!=null){
				if (temp instanceof String||temp instanceof StringBuffer||temp instanceof StringBuilder){
					b=sendInfo.getExtraInfo2().toString().getBytes(gbkEncod);
				}else{
					b=(byte[]) sendInfo.getExtraInfo2();
				}
				// The attachment name is the configured prefix followed by extraInfo1, for example
				// the prefix plus ".xls".
				attachmentName=attachment + sendInfo.getExtraInfo1();
			}
			String contentData=content;
			// Non-blank data is appended to the configured content after a "<br>" separator.
			if (sendInfo.getData()!=null&&!"".equals(sendInfo.getData().trim())){
				contentData=new StringBuilder(contentData).append("<br>").append(sendInfo.getData()).toString();
			}
			
			ret = stub.deliverEmail(username, password, srcId, level,
					getName(emailName), contentData, null, title, b,attachmentName);
		} catch (RemoteException e) {
			LOGGER.warn("class:{}, msg:{}", e.getClass(), e.getMessage());
		} catch (UnsupportedEncodingException e) {
			LOGGER.warn("class:{}, msg:{}", e.getClass(), e.getMessage());
		}
		// ret stays -1 when a RemoteException or encoding error is caught, so those cases return
		// false.
		if (ret == 0)
			return true;
		else
			return false;
	}

	private String getName(String name) {
		// Trims the address and wraps it in tags, for example " name " becomes
		// "<EMAIL>name</EMAIL>".
		return "<EMAIL>" + name.trim() + "</EMAIL>";
	}

	@Override
	public byte getType() {
		return TYPE;
	}
	
	public void setSmcService(SmcService smcService) {
		this.smcService = smcService;
	}
	/**
	 * Reads a file into bytes as the attachment, loads a properties file, then builds a sender and
	 * calls sendEmail once directly. The properties are loaded before the constructor, which reads
	 * its fields from system properties.
	 */
	public static void main(String[] arg){
	try{
		String path="F:/workspace/utf-8/gnoap/doc/映射.xls";
		SendInfo info=new SendInfo();
		info.setExtraInfo1(".xls");
		info.setData("17.增加与监控端的协议，主要是发送告警列表，之前是一条一条的发。。（估计完成速度，很快）");
		File file=new File(path);
		byte[] b=new byte[(int)file.length()];
		FileInputStream in =new FileInputStream(file);
		in.read(b);
		in.close();
		info.setExtraInfo2(b);
		PropertiesUtil.loadInfotoEnv("./config/init.properties");
		 EmailSender mail=new  EmailSender();
		 
		 System.out.println(mail.sendEmail(info, "someone@mail.example"));		
	}catch(Exception e){
		e.printStackTrace();
	}
		
	}

}
