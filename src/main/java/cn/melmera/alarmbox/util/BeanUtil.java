package cn.melmera.alarmbox.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BeanUtil {
	private static Map<String, Map<String, Method>>	classMethodCache = new HashMap<String, Map<String, Method>>();
	
	private static Map<String, Method> getMethodMap(Class clazz) {
		Map<String, Method> methodMap = null;
		methodMap = classMethodCache.get(clazz.getName());
		if(methodMap==null){
			Method[] methods = clazz.getMethods();
			methodMap= new HashMap<String, Method>(methods.length);
			for (int i = 0; i < methods.length; i++) {
				methodMap.put(methods[i].getName(), methods[i]);
			}
			classMethodCache.put(clazz.getName(), methodMap);
			return methodMap;
		}
		return methodMap;
	}
	
	public static Object runGetMethod(Object obj, String fieldname) throws Exception{
		Object fieldvalue = null;
		Method method = null;
		char ch = fieldname.charAt(0);
		String methodName = null;
		ch = (ch>='A' && ch<='Z') ? ch : (char)(ch-32);
		methodName = new StringBuilder("get").append(ch).append(fieldname.substring(1)).toString();
		
		method = getMethodMap(obj.getClass()).get(methodName);
		
		fieldvalue = method.invoke(obj);
		return fieldvalue;
	}
	
	public static void runSetMethod(Object obj, String fieldname, Object value) throws Exception{
		Method method = null;
		char ch = fieldname.charAt(0);
		String methodName = null;
		ch = (ch>='A' && ch<='Z') ? ch : (char)(ch-32);
		methodName = new StringBuilder("set").append(ch).append(fieldname.substring(1)).toString();

		method = getMethodMap(obj.getClass()).get(methodName);
		method.invoke(obj, value);
	}
}
