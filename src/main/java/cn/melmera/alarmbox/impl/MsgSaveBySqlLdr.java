/*
 * Bulk-loads a list of beans into a database table through SQL*Loader and returns how many rows
 * failed. save names a fresh set of files, writes the beans as a delimited text file whose first
 * line is the column list, and writes a control file from that column list. It then runs the
 * loader through Sqlldr and deletes the temporary files. The map's keys are bean property names
 * read through BeanUtil, and its values are the target column names; both passes over the map
 * follow the same key order, so header and values line up.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.db.StrategyRlt;
import cn.melmera.alarmbox.db.TableInfoParam;
import cn.melmera.alarmbox.util.BeanUtil;
import cn.melmera.alarmbox.util.PropertiesUtil;
import cn.melmera.alarmbox.util.Sqlldr;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgSaveBySqlLdr<T> implements Storer<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(MsgSaveBySqlLdr.class);
	private Map<String,String> map = null;
	private String table = null;
	private String filePath = null;
	/**
	 * Field separator for the data file: the col_split_table system property with blanks trimmed,
	 * or ';' when it is unset.
	 */
	private final String colSplit = System.getProperty("col_split_table", ";").trim();

	/**
	 * Character put in place of the separator inside values: ',' when the separator is ';',
	 * otherwise ';'.
	 */
	private final String replaceColSplit = ";".equals(colSplit) ? "," : ";";
	public String getTable() {
		return table;
	}

	public MsgSaveBySqlLdr(String table,String filePath, Map<String,String> map) {
		this.map = map;
		this.table = table;
		this.filePath = filePath;
	}
	public MsgSaveBySqlLdr() {}

	/**
	 * Returns the number of failed rows. This is 0 for a null or empty list or a clean load, the
	 * bad-file line count when the loader fails, and the whole list size when there are no bad
	 * lines or an exception is thrown.
	 */
	@Override
	public int save(List<T> list) {
		int retVal = 0;
		if(list == null || list.size()<1) {
			return retVal;
		}
		TableInfoParam tableInfo = new TableInfoParam();
		tableInfo.setTalbeName(table);
		fillSqlldrName(tableInfo, filePath,table);
		// Must run before writeCtl, because it stores the column list that writeCtl puts into the
		// control file.
		writeTableData(tableInfo, filePath, map, list);
		writeCtl(tableInfo);	
		try {
			// The control and data files are deleted whatever the result; a result of 0 means
			// success.
			int result = Sqlldr.runTableInfo(tableInfo);
			File FileCtl = new File(tableInfo.getCtlFile());
			if(FileCtl.exists()){
				FileCtl.delete();
			}
			File FileTxt = new File(tableInfo.getTxtFile());
			if(FileTxt.exists()){
				FileTxt.delete();
			}
			if (result != 0) {//0--成功
				File FileBad = new File(tableInfo.getBadFile());
				if(FileBad.exists()){
					// Each bad-file line is one rejected record, so 3 bad lines out of 500 rows
					// returns 3.
					BufferedReader br = new BufferedReader(new FileReader(tableInfo.getBadFile()));
					int count = 0;
					while (br.readLine() != null) {
						count++;
					}
					br.close();
					retVal = count;
				}
				if(retVal == 0 && result != 0){//未产生坏文件
					retVal = list.size();
				}
			} else {
				File FileLog = new File(tableInfo.getLogFile());
				if(FileLog.exists()){
					FileLog.delete();
				}
				File FileBad = new File(tableInfo.getBadFile());
				FileBad.delete();
			}
		} catch (Exception e) {
			// A failure while running the loader or cleaning up counts the whole batch as failed.
			LOGGER.error("执行sqlldr发生异常",e);
			File FileCtl = new File(tableInfo.getCtlFile());
			if(FileCtl.exists()){
				FileCtl.delete();
			}
			File FileTxt = new File(tableInfo.getTxtFile());
			if(FileTxt.exists()){
				FileTxt.delete();
			}
			retVal = list.size();	
		}
		return retVal;
	}
	
	/**
	 * 生成文件名
	 */
	private void fillSqlldrName(TableInfoParam tableInfo, String filePath,String tableName){
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The file stem is a second-precision timestamp, then the table name, then ten random
		// digits, so calls for one table in the same second rarely share a name.
		String temp = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
		temp += tableName;
		Random rd = new Random();
		for (int i = 0; i < 10; i++) {
			temp += rd.nextInt(10);
		}
		// Adds '/' only to the local copy, so "out" and "out/" both give "out/" plus the stem.
		if(!filePath.endsWith("/") && !filePath.endsWith("\\"))
			filePath += "/";
		temp = filePath + temp;
		// With stem S the files are Sctl.ctl, Slog.log, S.txt and Sbad.bad, all in one directory.
		tableInfo.setCtlFile(temp+"ctl"+".ctl");
		tableInfo.setLogFile(temp+"log"+".log");
		tableInfo.setTxtFile(temp+".txt");
		tableInfo.setBadFile(temp+"bad"+".bad");
	}
	/**
	 * 生成ctl文件
	 */
	private void writeCtl(TableInfoParam tableInfo) {
		String ctlPath = tableInfo.getCtlFile();
	    PrintWriter pw = null;
	    try {
	    	String split = System.getProperty("col_split_table");
	    	split = split == null ? colSplit: split.trim();
	    	String columnNameList = tableInfo.getListColumnNames();
	    	columnNameList = columnNameList.replaceAll(split, colSplit);
	    	pw = new PrintWriter(ctlPath);
	    	StringBuffer ctl = new StringBuffer();
	    	ctl.append(" OPTIONS (SKIP=1)");// 数据文件首行是列名
	    	ctl.append(" load data CHARACTERSET ZHS16GBK ");
	    	// Rows are appended, so existing table rows are kept.
	    	ctl.append(" infile '" + tableInfo.getTxtFile() + "'"+" append into table "+tableInfo.getTalbeName());
	    	ctl.append(" FIELDS TERMINATED BY " + "\"" + split + "\"");// 数据分隔符
	    	// TRAILING NULLCOLS loads missing trailing fields of a short record as nulls instead
	    	// of rejecting it.
	    	ctl.append(" TRAILING NULLCOLS");
	    	// The column list carries the date masks and char lengths added by writeTableData, so
	    	// it also serves as the field specification.
	    	ctl.append(" (" + columnNameList.trim() + " )");
	    	pw.print(ctl.toString());
	    } catch (Exception e) {
	    	LOGGER.error("ctl文件("+ctlPath+")写入失败",e);
	    } finally {
	    	if (pw != null) {
	    		pw.flush();
	    		pw.close();
	    	}
	    }
	}
	
	/**
	 *生成data文件 
	 */
	private void writeTableData(TableInfoParam tableInfo, String filePath, Map<String,String> map, List<?> list) {
		if(list==null || list.size()<1) {
			return ;
		}
		File file = new File(tableInfo.getTxtFile());
		DataOutputStream out = null;		  
		try {
			out = new DataOutputStream(new FileOutputStream(file));
			int size = list.size();
			StringBuilder tableHead = new StringBuilder(100);
			// Each column ending in _TIME gets a date mask, and ALARM_TEXT gets char(6000); for
			// example, SEND_TIME becomes SEND_TIME date "yyyy-mm-dd hh24:mi:ss".
			for(Iterator<String> itr = map.keySet().iterator(); itr.hasNext();){
				String colname = map.get(itr.next());
				tableHead.append(colname);
				if (colname.toUpperCase().endsWith("_TIME")) {
					tableHead.append(" date \"yyyy-mm-dd hh24:mi:ss\"");
				}else if(colname.toUpperCase().equals("ALARM_TEXT")){
					tableHead.append(" char(6000)");
				}
				tableHead.append(",");
			}
			tableHead.deleteCharAt(tableHead.length()-1);
			tableInfo.setListColumnNames(tableHead.toString());
			// The header is encoded in gb2312 like the rows; the ZHS16GBK character set declared
			// in the control file covers it, and SKIP=1 skips it on load.
			out.write(tableHead.toString().getBytes("gb2312"));
			out.writeBytes("\n");
			StringBuilder colValue = new StringBuilder(4096);
			for(int j=0; j<size;j++){
				Object t = list.get(j);
				for(Iterator<String> itr = map.keySet().iterator(); itr.hasNext();){
					String fieldName = itr.next();
					Object value = BeanUtil.runGetMethod(t, fieldName);
					colValue.append(format(value)).append(colSplit);
				}
				colValue.deleteCharAt(colValue.length()-1).append("\n");
				// Rows are written in chunks: rows 0 to 100 go out at j=100, then every 100 rows,
				// and the last row flushes the rest; for example, 250 rows give writes of 101, 100
				// and 49.
				if ((j != 0 && j % 100 == 0) || j == size - 1) {
					out.write(colValue.toString().getBytes("gb2312"));
					colValue.setLength(0);
				}
			}
		} catch (Exception e) {
			// A write failure is only logged, so save still writes the control file and runs the
			// loader on whatever the data file holds.
			LOGGER.warn(
					"生成data文件异常",e);
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					LOGGER.warn("写data留关闭异常",e);
				}
			}
		}
	}
	
	/**
	 * Manual run that loads settings from a properties file and times a save of 10000 StrategyRlt
	 * beans with four mapped columns.
	 */
	public static void main(String[] arg) throws Exception{
		
		PropertiesUtil.loadInfotoEnv("./config/init.properties");
		Map<String,String> map = new HashMap<String,String>();
		map.put("id", "ID");
		map.put("rcvUser", "RCV_USER");
		map.put("sendState", "SEND_STATE");
		map.put("sendTimes", "SEND_TIMES");
		MsgSaveBySqlLdr<StrategyRlt> as = new MsgSaveBySqlLdr<StrategyRlt>("MOD_ALARM_STRATEGYRLT","F:/workspace",map);
		
		List<StrategyRlt> list = new ArrayList<StrategyRlt>();
		for(int i=0;i<10000;i++){
			StrategyRlt test = new StrategyRlt();
			test.setId(i);
			test.setRcvUser("testsssssss"+i);
			test.setSendState(9000000);
			test.setSendTimes(5000000);
			list.add(test);
		}	
		long time = System.currentTimeMillis();
		as.save(list);
		System.out.println(System.currentTimeMillis()-time);
	}

	/**
	 * Keeps a value inside one field: null becomes empty, the separator becomes replaceColSplit
	 * and each newline becomes a carriage return; with ';' the value "a;b" becomes "a,b".
	 */
	Object format(Object value){
		return value == null ? "" :  value.toString().replace(colSplit, replaceColSplit).replace('\n','\r');
	}

	/**
	 * Accepts a batch of any size.
	 */
	@Override
	public boolean canSave(int size) {
		return true;
	}
}
