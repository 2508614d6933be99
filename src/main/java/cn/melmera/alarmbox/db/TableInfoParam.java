/*
 * Serializable holder for a table name, its column name list and four file paths: text, log, bad
 * and control files. The fixed serialVersionUID keeps stored copies readable as long as the fields
 * stay compatible. Every field starts null until its setter is called.
 */
package cn.melmera.alarmbox.db;

import java.io.Serializable;

/**
 * 表信息
 *
 */
public class TableInfoParam implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String talbeName;			//表名称
	/**
	 * Kept as one string, not a list; the methods here never split it.
	 */
	private String listColumnNames;		//ColumnName列表
	private String txtFile;
	private String logFile;
	private String badFile;
	private String ctlFile;
	public String getTxtFile()
	{
		return txtFile;
	}
	public void setTxtFile(String txtFile)
	{
		this.txtFile = txtFile;
	}
	public String getLogFile()
	{
		return logFile;
	}
	public void setLogFile(String logFile)
	{
		this.logFile = logFile;
	}
	public String getBadFile()
	{
		return badFile;
	}
	public void setBadFile(String badFile)
	{
		this.badFile = badFile;
	}
	public String getCtlFile()
	{
		return ctlFile;
	}
	public void setCtlFile(String ctlFile)
	{
		this.ctlFile = ctlFile;
	}
	public String getTalbeName()
	{
		return talbeName;
	}
	public void setTalbeName(String talbeName)
	{
		this.talbeName = talbeName;
	}
	public String getListColumnNames()
	{
		return listColumnNames;
	}
	public void setListColumnNames(String listColumnNames)
	{
		this.listColumnNames = listColumnNames;
	}
}
