/*
 * Builds a fresh H2 database and configuration folder beside the project, then starts an embedded
 * OSGi framework. It installs the H2 and alarmbox bundles from paths given as system properties.
 * It checks that an alarm from a monitor reaches a ready terminal through a strategy loaded from
 * that database. It then stops only the alarmbox bundle while both clients are still connected and
 * expects both listening ports to refuse connections. The framework is stopped in finally whatever
 * happens.
 */
package cn.melmera.alarmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.melmera.alarmbox.protocol.monitor.OriAlarm;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.h2.tools.RunScript;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The built bundle starts and stops in Apache Felix. The working folder is
 * &lt;root&gt;/bundles and the settings are in &lt;root&gt;/configuration/alarmbox (see pom.xml).
 */
public class OsgiBundleIT {

    @Test
    public void bundleStartsAlarmboxInFelixAndStopsIt() throws Exception {
        // The root is the parent of the working folder; the config, db and cache folders are all
        // placed under it.
        File root = new File("..").getCanonicalFile();
        File config = new File(root, "configuration/alarmbox");
        config.mkdirs();
        for (File file : new File(System.getProperty("config.dir")).listFiles()) {
            Files.copy(file.toPath(), new File(config, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Removing the old database file makes the schema script below run on an empty database.
        new File(root, "db/alarmbox.mv.db").delete();
        // AUTO_SERVER lets the bundle open the same file while other connections use it.
        String url = "jdbc:h2:" + new File(root, "db/alarmbox").getPath() + ";MODE=Oracle;AUTO_SERVER=TRUE";
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            RunScript.execute(c, new FileReader(new File(config, "schema.sql")));
            RunScript.execute(c, new StringReader("insert into sec_userinfo (loginname) values ('osgi1');"
                    + TestAlarmbox.strategy(1, "NE-O", "osgi1")));
        }
        // The bundle takes its database URL from this property, so it must be set before the
        // bundle starts.
        System.setProperty("dbpool_url", url);

        Map<String, String> settings = new HashMap<String, String>();
        settings.put("org.osgi.framework.storage", new File(root, "cache").getPath());
        // The framework cache is wiped at first init, so bundles left from an earlier run are not
        // reused.
        settings.put("org.osgi.framework.storage.clean", "onFirstInit");
        // Uses the first FrameworkFactory found on the class path.
        Framework felix = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(settings);
        felix.start();
        try {
            Bundle h2 = felix.getBundleContext().installBundle(new File(System.getProperty("h2.jar")).toURI().toString());
            Bundle alarmbox = felix.getBundleContext()
                    .installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
            // H2 is started first so its driver is present when alarmbox connects.
            h2.start();
            alarmbox.start();

            // the strategy loaded from the database sends the monitor's alarm to the terminal
            TestAlarmbox.Client terminal = TestAlarmbox.readyTerminal("osgi1");
            TestAlarmbox.Client monitor = new TestAlarmbox.Client();
            assertEquals(0, monitor.login("monitor1", 0).getStatus());
            monitor.send(OriAlarm.TYPE, TestAlarmbox.oriAlarm("O-1", "NE-O", "in felix"));
            assertEquals("in felix",
                    TestAlarmbox.alarmInfoList(terminal.receive()).getAlarmList().get(0).getTitleText());
            // Port 943 only needs to accept a connection here; the loop below needs it refused
            // after the stop.
            new Socket("127.0.0.1", 943).close();

            alarmbox.stop(); // with both clients still connected
            for (int port : new int[] { 943, TestAlarmbox.PORT }) {
                try {
                    new Socket("127.0.0.1", port).close();
                    fail("port " + port + " still open after the stop");
                } catch (ConnectException closed) {
                    // expected
                }
            }
            terminal.close();
            monitor.close();
        } finally {
            felix.stop();
            felix.waitForStop(10000);
        }
    }
}
