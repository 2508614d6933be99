/*
 * Records how one alarm was delivered to one receiving user: send state, retry count, a state code
 * and a strategyType bit mask of the delivery channels used. Equality covers alarmId, rcvUser, the
 * state fields and the mask but not id, and the hash uses only alarmId and rcvUser.
 * setStrategyTypeBit adds channels, and the is methods read them back.
 */
package cn.melmera.alarmbox.db;

import cn.melmera.alarmbox.Constant;

/**
 * 策略执行结果
 *
 */
public class StrategyRlt
{
	public final static int STATE_SENDING = 0;		//发送中
	public final static int STATE_SUCCESSFUL = 1;	//成功
	public final static int STATE_CLEAN = 2;		//取消
	public final static int STATE_FAIL = 3;			//失败
	
	/**
	 * Left out of equals and hashCode, so two records with different ids can still be equal.
	 */
	private long id;
	private long alarmId;
	private String rcvUser;
	private int sendState;
	private int strategyType;
	private int sendTimes = 0;
	private int state = 0;
	
	public long getId()
	{
		return id;
	}
	public void setId(long id)
	{
		this.id = id;
	}
	public long getAlarmId()
	{
		return alarmId;
	}
	public void setAlarmId(long alarmId)
	{
		this.alarmId = alarmId;
	}
	
	public String getRcvUser()
	{
		return rcvUser;
	}
	public void setRcvUser(String rcvUser)
	{
		this.rcvUser = rcvUser;
	}
	public int getSendState()
	{
		return sendState;
	}
	public void setSendState(int sendState)
	{
		this.sendState = sendState;
	}
	public int getStrategyType()
	{
		return strategyType;
	}
	public void setStrategyType(int strategyType)
	{
		this.strategyType = strategyType;
	}
	public int getSendTimes()
	{
		return sendTimes;
	}
	public void setSendTimes(int sendTimes)
	{
		this.sendTimes = sendTimes;
	}
	public int getState()
	{
		return state;
	}
	public void setState(int state)
	{
		this.state = state;
	}
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof StrategyRlt))
			return false;
		StrategyRlt other = (StrategyRlt) obj;
		if (alarmId != other.alarmId)
			return false;
		if (rcvUser == null)
		{
			if (other.rcvUser != null)
				return false;
		} else if (!rcvUser.equals(other.rcvUser))
			return false;
		if (sendState != other.sendState)
			return false;
		if (sendTimes != other.sendTimes)
			return false;
		if (state != other.state)
			return false;
		if (strategyType != other.strategyType)
			return false;
		return true;
	}
	@Override
	public int hashCode()
	{
		// Folds the high and low halves of alarmId, then mixes in the user; both are compared in
		// equals, so equal records hash alike.
		return (int) (alarmId ^ (alarmId >>> 32)) * 31 + (rcvUser == null ? 0 : rcvUser.hashCode());
	}
	
	/**
	 * Returns true when the bit was already set and nothing changed: with strategyType 1, type 1
	 * returns true, and type 2 makes it 3 and returns false.
	 */
	public boolean setStrategyTypeBit(int type)
	{
		int old = strategyType;
		this.strategyType |= type;
		
		int newValue = strategyType;
		if(old == newValue )
			return true;
		return false;
	}
	
	public boolean isAlarmWindowType()
	{
		// Unlike the other checks, this needs every bit of the alarm window constant, not just
		// one.
		if( (this.getStrategyType() & Constant.SD_TYPE_ALARM_WINDOW) == Constant.SD_TYPE_ALARM_WINDOW )
			return true;
		return false;
	}
	
	public boolean isSmsType()
	{
		if( (this.getStrategyType() & Constant.SD_TYPE_SMS) != 0 )
			return true;
		return false;
	}
	
	public boolean isEmailType()
	{
		if( (this.getStrategyType() & Constant.SD_TYPE_EMAIL) != 0 )
			return true;
		return false;
	}

	public boolean isSheetNotice()
	{
		if( (this.getStrategyType() & Constant.SD_TYPE_SHEET) != 0 )
			return true;
		return false;
	}
	public boolean isQuestion()
	{
		if( (this.getStrategyType() & Constant.SD_TYPE_AUTO_QUESTION) != 0 )
			return true;
		return false;
	}
}
