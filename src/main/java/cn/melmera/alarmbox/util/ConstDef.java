/*
 * Holds file paths for the bundle's configuration files, each built from the bundle path when the
 * class is first initialized.
 */
package cn.melmera.alarmbox.util;

import cn.melmera.alarmbox.InitializeAlarmbox;

public class ConstDef {
	/**
	 * Every other constant is derived from this value, which is read once and then fixed.
	 */
	public static final String ALARM_ABSOLUTE_PATH = InitializeAlarmbox.getBundleAbsolutePath();
	public static final String LOGBACK_PATH = ALARM_ABSOLUTE_PATH+"/logback.xml";
	public static final String INIT_PROPERTIES_PATH = ALARM_ABSOLUTE_PATH+"/init.properties";
	public static final String TABLE_MAPPING_PATH =ALARM_ABSOLUTE_PATH+"/TableMapping.xml";
	public static final String FIELD_MAPPING_PATH = ALARM_ABSOLUTE_PATH+"/FieldMapping.xml";
	public static final String POLICY_PATH = ALARM_ABSOLUTE_PATH+"/Policy.xml";
}
