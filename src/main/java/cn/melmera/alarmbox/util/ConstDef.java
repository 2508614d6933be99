package cn.melmera.alarmbox.util;

import cn.melmera.alarmbox.InitializeAlarmbox;

public class ConstDef {
	public static final String ALARM_ABSOLUTE_PATN = InitializeAlarmbox.getBundlenAbsolutePath();
	public static final String LOGBACK_PATH = ALARM_ABSOLUTE_PATN+"/logback.xml";
	public static final String INIT_PROPERTIES_PATN = ALARM_ABSOLUTE_PATN+"/init.properties";
	public static final String TABLE_MAPPING_PATH =ALARM_ABSOLUTE_PATN+"/TableMapping.xml";
	public static final String FIELD_MAPPING_PATH = ALARM_ABSOLUTE_PATN+"/FieldMapping.xml";
	public static final String POLICY_PATH = ALARM_ABSOLUTE_PATN+"/Policy.xml";
}
