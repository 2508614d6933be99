/*
 * Holds one alarm push rule and decides whether an alarm or the current moment matches it. Alarm
 * grade, type, second type and network element type are bit masks, tested with the contain methods
 * by any shared bit. The weekend bit mask selects weekdays. setWeekTime parses the weekTime text
 * into the TimeSection list that canSendNow checks after the weekday test. Equality covers the
 * rule fields, while hashing and ordering use only strategyId.
 */
package cn.melmera.alarmbox.db;

import cn.melmera.alarmbox.util.StringUtil;
import cn.melmera.alarmbox.util.TimeSection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmStrategy implements Comparable<AlarmStrategy>
{
	public final static int ISVALID_TRUE = 1;			//规则有效
	public final static int ISVALID_FALSE = 0;			//规则无效
	
	public final static int ISAUTO_EXPBASE_TRUE	= 1;	//全自动兑现
	public final static int ISAUTO_EXPBASE_FALSE = 0;	//不自动兑现
	
	public final static int SM_SHEET = 8; //工单通知
	
	/**
	 * Sole input of hashCode and compareTo; rules that are equal always share it, so hash buckets
	 * stay consistent.
	 */
	private int strategyId			= 0;	//规则ID
	private int cityId				= 0;	//地市编号
	private String vendor			= null;	//厂家
	private String omcId			= null; //omc ID
	private int alarmType			= 0;	//告警类型
	private int alarmType2			= 0;	//告警类型2
	private int alarmGrade			= 0;	//告警级别
	private int alarmIntId			= 0;	//告警内部ID
	private int neType				= 0;	//网元类型
	private String neName			= null;	//网元名称
	private int sendMode			= 0;	//报文发送方式
	private String rcvUser			= null;	//接收用户
	private int isAutoExpBase		= 0;	//全自动兑现基站	1：全自动兑现	0:不自动兑现
	private int isValid				= 0;	//有效
	
	private int neLevel				= 0;	//网元等级
	private String neSysId			= null; //综调系统ID
	private String neSql			= null;	//网元查询条件
	
	private int weekend				= 0;	//推送日期，按星期指定
	private String weekTime			= null; //推送 时间段，由多个时间段组成7:00-10:00|11:00-11:50
	
	
	/**
	 * Derived from weekTime and rebuilt only by setWeekTime and copyTo; it is left out of equals,
	 * since it follows from weekTime.
	 */
	List<TimeSection> list			= new ArrayList<TimeSection>();
	
	public int getStrategyId()
	{
		return strategyId;
	}
	public void setStrategyId(int strategyId)
	{
		this.strategyId = strategyId;
	}
	public int getCityId()
	{
		return cityId;
	}
	public void setCityId(int cityId)
	{
		this.cityId = cityId;
	}
	public String getVendor()
	{
		return vendor;
	}
	public void setVendor(String vendor)
	{
		this.vendor = vendor;
	}
	public String getOmcId()
	{
		return omcId;
	}
	public void setOmcId(String omcId)
	{
		this.omcId = omcId;
	}
	public int getAlarmType()
	{
		return alarmType;
	}
	public void setAlarmType(int alarmType)
	{
		this.alarmType = alarmType;
	}
	public int getAlarmType2()
	{
		return alarmType2;
	}
	public void setAlarmType2(int alarmType2)
	{
		this.alarmType2 = alarmType2;
	}
	public int getAlarmGrade()
	{
		return alarmGrade;
	}
	public void setAlarmGrade(int alarmGrade)
	{
		this.alarmGrade = alarmGrade;
	}
	public int getAlarmIntId()
	{
		return alarmIntId;
	}
	public void setAlarmIntId(int alarmIntId)
	{
		this.alarmIntId = alarmIntId;
	}
	public int getNeType()
	{
		return neType;
	}
	public void setNeType(int neType)
	{
		this.neType = neType;
	}
	public String getNeName()
	{
		return neName;
	}
	public void setNeName(String neName)
	{
		this.neName = neName;
	}
	public int getSendMode()
	{
		return sendMode;
	}
	public void setSendMode(int sendMode)
	{
		this.sendMode = sendMode;
	}
	public String getRcvUser()
	{
		return rcvUser;
	}
	public void setRcvUser(String rcvUser)
	{
		this.rcvUser = rcvUser;
	}
	public int getIsAutoExpBase()
	{
		return isAutoExpBase;
	}
	public void setIsAutoExpBase(int isAutoExpBase)
	{
		this.isAutoExpBase = isAutoExpBase;
	}
	public int getIsValid()
	{
		return isValid;
	}
	public void setIsValid(int isValid)
	{
		this.isValid = isValid;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof AlarmStrategy)
		{
			AlarmStrategy other = (AlarmStrategy)obj;
			
			// Compares every stored field except the parsed list; null strings are handled by
			// StringUtil.equals.
			if(getAlarmGrade()==other.getAlarmGrade()
					&& getStrategyId() == other.getStrategyId()
					&& getSendMode() == other.getSendMode()
					&& getAlarmIntId()== other.getAlarmIntId()
					&& getAlarmType() == other.getAlarmType()
					&& getAlarmType2() == other.getAlarmType2()
					&& getCityId() == other.getCityId()
					&& getIsAutoExpBase() == other.getIsAutoExpBase()
					&& getIsValid() == other.getIsValid()
					&& getNeType() == other.getNeType()
					&& getNeLevel() == other.getNeLevel()
					&& StringUtil.equals(getOmcId(), other.getOmcId())
					&& StringUtil.equals(getNeName(), other.getNeName())
					&& StringUtil.equals(getRcvUser(), other.getRcvUser())
					&& StringUtil.equals(getVendor(), other.getVendor())
					&& StringUtil.equals(getNeSysId(), other.getNeSysId())
					&& StringUtil.equals(getNeSql(), other.getNeSql())
					
					&& getWeekend() == other.getWeekend()
					&& StringUtil.equals(getWeekTime(), other.getWeekTime()))
				
				return true;
		}
		return false;
	}
	@Override
	public int hashCode()
	{
		return getStrategyId();
	}
	public int getNeLevel()
	{
		return neLevel;
	}
	public void setNeLevel(int neLevel)
	{
		this.neLevel = neLevel;
	}
	public String getNeSysId()
	{
		return neSysId;
	}
	public void setNeSysId(String neSysId)
	{
		this.neSysId = neSysId;
	}
	public String getNeSql()
	{
		return neSql;
	}
	public void setNeSql(String neSql)
	{
		this.neSql = neSql;
	}
	
	/**
	 * Only exactly ISVALID_TRUE counts as valid; any other number, not just ISVALID_FALSE, gives
	 * false.
	 */
	public boolean isValid()
	{
		if(isValid == ISVALID_TRUE) 
			return true;
		return false;
	}
	
	/**
	 * True when any bit is shared: with a stored grade of 6, queries 2 and 4 match but 1 does not,
	 * and a query of 0 never matches.
	 */
	public boolean containAlarmGrade(int alarmGrade)
	{
		if((this.alarmGrade&alarmGrade)!=0)
			return true;
		return false;
	}
	public boolean containAlarmType(int alarmType)
	{
		if((this.alarmType&alarmType)!=0)
			return true;
		return false;
	}
	
	public boolean containNeType(int neType)
	{
		if((this.neType&neType)!=0) 
			return true;
		return false;
	}
	
	public boolean containAlarmType2(int alarmType2)
	{
		if((this.alarmType2&alarmType2)!=0) return true;
		return false;
	}
	public int getWeekend()
	{
		return weekend;
	}
	public void setWeekend(int weekend)
	{
		this.weekend = weekend;
	}
	public String getWeekTime()
	{
		return weekTime;
	}
	/**
	 * Resets the parsed list on every call, so sections from an earlier value never linger; null
	 * leaves it empty, and canSendNow then returns false.
	 */
	public void setWeekTime(String weekTime)
	{
		this.weekTime = weekTime;
		list.clear();
		
		if(weekTime != null) 
		{
			// split takes a regex, so the bar is escaped; "7:00-10:00|11:00-11:50" yields two
			// sections.
			String[] array = weekTime.split("\\|");
			for(int i=0; i<array.length; i++)
			{
				try {
					TimeSection section = new TimeSection();
					section.parse(array[i]);
					list.add(section);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public boolean canSendNow()
	{
		Calendar calendar = Calendar.getInstance();
		// Calendar numbers Sunday as 1 through Saturday as 7; the branch below shifts this so
		// Monday is bit 0 and Sunday bit 6, for example Wednesday 4 becomes 2, tested as mask 4.
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		// 周一为第0位，周日为第6位
		if(day==1)
			day = 6;
		else
			day = day-2;
		
		boolean canSend = ((1<<day) & weekend) != 0;
		if(!canSend)
			return false;
		
		// Passes if any one parsed section accepts the current time; with no sections the result
		// is false.
		for(int i=0; i<list.size();i++)
		{
			if(list.get(i).canSendNow()) return true;
		}
		return false;
	}
	public static void main(String[] args)
	{
		AlarmStrategy strategy = new AlarmStrategy();
		// Weekend 2 sets only bit 1, so only Tuesday passes the weekday test.
		strategy.setWeekend(2);
		strategy.setWeekTime("7:00-10:00|10:05-10:12");
		System.out.println(strategy.canSendNow());
	}
	
	@Override
	public int compareTo(AlarmStrategy o2)
	{
		// Each result is clamped to -1, 0 or 1, so rules sort by ascending strategyId.
		int value = this.strategyId - o2.strategyId;
		value =  value < 0 ? -1 : value;
		value =  value > 0 ? 1 : value;
		return value;
	}
	
	public void copyTo(AlarmStrategy other)
	{
		other.strategyId = this.strategyId;
		other.cityId = this.cityId;
		other.vendor = this.vendor;
		other.omcId = this.omcId;
		other.alarmType = this.alarmType;
		other.alarmType2 = this.alarmType2;
		
		other.alarmGrade = this.alarmGrade;
		other.alarmIntId = this.alarmIntId;
		other.neType = this.neType;
		other.neName = this.neName;
		
		other.sendMode = this.sendMode;
		other.rcvUser = this.rcvUser;
		other.isAutoExpBase = this.isAutoExpBase;
		other.isValid = this.isValid;
		
		other.neLevel = this.neLevel;
		other.neSysId = this.neSysId;
		other.neSql = this.neSql;
		
		other.weekend = this.weekend;
		other.weekTime = this.weekTime;
		
		// The target gets the same TimeSection objects rather than new parses, so it stays
		// consistent with the copied weekTime.
		other.list.clear();
		other.list.addAll(this.list);
	}
}
