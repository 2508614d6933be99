/*
 * Fans one AlarmStruct out to as many as five channels: the real-time alarm window, SMS, email,
 * the question bank and work-sheet notices. Each channel runs only when its flag on the
 * StrategyRlt is set, and it hands the alarm to a manager injected through a setter. The managers
 * start as null, so each must be set before send reaches a channel whose flag is on. The channels
 * run one after another in a fixed order, and send always returns 1.
 */
package cn.melmera.alarmbox.sender;

import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Sender;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.AlarmStrategy;
import cn.melmera.alarmbox.db.StrategyRlt;
import cn.melmera.alarmbox.impl.AlarmStruct;
import cn.melmera.alarmbox.impl.AlarmStructManager;
import cn.melmera.alarmbox.impl.EmailManager;
import cn.melmera.alarmbox.impl.Manager;
import cn.melmera.alarmbox.impl.RealTimeAlarmManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComplexSender implements Sender {
	public static final byte TYPE = 7; 
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ComplexSender.class);
	private RealTimeAlarmManager realTimeAlarmManager = null;
	private AlarmStructManager smsManager = null;
	private EmailManager emailManager = null;

	private Manager questionMgr = null;
	private Manager sheetNoticeMgr = null;

	@Override
	public int send(Server server, SendInfo sendInfo) {
		// extraInfo1 must be an AlarmStruct, and it must carry a StrategyRlt because every channel
		// reads flags from it.
		AlarmStruct alarmStruct=(AlarmStruct) sendInfo.getExtraInfo1();
		Alarm alarm=alarmStruct.getAlarm();
		StrategyRlt strategyRlt=alarmStruct.getStrategyRlt();
		//实时告警窗口管理
		alarmWindow(alarm, strategyRlt);
		//短信管理
		sms(alarmStruct);
		//邮件
		email(alarmStruct);
		//问题库
		questionNotice(alarmStruct);
		//工单管理
		sheetNotice(alarmStruct);
		return 1;
	}

	private void questionNotice(AlarmStruct alarmStruct) {
		if (alarmStruct.getStrategyRlt().isQuestion())  {
			// The question and sheet managers receive the alarm together with the struct's mod
			// value.
			questionMgr.add(alarmStruct.getAlarm(),alarmStruct.getMod());
		}
	}

	private void sheetNotice(AlarmStruct alarmStruct) {
		if (alarmStruct.getStrategyRlt().isSheetNotice())  {
			sheetNoticeMgr.add(alarmStruct.getAlarm(),alarmStruct.getMod());
		}
	}

	private void alarmWindow(Alarm alarm, StrategyRlt strategyRlt) {
		if (strategyRlt.isAlarmWindowType()) {
			// The window receiver comes from the strategy result, not from SendInfo.getTo().
			realTimeAlarmManager.addRealTimeAlarm(strategyRlt.getRcvUser(),
					alarm);
		}
	}

	private void sms(AlarmStruct alarmStruct) {
		if (alarmStruct.getStrategyRlt().isSmsType()) {
			//检查策略是否能发送
			for(AlarmStrategy cs:alarmStruct.getStrategies()){
				if (cs.canSendNow()){
					smsManager.addSendinfo(alarmStruct);
					return;
				}
			}
			
		}
	}

	private void email(AlarmStruct alarmStruct) {
		if (alarmStruct.getStrategyRlt().isEmailType()) {
			// Unlike SMS, email is not checked against canSendNow.
			emailManager.addSendinfo(alarmStruct);  
		}
	}
	@Override
	public byte getType() {
		return TYPE;
	}

	public void setRealTimeAlarmManager(
			RealTimeAlarmManager realTimeAlarmManager) {
		this.realTimeAlarmManager = realTimeAlarmManager;
	}

	public void setSmsManager(AlarmStructManager smsManager) {
		this.smsManager = smsManager;
	}

	public void setEmailManager(EmailManager emailManager) {
		this.emailManager = emailManager;
	}

	public void setQuestionMgr(Manager questionMgr) {
		this.questionMgr = questionMgr;
	}

	public void setSheetNoticeMgr(Manager sheetNoticeMgr) {
		this.sheetNoticeMgr = sheetNoticeMgr;
	}

}
