/*
 * Runs one alarmbox named "monitor" for the whole class, seeded with two users and two strategies,
 * and drives it through clients logged in as a monitor. Each test checks the replies on the socket
 * and the rows left in mod_alarm and mod_alarm_strategyrlt. Storing and strategy matching happen
 * after the reply, so every database check first polls with awaitStored or TestAlarmbox.await.
 * Tests share the box and its tables, so each uses its own flow-number prefix (F-, M-, P-, C-, R-)
 * and reads only rows for those numbers. TerminalSessionTest also uses cleanFlowNo to build clear
 * requests.
 */
package cn.melmera.alarmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.melmera.alarmbox.TestAlarmbox.Client;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.protocol.endpoint.AlarmSegmentInfoList;
import cn.melmera.alarmbox.protocol.monitor.CleanFlowNo;
import cn.melmera.alarmbox.protocol.monitor.CleanFlowNoList;
import cn.melmera.alarmbox.protocol.monitor.OriAlarm;
import cn.melmera.alarmbox.protocol.monitor.OriAlarmList;
import cn.melmera.alarmbox.util.Buffer;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Alarms from a monitor, strategy matching, live push, clearing and
 * strategy reload.
 */
public class MonitorAlarmTest {

    /**
     * Shared by all tests; it is set once in start and stopped in stop after the last test.
     */
    static TestAlarmbox box;

    @BeforeClass
    public static void start() throws Exception {
        // Strategy 1 sends NE-A alarms to ua1 and ua2, whose result rows later carry strategy type
        // 4. Strategy 2 on NE-C is seeded with 0 where strategy 1 has 1, and the M-INVALID alarm
        // expects no result from it.
        box = new TestAlarmbox("monitor", new String[0], "insert into sec_userinfo (loginname) values ('ua1');"
                + "insert into sec_userinfo (loginname) values ('ua2');" + TestAlarmbox.strategy(1, "NE-A", "ua1,ua2", 3, 4, 1, 127)
                + TestAlarmbox.strategy(2, "NE-C", "uc", 1, 4, 0, 127));
    }

    @AfterClass
    public static void stop() throws Exception {
        box.stop();
    }

    static Client monitor() throws Exception {
        // Level 0 at login is the monitor role used throughout; each test closes the returned
        // client through try-with-resources.
        Client monitor = new Client();
        monitor.login("monitor1", 0);
        return monitor;
    }

    List<List<String>> results(String flowNo) throws Exception {
        // Sorting by rcv_user fixes the row order, so a list of ua1 then ua2 can be compared with
        // assertEquals.
        return box.rows("select r.rcv_user, r.strategy_type, r.state from mod_alarm_strategyrlt r, mod_alarm a"
                + " where r.alarm_id = a.alarm_id and a.alarm_id_org = '" + flowNo + "' order by r.rcv_user");
    }

    void awaitStored(String... flowNos) throws Exception {
        for (String flowNo : flowNos) {
            // Waits until exactly one mod_alarm row carries the flow number; a second row for the
            // same number would keep the wait failing.
            TestAlarmbox.await(flowNo + " stored",
                    () -> box.value("select count(*) from mod_alarm where alarm_id_org = '" + flowNo + "'").equals("1"));
        }
    }

    @Test
    public void oriAlarmIsAnsweredNumberedStoredAndMatched() throws Exception {
        try (Client monitor = monitor()) {
            monitor.send(OriAlarm.TYPE, TestAlarmbox.oriAlarm("F-1", "NE-A", "first"));
            Result result = monitor.receiveResult();
            // The reply comes before the row is stored, so the reply is checked first and the row
            // is awaited after.
            assertEquals(Result.STATUS_SUCCESS, result.getStatus());
            assertEquals("F-1", result.getContent1());
            awaitStored("F-1");
            assertEquals(Arrays.asList("NE-A", "first", "0"), box.rows(
                    "select ne_sys_id, title_text, alarm_state from mod_alarm where alarm_id_org = 'F-1'").get(0));
            // Matching runs after storing, so the two result rows, one per receiver of strategy 1,
            // are awaited separately.
            TestAlarmbox.await("strategy results", () -> results("F-1").size() == 2);
            assertEquals(Arrays.asList(Arrays.asList("ua1", "4", "0"), Arrays.asList("ua2", "4", "0")), results("F-1"));

            // no number from the sequence: the alarm is refused, not reported as taken
            box.exec("drop sequence SEQ_MOD_ALARM");
            monitor.send(OriAlarm.TYPE, TestAlarmbox.oriAlarm("F-NOSEQ", "NE-A", "no number"));
            // With the sequence gone no alarm_id can be drawn, and a single alarm is answered
            // FAIL.
            assertEquals(Result.STATUS_FAIL, monitor.receiveResult().getStatus());
            monitor.send(OriAlarmList.TYPE, TestAlarmbox.list(TestAlarmbox.oriAlarm("F-NOSEQ2", "NE-A", "no number")));
            // In a list, an alarm that got no number is left out of the flow numbers in content1,
            // which is empty here because the list holds only that alarm.
            assertEquals("", monitor.receiveResult().getContent1());
            box.exec("create sequence SEQ_MOD_ALARM start with 100000");
            monitor.send(OriAlarm.TYPE, TestAlarmbox.oriAlarm("F-SEQ", "NE-A", "numbered again"));
            assertEquals("F-SEQ", monitor.receiveResult().getContent1());
            awaitStored("F-SEQ");
            // The first id after the sequence is recreated is its start value, which shows
            // alarm_id is drawn from SEQ_MOD_ALARM.
            assertEquals("100000", box.value("select alarm_id from mod_alarm where alarm_id_org = 'F-SEQ'"));
        }
    }

    @Test
    public void oriAlarmListIsAnsweredWithEachFlowNumber() throws Exception {
        try (Client monitor = monitor()) {
            monitor.send(OriAlarmList.TYPE, TestAlarmbox.list(TestAlarmbox.oriAlarm("F-L1", "NE-A", "l1"),
                    TestAlarmbox.oriAlarm("F-L2", "NE-A", "l2")));
            // One reply covers the whole list, with its flow numbers joined by commas in sending
            // order.
            assertEquals("F-L1,F-L2", monitor.receiveResult().getContent1());
            awaitStored("F-L1", "F-L2");
        }
    }

    @Test
    public void strategyMatchesOnlyOnItsNeLevelAndMasks() throws Exception {
        try (Client monitor = monitor()) {
            String time = "2026-12-10 10:00:00";
            // Each alarm after M-OK changes exactly one argument of M-OK, or its NE, as its flow
            // number names. A result row for any of them would therefore show that this one field
            // is not checked.
            monitor.send(OriAlarmList.TYPE, TestAlarmbox.list(
                    TestAlarmbox.oriAlarm("M-OK", "NE-A", 1, 1, 2, 1, 1, 0, "ok", time, null),
                    TestAlarmbox.oriAlarm("M-GRADE", "NE-A", 1, 1, 4, 1, 1, 0, "grade", time, null),
                    TestAlarmbox.oriAlarm("M-TYPE", "NE-A", 1, 1, 1, 2, 1, 0, "type", time, null),
                    TestAlarmbox.oriAlarm("M-NETYPE", "NE-A", 1, 2, 1, 1, 1, 0, "netype", time, null),
                    TestAlarmbox.oriAlarm("M-TYPE2", "NE-A", 1, 1, 1, 1, 2, 0, "type2", time, null),
                    TestAlarmbox.oriAlarm("M-INTID", "NE-A", 1, 1, 1, 1, 1, 5, "intid", time, null),
                    TestAlarmbox.oriAlarm("M-LEVEL", "NE-A", 2, 1, 1, 1, 1, 0, "level", time, null),
                    TestAlarmbox.oriAlarm("M-NE", "NE-B", 1, 1, 1, 1, 1, 0, "ne", time, null),
                    TestAlarmbox.oriAlarm("M-INVALID", "NE-C", 1, 1, 1, 1, 1, 0, "invalid", time, null)));
            monitor.receiveResult();
            awaitStored("M-OK", "M-GRADE", "M-TYPE", "M-NETYPE", "M-TYPE2", "M-INTID", "M-LEVEL", "M-NE", "M-INVALID");
            // M-OK's two rows prove that matching has run on this list.
            TestAlarmbox.await("strategy results", () -> results("M-OK").size() == 2);
            // Gives the other alarms time to be matched too, so the zero count below does not come
            // only from matching not having reached them yet.
            Thread.sleep(1500);
            assertEquals("0", box.value("select count(*) from mod_alarm_strategyrlt r, mod_alarm a"
                    + " where r.alarm_id = a.alarm_id and a.alarm_id_org like 'M-%' and a.alarm_id_org <> 'M-OK'"));
        }
    }

    @Test
    public void livePushReachesReadyTerminalsOnly() throws Exception {
        // readyTerminal gives a terminal that has finished its session set-up; notReady only logs
        // in as the same user and never sends ReadyInfo.
        try (Client ready = TestAlarmbox.readyTerminal("ua1"); Client notReady = new Client();
                Client monitor = monitor()) {
            notReady.login("ua1", 1);
            monitor.send(OriAlarm.TYPE, TestAlarmbox.oriAlarm("P-1", "NE-A", "pushed"));
            // The first packet the ready terminal gets is the pushed alarm.
            assertEquals("pushed",
                    TestAlarmbox.alarmInfoList(ready.receive()).getAlarmList().get(0).getTitleText());
            // Three seconds without a packet is taken as proof that nothing was pushed; the
            // timeout is what ends the wait.
            notReady.socket.setSoTimeout(3000);
            try {
                notReady.receive();
                fail("a terminal that is not ready got a packet");
            } catch (SocketTimeoutException expected) {
                // nothing for it
            }
        }
    }

    static CleanFlowNo cleanFlowNo(String flowNo, String cancelMan) throws Exception {
        // The three strings are written in the order CleanFlowNo reads them back: flow number,
        // cancel man, cancel time. The time is fixed so tests can compare it with the stored
        // columns.
        Buffer b = new Buffer(64);
        b.writeString(flowNo);
        b.writeString(cancelMan);
        b.writeString("2026-12-10 11:00:00");
        CleanFlowNo clean = new CleanFlowNo();
        clean.readFromBuffer(b);
        return clean;
    }

    @Test
    public void clearingByFlowNumberClearsStoresBroadcastsAndCounts() throws Exception {
        try (Client terminal = TestAlarmbox.readyTerminal("ua2"); Client monitor = monitor()) {
            monitor.send(OriAlarmList.TYPE, TestAlarmbox.list(TestAlarmbox.oriAlarm("C-1", "NE-A", "c1"),
                    TestAlarmbox.oriAlarm("C-2", "NE-A", "c2"), TestAlarmbox.oriAlarm("C-3", "NE-A", "c3")));
            monitor.receiveResult();
            awaitStored("C-1", "C-2", "C-3");
            for (String flowNo : new String[] { "C-1", "C-2", "C-3" }) {
                // Results must exist before clearing, since the clear is checked by their state
                // changing from 0 to 2.
                TestAlarmbox.await("strategy results", () -> results(flowNo).size() == 2);
            }
            String id = box.value("select alarm_id from mod_alarm where alarm_id_org = 'C-1'");

            monitor.send(cleanFlowNo("C-1", "monitor1"));
            // The reply text ends with the number of alarms cleared, 1 here.
            assertEquals("清除成功，清除个数是1", monitor.receiveResult().getContent1());
            assertEquals(Arrays.asList("1", "monitor1", "2026-12-10 11:00:00"), box.rows(
                    "select alarm_state, cancel_man, cancel_time from mod_alarm where alarm_id = " + id).get(0));
            // Both receivers' result rows move to state 2.
            assertEquals(Arrays.asList(Arrays.asList("ua1", "4", "2"), Arrays.asList("ua2", "4", "2")), results("C-1"));
            DataPacket broadcast;
            // terminal also received the pushed C- alarms, so packets are skipped until the
            // clear's segment list arrives.
            do {
                broadcast = terminal.receive(); // the pushed alarms come first
            } while (broadcast.getDataType() != AlarmSegmentInfoList.TYPE);
            AlarmSegmentInfoList segments = new AlarmSegmentInfoList();
            segments.setAlarmTableMapping(TestAlarmbox.alarmMapping());
            segments.readFromBuffer(TestAlarmbox.buffer(broadcast));
            // A cleared segment holds the alarm id, state 1, the cancel man and the cancel time,
            // in that order.
            assertEquals(Arrays.<Object>asList(Long.valueOf(id), 1, "monitor1", "2026-12-10 11:00:00"),
                    segments.getSegments().get(0));

            CleanFlowNoList cleanList = new CleanFlowNoList();
            cleanList.addFlowNo(cleanFlowNo("C-2", "m2"));
            cleanList.addFlowNo(cleanFlowNo("C-NONE", "none")); // no alarm has this flow number
            cleanList.addFlowNo(cleanFlowNo("C-3", "m3"));
            monitor.send(cleanList);
            // Three flow numbers are sent but C-NONE matches no alarm, so the count is 2.
            assertEquals("清除成功，清除个数是2", monitor.receiveResult().getContent1());
            assertEquals(Arrays.asList(Arrays.asList("C-2", "1", "m2"), Arrays.asList("C-3", "1", "m3")), box.rows(
                    "select alarm_id_org, alarm_state, cancel_man from mod_alarm where alarm_id_org in ('C-2', 'C-3') order by 1"));
        }
    }

    @Test
    public void strategyAddedChangedAndMadeInvalidTakesEffectAfterTheScanTime() throws Exception {
        try (Client monitor = monitor()) {
            // The new strategy is inserted straight into the database, and the server is expected
            // to pick it up within the 3-second wait, not at once.
            box.exec(TestAlarmbox.strategy(10, "NE-R", "ur1"));
            Thread.sleep(3000);
            monitor.send(OriAlarm.TYPE, TestAlarmbox.oriAlarm("R-1", "NE-R", "added"));
            monitor.receiveResult();
            TestAlarmbox.await("result of the added strategy", () -> results("R-1").size() == 1);
            assertEquals("ur1", results("R-1").get(0).get(0));

            // The strategy's receiver query now returns ur2, so R-2 should go to ur2 instead of
            // ur1.
            box.exec("update mod_alarm_strategy set nesql = 'select 1, ''NE-R'', ''ur2'' from dual' where strategy_id = 10");
            Thread.sleep(3000);
            monitor.send(OriAlarm.TYPE, TestAlarmbox.oriAlarm("R-2", "NE-R", "changed"));
            monitor.receiveResult();
            TestAlarmbox.await("result of the changed strategy", () -> results("R-2").size() == 1);
            assertEquals("ur2", results("R-2").get(0).get(0));

            // After the strategy moves to NE level 2, the R-L2 alarm is sent with level 2 as its
            // third argument.
            box.exec("update mod_alarm_strategy set ne_level = 2 where strategy_id = 10");
            Thread.sleep(3000);
            String time = "2026-12-10 10:00:00";
            monitor.send(OriAlarm.TYPE, TestAlarmbox.oriAlarm("R-L2", "NE-R", 2, 1, 1, 1, 1, 0, "level 2", time, null));
            monitor.receiveResult();
            TestAlarmbox.await("result of the strategy moved to NE level 2", () -> results("R-L2").size() == 1);

            // Once isvalid is 0 the strategy must give no result; the extra 1.5-second sleep after
            // storing lets matching run before the count is checked.
            box.exec("update mod_alarm_strategy set isvalid = 0 where strategy_id = 10");
            Thread.sleep(3000);
            monitor.send(OriAlarm.TYPE, TestAlarmbox.oriAlarm("R-3", "NE-R", 2, 1, 1, 1, 1, 0, "invalid", time, null));
            monitor.receiveResult();
            awaitStored("R-3");
            Thread.sleep(1500);
            assertEquals(0, results("R-3").size());
        }
    }
}
