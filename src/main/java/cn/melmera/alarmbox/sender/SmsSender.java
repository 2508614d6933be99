/*
 * Sends alarm text as an SMS through the SMC SOAP gateway stub. The gateway settings come from
 * system properties, and the stub is created only when smc_sms_open is "true". send looks up the
 * receiver's mobile number through ExtraDao, takes the message from extraInfo1, and calls sendSms,
 * which treats a gateway result of 0 as success. send returns 2 when the feature is off or the
 * user has no number, and 1 otherwise, whatever the delivery outcome.
 */
package cn.melmera.alarmbox.sender;

import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Sender;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.db.dao.ExtraDao;
import cn.melmera.alarmbox.db.dao.UserInfo;
import cn.melmera.smc.SmcServiceSoapBindingStub;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信发送设备
 */
public class SmsSender implements Sender {

	public static final byte TYPE = 1;
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SmsSender.class);

	/* 手机彩信网关相关参数 */
	String urlStr = System.getProperty("smc_url");
	String username = System.getProperty("smc_username");
	String password = System.getProperty("smc_password");
	int srcId = Integer.parseInt(System.getProperty("smc_srcId", "1"));
	int level = Integer.parseInt(System.getProperty("smc_level", "1"));

	boolean isOpen = "true".equalsIgnoreCase(System
			.getProperty("smc_sms_open"));

	/**
	 * The message type passed to deliver defaults to 2.
	 */
	int type = Integer.parseInt(System.getProperty("smc_sms_type", "2"));

	SmcServiceSoapBindingStub stub = null;

	public SmsSender() throws MalformedURLException, AxisFault {

		String msg = isOpen ? "打开" : "关闭";

		LOGGER.info("短信功能{}", msg);

		if (isOpen) {
			// A missing or malformed smc_url makes the constructor throw when the feature is on.
			URL url = new URL(urlStr);
			stub = new SmcServiceSoapBindingStub(url, null);
		}
	}

	@Override
	public int send(Server server, SendInfo sendInfo) {
		String rcv;
		String phoneName = null;
		String content = null;
		ExtraDao extraDao = null;
		UserInfo userInfo = null;
		rcv = sendInfo.getTo();
		// The DAO is fetched before the open check, so the server must supply a DaoFactory even
		// when SMS is off.
		extraDao = server.getDaoFactory().getExtraDao();

		if (isOpen()) {
			userInfo = extraDao.getUserInfo(rcv);
			if (userInfo == null || userInfo.getMobileCode() == null
					|| userInfo.getMobileCode().equals("")) {
				LOGGER.warn("user:{}没找到或没有手机号", rcv);
				return 2;
			}
			/** 获取发送内容 **/
			content = sendInfo.getExtraInfo1().toString();
			/** 获取发送号码 **/
			phoneName = userInfo.getMobileCode();
			LOGGER.info("发送内容：{}", content);

			// A failed delivery is only logged, so send still returns 1.
			if (sendSms(content, phoneName)) {
				LOGGER.info("向用户{}发送短信成功，号码是{}", rcv, phoneName);
			} else {
				LOGGER.info("向用户{}发送短信失败！！！号码是{}", rcv, phoneName);
			}
		} else {
			LOGGER.debug("短信功能没有开通");
			return 2;
		}

		return 1;
	}

	boolean isOpen() {
		return isOpen;
	}

	@Override
	public byte getType() {
		return TYPE;
	}

	public boolean sendSms(String content, String phoneName) {
		int result = -1;
		String toUser = getToUser(phoneName);
		try {
			result = stub.deliver(username, password, type, srcId, level, toUser, 1,
					content, null);
		} catch (RemoteException e) {
			LOGGER.warn("class:{}, msg:{}",e.getClass(),e.getMessage());
		}
		// result stays -1 when a RemoteException is caught, so that case returns false; other
		// exceptions propagate.
		if (result == 0)
			return true;
		else
			return false;
	}

	/**
	 * Wraps the number in tags, for example "123" becomes "<PHONE>123</PHONE>".
	 */
	public static String getToUser(String phone) {
		return "<PHONE>" + phone + "</PHONE>";
	}

}
