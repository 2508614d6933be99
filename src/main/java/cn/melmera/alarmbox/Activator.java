/*
 * OSGi entry point. On start it keeps the context, hands the bundle to InitializeAlarmbox, sets up
 * logging, then builds and starts an Alarmbox. On stop it shuts that instance down and clears both
 * fields.
 */
package cn.melmera.alarmbox;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * osgi启动类
 */
public class Activator implements BundleActivator {

    private static BundleContext context;
    private Alarmbox alarmbox = null;

    static BundleContext getContext()
    {
        return context;
    }

    public void start(BundleContext bundleContext) throws Exception
    {
        context = bundleContext;
        InitializeAlarmbox.setBundle(bundleContext.getBundle());
        InitializeAlarmbox.initLogger();
        alarmbox = new Alarmbox();
        alarmbox.start();
    }

    public void stop(BundleContext bundleContext) throws Exception
    {
        alarmbox.stop();
        alarmbox = null;
        context = null;
    }
}
