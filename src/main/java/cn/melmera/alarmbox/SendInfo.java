/*
 * Carries one outgoing message for a Sender: who sent it, who it goes to, the text payload, how
 * the target is addressed, how many failures are allowed, whether the connection should close
 * afterwards, and the endpoint it belongs to. Two untyped extra slots carry any further data a
 * Sender needs.
 */
package cn.melmera.alarmbox;

public class SendInfo
{
	String from = null;
	String to = null;
	String data = null;
	byte sendMode = 0;
	/**
	 * Defaults to 0, so no failures are allowed unless a caller raises it.
	 */
	int allowFailTime = 0;
	boolean wantClose = false;//为true表示期望连接被关闭
	/**
	 * The endpoint this message is tied to; it stays null until set.
	 */
	Endpoint belongEndpoint = null;
	
	/**
	 * Opaque slots with no meaning fixed here; whatever uses them must agree on the stored type.
	 */
	Object extraInfo1 = null;
	Object extraInfo2 = null;
	
	public Endpoint getBelongEndpoint()
	{
		return belongEndpoint;
	}
	public void setBelongEndpoint(Endpoint belongEndpoint)
	{
		this.belongEndpoint = belongEndpoint;
	}
	public String getFrom()
	{
		return from;
	}
	public void setFrom(String from)
	{
		this.from = from;
	}
	public String getTo()
	{
		return to;
	}
	public void setTo(String to)
	{
		this.to = to;
	}
	public String getData()
	{
		return data;
	}
	public void setData(String data)
	{
		this.data = data;
	}
	public Object getExtraInfo1()
	{
		return extraInfo1;
	}
	public Object getExtraInfo2()
	{
		return extraInfo2;
	}
	public void setExtraInfo2(Object extraInfo2)
	{
		this.extraInfo2 = extraInfo2;
	}
	public void setExtraInfo1(Object extraInfo1)
	{
		this.extraInfo1 = extraInfo1;
	}
	public byte getSendMode()
	{
		return sendMode;
	}
	/**
	 *  0表示当前连接
	 * 	1表示网元ID
	 *  2表示员工号
	 *
	 * @param sendMode
	 */
	public void setSendMode(byte sendMode)
	{
		this.sendMode = sendMode;
	}
	public int getAllowFailTime()
	{
		return allowFailTime;
	}
	public void setAllowFailTime(int allowFailTime)
	{
		this.allowFailTime = allowFailTime;
	}
	public boolean isWantClose()
	{
		return wantClose;
	}
	public void setWantClose(boolean wantClose)
	{
		this.wantClose = wantClose;
	}
	
	/**
	 * Shallow copy of all nine fields: endpoint and extra-info objects are shared, not cloned, so
	 * changing them through one SendInfo shows through the other; a null argument throws
	 * NullPointerException.
	 */
	public void copyFrom(SendInfo sendInfo)
	{
		this.from = sendInfo.from;
		this.to = sendInfo.to;
		this.data = sendInfo.data;
		this.sendMode = sendInfo.sendMode;
		this.allowFailTime = sendInfo.allowFailTime;
		this.wantClose = sendInfo.wantClose;
		this.belongEndpoint = sendInfo.belongEndpoint;
		this.extraInfo1 = sendInfo.extraInfo1;
		this.extraInfo2 = sendInfo.extraInfo2;
	}
	
	
}
