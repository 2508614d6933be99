/*
 * Holds one alarm row as a plain bean with no logic of its own. OriAlarm.transferAlarm fills it
 * from a received message and sets the state to active. It leaves alarmId, alarmDisstate and the
 * cancel and confirm fields at their defaults of 0 and null. Times are kept as strings and are
 * never parsed here. StringUtil.formatDateStr cuts database values down to the yyyy-MM-dd HH:mm:ss
 * form. The two static-style helpers at the end derive values from these fields: getAlarmType2 and
 * getAlarmTypeName.
 */
package cn.melmera.alarmbox.db;

/**
 * 告警(mod_alarm表的一行)
 *
 */
public class Alarm
{
	/**
	 * Stays 0 until a caller sets it; transferAlarm never assigns it.
	 */
	private long alarmId = 0;	//告警ID
	/**
	 * Filled from the monitor's flowNo, so clear-by-flow-number requests can locate the row
	 * through this value.
	 */
	private String alarmIdOrg = null;	//原始告警ID(监控端流水号)
	private String alarmIdPlatform = null;	//平台告警ID
	private int alarmDisstate = 0;	//处理状态
	private int alarmGrade = 0;	//告警级别
	private int alarmGradeOrg = 0;	//原始告警级别
	private int alarmIntId = 0;	//告警内部ID
	/**
	 * transferAlarm always sets 0 here. The other states shown in the existing comment are set
	 * only by code outside this class.
	 */
	private int alarmState = 0;	//告警状态 0:活动 1:清除 2:系统清除
	private String alarmText = null;	//告警正文
	private int alarmType = 0;	//告警类型
	private int alarmTypeOrg = 0;	//原始告警类型
	private int alarmSubType = 0;	//告警子类型
	private String cancelMan = null;	//清除人
	private String cancelTime = null;	//清除时间
	private int cityId = 0;	//地市编号
	private String configMan = null;	//确认人
	private String configTime = null;	//确认时间
	/**
	 * Kept as text; nothing here validates the format, so a malformed time travels on unchanged.
	 */
	private String eventTime = null;	//事件时间
	private String alarmTime = null;	//告警时间
	private String locateInfo = null;	//定位信息
	private String neName = null;	//网元名称
	private String neSysId = null;	//综调系统ID
	private int neType = 0;	//网元类型
	private int neTypeOrg = 0;	//原始网元类型
	private int neLevel = 0;	//网元等级
	private String omcid = null;	//omc ID
	private String probableCause = null;	//可能原因
	private String titleText = null;	//告警标题
	private String vendor = null;	//厂家
	/**
	 * Copied as-is from the OriAlarm message; no lookup happens here.
	 */
	private int sceneId = 0;	//场景ID
	private String smsContent = null;	//短信内容

	/**
	 * The accessors below only read and write their field, with no checks or copying.
	 */
	public long getAlarmId()
	{
		return alarmId;
	}
	public void setAlarmId(long alarmId)
	{
		this.alarmId = alarmId;
	}
	public String getAlarmIdOrg()
	{
		return alarmIdOrg;
	}
	public void setAlarmIdOrg(String alarmIdOrg)
	{
		this.alarmIdOrg = alarmIdOrg;
	}
	public String getAlarmIdPlatform()
	{
		return alarmIdPlatform;
	}
	public void setAlarmIdPlatform(String alarmIdPlatform)
	{
		this.alarmIdPlatform = alarmIdPlatform;
	}
	public int getAlarmDisstate()
	{
		return alarmDisstate;
	}
	public void setAlarmDisstate(int alarmDisstate)
	{
		this.alarmDisstate = alarmDisstate;
	}
	public int getAlarmGrade()
	{
		return alarmGrade;
	}
	public void setAlarmGrade(int alarmGrade)
	{
		this.alarmGrade = alarmGrade;
	}
	public int getAlarmGradeOrg()
	{
		return alarmGradeOrg;
	}
	public void setAlarmGradeOrg(int alarmGradeOrg)
	{
		this.alarmGradeOrg = alarmGradeOrg;
	}
	public int getAlarmIntId()
	{
		return alarmIntId;
	}
	public void setAlarmIntId(int alarmIntId)
	{
		this.alarmIntId = alarmIntId;
	}
	public int getAlarmState()
	{
		return alarmState;
	}
	public void setAlarmState(int alarmState)
	{
		this.alarmState = alarmState;
	}
	public String getAlarmText()
	{
		return alarmText;
	}
	public void setAlarmText(String alarmText)
	{
		this.alarmText = alarmText;
	}
	public int getAlarmType()
	{
		return alarmType;
	}
	public void setAlarmType(int alarmType)
	{
		this.alarmType = alarmType;
	}
	public int getAlarmTypeOrg()
	{
		return alarmTypeOrg;
	}
	public void setAlarmTypeOrg(int alarmTypeOrg)
	{
		this.alarmTypeOrg = alarmTypeOrg;
	}
	public int getAlarmSubType()
	{
		return alarmSubType;
	}
	public void setAlarmSubType(int alarmSubType)
	{
		this.alarmSubType = alarmSubType;
	}
	public String getCancelMan()
	{
		return cancelMan;
	}
	public void setCancelMan(String cancelMan)
	{
		this.cancelMan = cancelMan;
	}
	public String getCancelTime()
	{
		return cancelTime;
	}
	public void setCancelTime(String cancelTime)
	{
		this.cancelTime = cancelTime;
	}
	public int getCityId()
	{
		return cityId;
	}
	public void setCityId(int cityId)
	{
		this.cityId = cityId;
	}
	public String getConfigMan()
	{
		return configMan;
	}
	public void setConfigMan(String configMan)
	{
		this.configMan = configMan;
	}
	public String getConfigTime()
	{
		return configTime;
	}
	public void setConfigTime(String configTime)
	{
		this.configTime = configTime;
	}
	public String getEventTime()
	{
		return eventTime;
	}
	public void setEventTime(String eventTime)
	{
		this.eventTime = eventTime;
	}
	public String getAlarmTime()
	{
		return alarmTime;
	}
	public void setAlarmTime(String alarmTime)
	{
		this.alarmTime = alarmTime;
	}
	public String getLocateInfo()
	{
		return locateInfo;
	}
	public void setLocateInfo(String locateInfo)
	{
		this.locateInfo = locateInfo;
	}
	public String getNeName()
	{
		return neName;
	}
	public void setNeName(String neName)
	{
		this.neName = neName;
	}
	public String getNeSysId()
	{
		return neSysId;
	}
	public void setNeSysId(String neSysId)
	{
		this.neSysId = neSysId;
	}
	public int getNeType()
	{
		return neType;
	}
	public void setNeType(int neType)
	{
		this.neType = neType;
	}
	public int getNeTypeOrg()
	{
		return neTypeOrg;
	}
	public void setNeTypeOrg(int neTypeOrg)
	{
		this.neTypeOrg = neTypeOrg;
	}
	public int getNeLevel()
	{
		return neLevel;
	}
	public void setNeLevel(int neLevel)
	{
		this.neLevel = neLevel;
	}
	public String getOmcid()
	{
		return omcid;
	}
	public void setOmcid(String omcid)
	{
		this.omcid = omcid;
	}
	public String getProbableCause()
	{
		return probableCause;
	}
	public void setProbableCause(String probableCause)
	{
		this.probableCause = probableCause;
	}
	public String getTitleText()
	{
		return titleText;
	}
	public void setTitleText(String titleText)
	{
		this.titleText = titleText;
	}
	public String getVendor()
	{
		return vendor;
	}
	public void setVendor(String vendor)
	{
		this.vendor = vendor;
	}
	public int getSceneId()
	{
		return sceneId;
	}
	public void setSceneId(int sceneId)
	{
		this.sceneId = sceneId;
	}
	public String getSmsContent()
	{
		return smsContent;
	}
	public void setSmsContent(String smsContent)
	{
		this.smsContent = smsContent;
	}
	/**
	 * 告警类型2，策略按alarm_type2掩码匹配告警子类型
	 */
	public int getAlarmType2()
	{
		// Returns the same field as getAlarmSubType, so setting the subtype also changes this
		// value; there is no separate type-2 field.
		return alarmSubType;
	}

	/**
	 * 告警类型名称，类型1对应pam_配置，类型2对应ham_配置
	 */
	public static String getAlarmTypeName(int alarmType)
	{
		// Maps the numeric type to a configuration prefix. For example, 1 gives "pam" and 2 gives
		// "ham".
		if(alarmType == 1)
			return "pam";
		if(alarmType == 2)
			return "ham";
		// Any other value falls through to a generated name: 7 gives "type7" and -1 gives
		// "type-1".
		return "type" + alarmType;
	}
}
