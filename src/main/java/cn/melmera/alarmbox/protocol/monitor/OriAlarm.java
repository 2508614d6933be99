/*
 * Decodes one raw alarm sent by the monitor and turns it into an Alarm row. The message has 24
 * fields, 13 strings and 11 ints. readFromBuffer and writeToBuffer walk them in one fixed order.
 * getOriAlarm builds an instance from the buffer, and transferAlarm copies every field across.
 */
package cn.melmera.alarmbox.protocol.monitor;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

/**
 * 原始告警(监控端->服务端)，类型64
 * string flowNo;//流水号，存为alarm_id_org
 *
 * string neSysId;//综调系统ID
 *
 * int neLevel; int neType; int alarmGrade; int alarmType; int alarmSubType; int alarmIntId;
 *
 * string vendor; string omcid; string neName; string titleText; string alarmText;
 *
 * string alarmTime; string eventTime;//yyyy-MM-dd HH:mm:ss
 *
 * string alarmIdPlatform; int alarmGradeOrg; int alarmTypeOrg; int neTypeOrg; int cityId;
 *
 * string locateInfo; string probableCause; int sceneId; string smsContent;
 *
 * string为int长度(-1为null)+utf-8字节，int为4字节大端
 */
public class OriAlarm implements DataStruct {
    public static final byte TYPE = Constant.PDST_ORIALARM;

    private String flowNo = null;
    private String neSysId = null;
    private int neLevel = 0;
    private int neType = 0;
    private int alarmGrade = 0;
    private int alarmType = 0;
    private int alarmSubType = 0;
    private int alarmIntId = 0;
    private String vendor = null;
    private String omcid = null;
    private String neName = null;
    private String titleText = null;
    private String alarmText = null;
    private String alarmTime = null;
    private String eventTime = null;
    private String alarmIdPlatform = null;
    private int alarmGradeOrg = 0;
    private int alarmTypeOrg = 0;
    private int neTypeOrg = 0;
    private int cityId = 0;
    private String locateInfo = null;
    private String probableCause = null;
    private int sceneId = 0;
    private String smsContent = null;

    /**
     * Reads exactly one record, leaving the buffer positioned at the next one; OriAlarmList relies
     * on this when it decodes records back to back.
     */
    public static OriAlarm getOriAlarm(Buffer buffer) throws IOException {
        OriAlarm oriAlarm = new OriAlarm();
        oriAlarm.readFromBuffer(buffer);
        return oriAlarm;
    }

    public String getFlowNo() {
        return flowNo;
    }

    /**
     * 转为新的活动告警
     */
    public Alarm transferAlarm() {
        Alarm alarm = new Alarm();
        alarm.setAlarmIdOrg(flowNo);
        alarm.setNeSysId(neSysId);
        alarm.setNeLevel(neLevel);
        alarm.setNeType(neType);
        alarm.setAlarmGrade(alarmGrade);
        alarm.setAlarmType(alarmType);
        alarm.setAlarmSubType(alarmSubType);
        alarm.setAlarmIntId(alarmIntId);
        alarm.setVendor(vendor);
        alarm.setOmcid(omcid);
        alarm.setNeName(neName);
        alarm.setTitleText(titleText);
        alarm.setAlarmText(alarmText);
        alarm.setAlarmTime(alarmTime);
        alarm.setEventTime(eventTime);
        alarm.setAlarmIdPlatform(alarmIdPlatform);
        alarm.setAlarmGradeOrg(alarmGradeOrg);
        alarm.setAlarmTypeOrg(alarmTypeOrg);
        alarm.setNeTypeOrg(neTypeOrg);
        alarm.setCityId(cityId);
        alarm.setLocateInfo(locateInfo);
        alarm.setProbableCause(probableCause);
        alarm.setSceneId(sceneId);
        alarm.setSmsContent(smsContent);
        // New alarms always start active (state 0). alarmId, alarmDisstate and the cancel and
        // confirm fields keep the Alarm defaults of 0 and null.
        alarm.setAlarmState(0);
        return alarm;
    }

    @Override
    public void writeToBuffer(Buffer buffer) throws IOException {
        // Field order here is the wire order. It must match readFromBuffer entry for entry, or
        // every later field is read from the wrong offset.
        buffer.writeString(flowNo);
        buffer.writeString(neSysId);
        buffer.writeInt(neLevel);
        buffer.writeInt(neType);
        buffer.writeInt(alarmGrade);
        buffer.writeInt(alarmType);
        buffer.writeInt(alarmSubType);
        buffer.writeInt(alarmIntId);
        buffer.writeString(vendor);
        buffer.writeString(omcid);
        buffer.writeString(neName);
        buffer.writeString(titleText);
        buffer.writeString(alarmText);
        buffer.writeString(alarmTime);
        buffer.writeString(eventTime);
        buffer.writeString(alarmIdPlatform);
        buffer.writeInt(alarmGradeOrg);
        buffer.writeInt(alarmTypeOrg);
        buffer.writeInt(neTypeOrg);
        buffer.writeInt(cityId);
        buffer.writeString(locateInfo);
        buffer.writeString(probableCause);
        buffer.writeInt(sceneId);
        buffer.writeString(smsContent);
    }

    @Override
    public void readFromBuffer(Buffer buffer) throws IOException {
        // A reader fails or misreads if the sender's order differs. For example, swapping neLevel
        // and neType puts each value in the other field with no error.
        flowNo = buffer.getString();
        neSysId = buffer.getString();
        neLevel = buffer.getInt();
        neType = buffer.getInt();
        alarmGrade = buffer.getInt();
        alarmType = buffer.getInt();
        alarmSubType = buffer.getInt();
        alarmIntId = buffer.getInt();
        vendor = buffer.getString();
        omcid = buffer.getString();
        neName = buffer.getString();
        titleText = buffer.getString();
        alarmText = buffer.getString();
        alarmTime = buffer.getString();
        eventTime = buffer.getString();
        alarmIdPlatform = buffer.getString();
        alarmGradeOrg = buffer.getInt();
        alarmTypeOrg = buffer.getInt();
        neTypeOrg = buffer.getInt();
        cityId = buffer.getInt();
        locateInfo = buffer.getString();
        probableCause = buffer.getString();
        sceneId = buffer.getInt();
        smsContent = buffer.getString();
    }

    @Override
    public byte getDataType() {
        return TYPE;
    }
}
