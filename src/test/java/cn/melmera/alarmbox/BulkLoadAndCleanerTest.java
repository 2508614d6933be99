/*
 * Starts a test instance with batch sizes of 2 and a type-1 alive limit of 2. The database is
 * seeded with six alive alarms for user uk, each with an open result row. One test waits for the
 * alive-alarm cleaner. The others send alarm lists from a logged-in monitor and poll until the
 * rows and their strategy results appear. Sqlldr rejects are checked through bad files in
 * target/test-work. Only files created after a test's snapshot are counted.
 */
package cn.melmera.alarmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.melmera.alarmbox.TestAlarmbox.Client;
import cn.melmera.alarmbox.protocol.monitor.OriAlarm;
import cn.melmera.alarmbox.protocol.monitor.OriAlarmList;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Batches over the DAO's size, or refused by it, go through MsgSaveBySqlLdr and
 * sqlldr (the stand-in); the alive-alarm cleaner clears the alarms over the count and those timed out.
 */
public class BulkLoadAndCleanerTest {

    /**
     * Shared by every test in the class, so alarms from one test stay in the database for the
     * others.
     */
    static TestAlarmbox box;

    @BeforeClass
    public static void start() throws Exception {
        // A strategy on NE-K routes alarms to uk, which is why each stored alarm later gains
        // exactly one result row.
        StringBuilder seed = new StringBuilder("insert into sec_userinfo (loginname) values ('uk');"
                + TestAlarmbox.strategy(1, "NE-K", "uk"));
        // four alive alarms of type 1 and two of type 2, the last one raised ten days ago, before the start
        for (int i = 1; i <= 6; i++) {
            // Seed ids run 9001 to 9006, with result ids 9101 to 9106. Rows 1 to 4 are type 1,
            // rows 5 and 6 are type 2, and only row 6 is dated ten days back.
            seed.append("insert into mod_alarm (alarm_id, alarm_id_org, alarm_state, alarm_type, alarm_time) values (")
                    .append(9000 + i).append(", 'seed").append(i).append("', 0, ").append(i >= 5 ? 2 : 1)
                    .append(i == 6 ? ", sysdate - 10" : ", sysdate").append("); insert into mod_alarm_strategyrlt (id, alarm_id, rcv_user, state) values (")
                    .append(9100 + i).append(", ").append(9000 + i).append(", 'uk', 0);");
        }
        // With batch sizes of 2, a list of four alarms exceeds the DAO size, while one or two do
        // not.
        box = new TestAlarmbox("bulk", new String[] { "alarmDao_maxBatchSize", "2", "strategyRltDao_maxBatchSize", "2",
                "pam_aac_maxNum", "2" }, seed.toString());
    }

    @AfterClass
    public static void stop() throws Exception {
        box.stop();
    }

    @Test
    public void cleanerClearsTheAliveAlarmsOverTheCountBySystem() throws Exception {
        // Four alive type-1 alarms against a limit of 2 should leave exactly 2 cleared by the
        // system (state 2).
        TestAlarmbox.await("the cleaner",
                () -> box.value("select count(*) from mod_alarm where alarm_id between 9001 and 9004 and alarm_state = 2").equals("2"));
        // Row 9006 is the only one ten days old, so it is the one the timeout cleaner must clear.
        TestAlarmbox.await("the cleaner of timed-out alarms",
                () -> box.value("select alarm_state from mod_alarm where alarm_id = 9006").equals("2"));
        assertEquals("system", box.value("select config_man from mod_alarm where alarm_id = 9006"));
        // A single distinct row proves that every cleared type-1 alarm has config_man "system" and
        // a result row in state 2.
        assertEquals(Arrays.asList(Arrays.asList("2", "system", "2")), box.rows(
                "select distinct a.alarm_state, a.config_man, r.state from mod_alarm a, mod_alarm_strategyrlt r"
                        + " where r.alarm_id = a.alarm_id and a.alarm_id between 9001 and 9004 and a.alarm_state <> 0"));
        // The two survivors must be untouched: still active and with no config_man.
        assertEquals("2", box.value("select count(*) from mod_alarm where alarm_id between 9001 and 9004 and alarm_state = 0"
                + " and config_man is null"));
        // 9005 is type 2 and recent, so neither cleaner may touch it.
        assertEquals("0", box.value("select alarm_state from mod_alarm where alarm_id = 9005"));
    }

    static List<File> badFiles() {
        List<File> files = new ArrayList<File>();
        // listFiles returns null when the directory does not exist yet; the loop then sees an
        // empty array.
        File[] all = new File("target/test-work").listFiles();
        for (File file : all == null ? new File[0] : all) {
            if (file.getName().endsWith("bad.bad")) {
                files.add(file);
            }
        }
        return files;
    }

    static List<String> newBadLines(List<File> before) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (File file : badFiles()) {
            // File equality compares paths, so a bad file that existed before and has since grown
            // is not counted; only new files contribute lines.
            if (!before.contains(file)) {
                // Read as GBK.
                lines.addAll(Files.readAllLines(file.toPath(), Charset.forName("GBK")));
            }
        }
        return lines;
    }

    static void sendList(String[][] alarms) throws Exception {
        byte[][] oriAlarms = new byte[alarms.length][];
        for (int i = 0; i < alarms.length; i++) {
            // Row element 1 ends up as the title and element 2 as the alarm time, as the B-3
            // assertion checks.
            oriAlarms[i] = TestAlarmbox.oriAlarm(alarms[i][0], "NE-K", 1, 1, 1, 1, 1, 0, alarms[i][1], alarms[i][2], null);
        }
        try (Client monitor = new Client()) {
            monitor.login("monitor1", 0);
            monitor.send(OriAlarmList.TYPE, TestAlarmbox.list(oriAlarms));
            // Waits for the reply before closing, so the list has been received before the test
            // starts polling.
            monitor.receiveResult();
        }
    }

    String stored(String flowNo) throws Exception {
        // "1" means the alarm exists and exactly one result row is joined to it.
        return box.value("select count(*) from mod_alarm a, mod_alarm_strategyrlt r where r.alarm_id = a.alarm_id"
                + " and a.alarm_id_org = '" + flowNo + "'");
    }

    @Test
    public void batchOverTheDaoSizeGoesThroughSqlldr() throws Exception {
        List<File> before = badFiles();
        String time = "2026-12-10 10:00:00";
        sendList(new String[][] { { "B-1", "bulk1", time }, { "B-2", "bulk2", time }, { "B-3", "bulk3", time },
                { "B-4", "bulk4", time } });
        for (String flowNo : new String[] { "B-1", "B-2", "B-3", "B-4" }) {
            // Storage is asynchronous, so each flow number is polled instead of checked once.
            TestAlarmbox.await(flowNo + " and its result", () -> stored(flowNo).equals("1"));
        }
        // The time must come back unchanged, proving the sqlldr path keeps the yyyy-MM-dd HH:mm:ss
        // value.
        assertEquals(Arrays.asList("bulk3", "2026-12-10 10:00:00"),
                box.rows("select title_text, alarm_time from mod_alarm where alarm_id_org = 'B-3'").get(0));
        // the column line MsgSaveBySqlLdr writes first is skipped, not rejected
        assertEquals(new ArrayList<String>(), newBadLines(before));
    }

    @Test
    public void batchWithinTheDaoSizeGoesThroughTheDao() throws Exception {
        List<File> before = badFiles();
        try (Client monitor = new Client()) {
            monitor.login("monitor1", 0);
            monitor.send(OriAlarm.TYPE, TestAlarmbox.oriAlarm("D-1", "NE-K", "dao"));
            monitor.receiveResult();
        }
        TestAlarmbox.await("D-1 and its result", () -> stored("D-1").equals("1"));
        // The absence of a bad file cannot be awaited, so the test waits a fixed 1.5 s before
        // checking that none appeared.
        Thread.sleep(1500);
        assertEquals(new ArrayList<String>(), newBadLines(before));
    }

    @Test
    public void batchTheDaoRefusesGoesThroughSqlldrWhichRejectsTheBadLine() throws Exception {
        List<File> before = badFiles();
        // X-2's time "not a time" should make the DAO refuse the pair, and sqlldr should then
        // reject only that line.
        sendList(new String[][] { { "X-1", "good", "2026-12-10 10:00:00" }, { "X-2", "bad", "not a time" } });
        TestAlarmbox.await("X-1", () -> box.value("select count(*) from mod_alarm where alarm_id_org = 'X-1'").equals("1"));
        // Polls until exactly one new bad line exists; the next lines assert it belongs to X-2 and
        // that X-2 never reached mod_alarm.
        TestAlarmbox.await("the bad file", () -> newBadLines(before).size() == 1);
        List<String> bad = newBadLines(before);
        assertTrue(bad.toString(), bad.get(0).contains("X-2"));
        assertEquals("0", box.value("select count(*) from mod_alarm where alarm_id_org = 'X-2'"));
    }
}
