/*
 * Runs the sqlldr loader for one table as a child process and returns its exit code.
 */
package cn.melmera.alarmbox.util;

import cn.melmera.alarmbox.db.TableInfoParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 调用sqlldr，命令(sqlldr_command)及用户(sqlldr_userid)取自init.properties
 */
public class Sqlldr {

	/**
	 * 按表信息执行sqlldr
	 * @return sqlldr退出码，0为成功
	 */
	public static int runTableInfo(TableInfoParam tableInfo) throws Exception {
		List<String> command = new ArrayList<String>(
				Arrays.asList(System.getProperty("sqlldr_command", "sqlldr").trim().split("\\s+")));
		command.add("userid=" + System.getProperty("sqlldr_userid"));
		command.add("control=" + tableInfo.getCtlFile());
		command.add("log=" + tableInfo.getLogFile());
		command.add("bad=" + tableInfo.getBadFile());
		// inheritIO sends the child's output to this process's console. waitFor blocks the calling
		// thread until sqlldr exits.
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}
}
