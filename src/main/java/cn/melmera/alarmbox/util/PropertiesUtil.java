/*
 * Loads a properties file into the JVM system properties without overriding ones already set.
 */
package cn.melmera.alarmbox.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

	/**
	 * 加载配置文件到系统属性，已通过-D指定的属性保持不变
	 * @param path 配置文件路径
	 * @throws IOException
	 */
	public static void loadInfotoEnv(String path) throws IOException {
		Properties properties = new Properties();
		// The stream is closed in the finally block even when load throws, and the exception still
		// propagates to the caller.
		InputStream in = new FileInputStream(path);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		for (String key : properties.stringPropertyNames()) {
			// A key already present, for example given with -D, keeps its value. Only missing keys
			// are copied.
			if (System.getProperty(key) == null) {
				// Values are trimmed first, so trailing spaces in the file never reach
				// System.getProperty.
				System.setProperty(key, properties.getProperty(key).trim());
			}
		}
	}
}
