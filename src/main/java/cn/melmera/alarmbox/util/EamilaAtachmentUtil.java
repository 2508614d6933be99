/*
 * Turns a list of alarms into mail content in one of three forms, chosen by the
 * email_attachment_type system property read when the object is created. Type 0 puts text
 * separated by semicolons and tabs into extraInfo2. Type 1 puts the bytes of an Excel workbook
 * there. Any other value puts an HTML table into the SendInfo data. For the first two forms,
 * extraInfo1 gets the file extension. Every form writes the same four columns in the same order
 * and maps alarm grades to labels through findGrade.
 */
package cn.melmera.alarmbox.util;

import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.db.Alarm;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 发送邮件附件写入工具类
 * 
 *
 */
public class EamilaAtachmentUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(EamilaAtachmentUtil.class);
	
	private Integer mailType = Integer.parseInt(System.getProperty(
			"email_attachment_type", "0"));
	private String attachmentTxt = ".txt";
	private String attachmentExcel = ".xls";
	/**
	 * Directory for the temporary Excel file; writeExcel appends a separator to it once, and the
	 * field keeps that change.
	 */
	private String excelPath = System.getProperty("current_path");
	
	public void attachment(SendInfo sendInfo, List<Alarm> alarms) {
		if (mailType == 0) {
			this.writeTxt(alarms, sendInfo);
			sendInfo.setExtraInfo1(attachmentTxt);
		} else if (mailType == 1) {
			this.writeExcel(alarms, sendInfo);
			sendInfo.setExtraInfo1(attachmentExcel);
		} else {
			this.writeContent(alarms, sendInfo);
		}
	}
	
	private void writeContent(List<Alarm> alarms, SendInfo sendInfo) {
		StringBuilder sbFile = new StringBuilder();
		int size = alarms.size();
		sbFile.append("<table style=\"width:80%;text-align:left;padding-left:5px;\"  cellpadding=1 cellspacing=1><tr><td>标题</td><td>告警内容</td><td>告警级别</td><td>告警时间</td></tr>");
		for (int i = 0; i < size; i++) {
			Alarm am = alarms.get(i);
			sbFile.append("<tr>");
			sbFile.append("<td>" + am.getTitleText() + "</td>");
			sbFile.append("<td>" + am.getAlarmText() + "</td>");
			sbFile.append("<td>" + findGrade(am.getAlarmGrade()) + "</td>");
			sbFile.append("<td>" + am.getAlarmTime() + "</td>");
			sbFile.append("</tr>");
		}
		sbFile.append("</table>");
		sendInfo.setData(sbFile.toString());
	}
	
	/**
	 * 
	 * 写入EXCEL
	 * 
	 * @param alarms
	 * @param sendInfo
	 */
	private void writeExcel(List<Alarm> alarms, SendInfo sendInfo) {
		try {
			File filePath = new File(this.excelPath);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			// The file name is a timestamp to the second plus ten random digits, so two calls in
			// the same second are unlikely to produce the same name.
			String excelName = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(Calendar.getInstance().getTime());
			Random rd = new Random();
			for (int i = 0; i < 10; i++) {
				excelName += rd.nextInt(10);
			}
			if(!this.excelPath.endsWith("/")&&!this.excelPath.endsWith("\\")){
				this.excelPath+="/";
			}
			excelName = this.excelPath + excelName + attachmentExcel;
			File fileExcel = new File(excelName);
			WritableWorkbook book = Workbook.createWorkbook(fileExcel);
			writeExcelData(book,alarms);
			book.write();
			book.close();
			// The workbook is closed before this read so its bytes are on disk. The file is read
			// with one call into an array the size of the file and then deleted, leaving only the
			// bytes in extraInfo2.
			byte[] b = new byte[(int) fileExcel.length()];
			FileInputStream in = new FileInputStream(fileExcel);
			in.read(b);
			in.close();
			sendInfo.setExtraInfo2(b);
			fileExcel.delete();
		} catch (Exception e) {
			LOGGER.error("邮件发送附件excel写入失败！",e);
		}
	}
	
	private void writeExcelData(WritableWorkbook book, List<Alarm> alarms)
			throws RowsExceededException, WriteException {
		WritableSheet sheet = book.createSheet("sheet1", 0);
		int size = alarms.size();
		sheet.addCell(new Label(0, 0, "标题"));
		sheet.addCell(new Label(1, 0, "告警内容"));
		sheet.addCell(new Label(2, 0, "告警级别"));
		sheet.addCell(new Label(3, 0, "告警时间"));
		for (int i = 0; i < size; i++) {
			Alarm al = alarms.get(i);
			// Row 0 holds the header, so alarm i goes to row i + 1.
			int row = i + 1;
			sheet.addCell(new Label(0, row, al.getTitleText()));
			sheet.addCell(new Label(1, row, al.getAlarmText()));
			sheet.addCell(new Label(2, row, findGrade(al.getAlarmGrade())));
			sheet.addCell(new Label(3, row, al.getAlarmTime()));
		}
	}

	/**
	 * 转化告警级别
	 * 
	 * @param alarmGrade
	 * @return
	 */
	private String findGrade(int alarmGrade) {
		// Grades 1 and 2 get their own labels; any other value, including 0 or a negative number,
		// gets the default label.
		String temp = "普通告警";
		if (alarmGrade == 1) {
			temp = "重大告警";
		} else if (alarmGrade == 2) {
			temp = "严重告警";
		}
		return temp;
	}
	
	private void writeTxt(List<Alarm> alarms, SendInfo sendInfo) {
		StringBuilder sbFile = new StringBuilder();
		int size = alarms.size();
		sbFile.append("标题；\t告警内容；\t告警级别；\t告警时间\n");
		for (int i = 0; i < size; i++) {
			Alarm am = alarms.get(i);
			sbFile.append(am.getTitleText() + "；\t");
			sbFile.append(am.getAlarmText() + "；\t");
			sbFile.append(findGrade(am.getAlarmGrade()) + "；\t");
			sbFile.append(am.getAlarmTime() + "\n");
		}
		// The StringBuilder itself is stored rather than a String, so readers of extraInfo2 get a
		// StringBuilder.
		sendInfo.setExtraInfo2(sbFile);
	}
}
