/*
 * Calls JavaBean-style getters and setters by field name through reflection. Public methods are
 * looked up in a per-class map from name to Method, which is built once from Class.getMethods and
 * cached by class name.
 */
package cn.melmera.alarmbox.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BeanUtil {
	private static Map<String, Map<String, Method>>	classMethodCache = new HashMap<String, Map<String, Method>>();
	
	private static Map<String, Method> getMethodMap(Class clazz) {
		Map<String, Method> methodMap = classMethodCache.get(clazz.getName());
		if(methodMap==null){
			Method[] methods = clazz.getMethods();
			methodMap= new HashMap<String, Method>(methods.length);
			for (int i = 0; i < methods.length; i++) {
				// Only one Method is kept for each name, so for overloaded names the one that
				// comes later in getMethods order replaces the earlier ones.
				methodMap.put(methods[i].getName(), methods[i]);
			}
			classMethodCache.put(clazz.getName(), methodMap);
			return methodMap;
		}
		return methodMap;
	}
	
	public static Object runGetMethod(Object obj, String fieldname) throws Exception{
		char ch = fieldname.charAt(0);
		// An uppercase first letter is kept and any other is shifted down by 32, so 'alarmText'
		// becomes 'getAlarmText'.
		ch = (ch>='A' && ch<='Z') ? ch : (char)(ch-32);
		String methodName = new StringBuilder("get").append(ch).append(fieldname.substring(1)).toString();
		
		Method method = getMethodMap(obj.getClass()).get(methodName);
		
		return method.invoke(obj);
	}
	
	public static void runSetMethod(Object obj, String fieldname, Object value) throws Exception{
		char ch = fieldname.charAt(0);
		ch = (ch>='A' && ch<='Z') ? ch : (char)(ch-32);
		String methodName = new StringBuilder("set").append(ch).append(fieldname.substring(1)).toString();

		Method method = getMethodMap(obj.getClass()).get(methodName);
		method.invoke(obj, value);
	}
}
