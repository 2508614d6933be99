/*
 * Keeps the OSGi bundle and a cached configuration path as static state, and configures logback
 * from a fixed file. Activator sets the bundle; without it, the path lookup falls back to the
 * class path root.
 */
package cn.melmera.alarmbox;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import cn.melmera.alarmbox.util.ConstDef;

import java.io.File;

import org.osgi.framework.Bundle;
import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * 初始化ALARMBOX所需要的基础信息<br>
 * 保存bundle对象，可以根据它获取alarmbox的绝对路径。<br>
 */
public class InitializeAlarmbox {

    private static Bundle bundle = null;
    /**
     * Empty means not yet resolved. getBundleAbsolutePath fills it on the first call and returns
     * it unchanged afterwards.
     */
    private static String alarmboxAbsolutePath = "";

    /**
     * @return bundle
     */
    public static Bundle getBundle()
    {
        return bundle;
    }

    /**
     * @param _bundle
     */
    public static void setBundle(Bundle _bundle)
    {
        bundle = _bundle;
    }

    /**
     * 独立启动或osgi环境下都可以使用logback
     */
    static void initLogger() {
        ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
        LoggerContext loggerContext = (LoggerContext) loggerFactory;
        JoranConfigurator jc = new JoranConfigurator();
        try {
            // Resetting first drops any earlier configuration. On a configuration error only a
            // message goes to stderr and startup continues.
            loggerContext.reset();
            jc.setContext(loggerContext);
            File f = new File(ConstDef.LOGBACK_PATH);
            jc.doConfigure(f);
        } catch (JoranException e) {
            System.err.println("系统加载个性化日志文件模块失败。原因：" + e.getMessage());
        }
    }

    /**
     * 获取alarmbox配置所在的绝对路径，结果会被缓存。<br>
     * 未设置bundle时，使用类路径根目录(不含bin时追加/config/)；<br>
     * 在eclipse中运行时，使用bundles-project所在目录下的configuration/alarmbox；<br>
     * 否则使用bundles所在目录下的configuration/alarmbox<br>
     * 
     * @return String
     */
    public static String getBundleAbsolutePath()
    {
        if (!alarmboxAbsolutePath.trim().isEmpty()) {
            return alarmboxAbsolutePath;
        } else {
            if (bundle == null) {
                String pathStr = ClassLoader.getSystemResource("").getPath();
                // If bin occurs anywhere in the path, the path is kept as is; otherwise /config/
                // is appended.
                int index = pathStr.lastIndexOf("bin");
                if (index != -1) {
                    alarmboxAbsolutePath = pathStr;
                    return pathStr;
                } else {
                    alarmboxAbsolutePath = pathStr + "/config/";
                    return alarmboxAbsolutePath;
                }
            } else {
                String pathStr = new File("").getAbsolutePath();
                // The working directory decides the branch. If it contains eclipse, the path comes
                // from the bundle location; otherwise it comes from the working directory.
                if (pathStr.indexOf("eclipse") >= 0) {
                    pathStr = bundle.getLocation();
                    String str = "reference:file:";
                    pathStr = pathStr.substring(pathStr.lastIndexOf(str) + str.length(), pathStr.length());

                    // Example: the location reference:file:/opt/app/bundles-project/x/ leaves
                    // /opt/app/bundles-project/x/. bundles-project starts at 9, minus 1 is 8, so
                    // the result is /opt/app/configuration/alarmbox.
                    int index = pathStr.indexOf("bundles-project") - 1;
                    alarmboxAbsolutePath = pathStr.substring(0, index).trim() + "/configuration/alarmbox";

                    return alarmboxAbsolutePath;
                } else {
                    String str = "bundles";
                    // Example: the working directory /srv/app/bundles has its last bundles at 9,
                    // so it is cut at 8, giving /srv/app/configuration/alarmbox.
                    alarmboxAbsolutePath = pathStr.substring(0, pathStr.lastIndexOf(str) - 1) + "/configuration/alarmbox";
                    return alarmboxAbsolutePath;
                }
            }
        }
    }

}
