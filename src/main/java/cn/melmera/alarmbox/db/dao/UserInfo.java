/*
 * Carries a user's login name, mobile number and email as a plain bean with no logic.
 */
package cn.melmera.alarmbox.db.dao;

/**
 * 用户信息(sec_userinfo)
 *
 */
public class UserInfo
{
	private String name = null;		//登录名
	private String mobile = null;	//手机号
	private String email = null;	//邮箱

	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	/**
	 * The getter name differs from its setter setMobile, but both use the same mobile field.
	 */
	public String getMobileCode()
	{
		return mobile;
	}
	public void setMobile(String mobile)
	{
		this.mobile = mobile;
	}
	public String getEmail()
	{
		return email;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
}
