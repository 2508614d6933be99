/*
 * Starts an alarmbox named "terminal" with aliveAlarmListHandler_sizeOfPack set to 2. Its database
 * is seeded directly with alarms and strategy results for users t1 and t2, plus a strategy that
 * sends NE-T alarms to t3. Tests log in as terminals (level 1) or a monitor (level 0) and walk the
 * terminal session: counts, field list, alive alarm pages, then ReadyInfo. They check that steps
 * out of that order, or outside a role, are answered FAIL. Editing and acknowledgement are checked
 * through stored rows, broadcasts to a second ready client, and the debug log of
 * AlarmWindowResultHandler.
 */
package cn.melmera.alarmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import cn.melmera.alarmbox.TestAlarmbox.Client;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.handler.AlarmWindowResultHandler;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.protocol.Heartbeat;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.protocol.endpoint.AlarmInfoList;
import cn.melmera.alarmbox.protocol.endpoint.AlarmSegmentInfoList;
import cn.melmera.alarmbox.protocol.endpoint.FieldInfoList;
import cn.melmera.alarmbox.protocol.endpoint.ReadyInfo;
import cn.melmera.alarmbox.protocol.endpoint.RequestAliveList;
import cn.melmera.alarmbox.protocol.endpoint.RequestNumList;
import cn.melmera.alarmbox.protocol.monitor.CleanFlowNoList;
import cn.melmera.alarmbox.protocol.monitor.OriAlarm;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * A terminal's session and a monitor's login.
 */
public class TerminalSessionTest {

    static TestAlarmbox box;

    /**
     * The flow number is "org" plus the id, so alarm 9001 has flow number org9001, which the clear
     * check uses. alarm_time is the database's current time.
     */
    static String alarm(long id, int grade, int state, String title) {
        return "insert into mod_alarm (alarm_id, alarm_id_org, alarm_grade, alarm_state, alarm_type, title_text, alarm_time)"
                + " values (" + id + ", 'org" + id + "', " + grade + ", " + state + ", 1, '" + title
                + "', sysdate);";
    }

    /**
     * Every result row made here has strategy type 4; t1's seed uses state 0 for alive results and
     * 2 for the cancelled one.
     */
    static String rlt(long id, long alarmId, String user, int state) {
        return "insert into mod_alarm_strategyrlt (id, alarm_id, rcv_user, strategy_type, state) values (" + id
                + ", " + alarmId + ", '" + user + "', 4, " + state + ");";
    }

    @BeforeClass
    public static void start() throws Exception {
        StringBuilder seed = new StringBuilder(
                "insert into sec_userinfo (loginname) values ('t1'); insert into sec_userinfo (loginname) values ('t2');"
                        + "insert into sec_userinfo (loginname) values ('t3');"
                        + TestAlarmbox.strategy(1, "NE-T", "t3"));
        // t1: five alive alarms of grades 1, 1, 2, 4, 4, one cleared, one whose result is cancelled
        int[] grades = { 1, 1, 2, 4, 4 };
        for (int i = 0; i < grades.length; i++) {
            // Ids 9001 to 9005 get results 9101 to 9105 for t1, so each result id is its alarm id
            // plus 100.
            seed.append(alarm(9001 + i, grades[i], 0, "alive" + (i + 1))).append(rlt(9101 + i, 9001 + i, "t1", 0));
        }
        // The cleared alarm (state 1) and the alarm whose only result has state 2 are expected to
        // be left out of t1's counts and alive list.
        seed.append(alarm(9006, 1, 1, "cleared")).append(rlt(9106, 9006, "t1", 0));
        seed.append(alarm(9007, 1, 0, "cancelled")).append(rlt(9107, 9007, "t1", 2));
        // t2: two alarms to edit
        seed.append(alarm(9011, 1, 0, "edit1")).append(rlt(9111, 9011, "t2", 0));
        seed.append(alarm(9012, 1, 0, "edit2")).append(rlt(9112, 9012, "t2", 0));
        // A page size of 2 splits t1's five alive alarms into pages of 2, 2 and 1.
        box = new TestAlarmbox("terminal", new String[] { "aliveAlarmListHandler_sizeOfPack", "2" }, seed.toString());
    }

    @AfterClass
    public static void stop() throws Exception {
        box.stop();
    }

    @Test
    public void monitorAndKnownTerminalAreAccepted() throws Exception {
        try (Client monitor = new Client(); Client terminal = new Client()) {
            assertEquals(Result.STATUS_SUCCESS, monitor.login("monitor1", 0).getStatus());
            assertEquals(Result.STATUS_SUCCESS, terminal.login("t1", 1).getStatus());
        }
    }

    @Test
    public void unknownTerminalAndOtherUserTypeAreRefusedAndDisconnected() throws Exception {
        // One unknown login name, and one known name with user type 5; both get STATUS_ERROR.
        for (Object[] login : new Object[][] { { "nobody", 1 }, { "t1", 5 } }) {
            try (Client client = new Client()) {
                Result result = client.login((String) login[0], (Integer) login[1]);
                assertEquals(Result.STATUS_ERROR, result.getStatus());
                try {
                    // A read on a socket the server has closed throws, which is how the dropped
                    // connection is seen.
                    client.receive();
                    fail("connection left open after a refused login");
                } catch (IOException closed) {
                    // expected: the server closes the connection
                }
            }
        }
    }

    @Test
    public void heartbeatIsAnswered() throws Exception {
        try (Client monitor = new Client()) {
            monitor.login("monitor1", 0);
            monitor.send(new Heartbeat());
            // The answer to a heartbeat has data type 3.
            assertEquals(3, monitor.receive().getDataType());
        }
    }

    @Test
    public void sessionGivesCountsFieldsAlivePagesAndReady() throws Exception {
        try (Client terminal = new Client()) {
            terminal.login("t1", 1);
            terminal.send(new RequestNumList());
            Buffer nums = TestAlarmbox.buffer(terminal.receive());
            // One count per grade among t1's alive alarms: grades 1, 1, 2, 4, 4 give 2, 1, 2.
            // Counting the cleared and cancelled grade-1 alarms would have made the first count 4.
            assertEquals(Arrays.asList(2, 1, 2), Arrays.asList(nums.getInt(), nums.getInt(), nums.getInt()));

            FieldInfoList fields = new FieldInfoList();
            // The field list must come before alive pages can be asked for, as the out-of-order
            // test shows.
            for (String field : TestAlarmbox.FIELDS) {
                fields.addFieldName(field);
            }
            terminal.send(fields);
            assertEquals(Result.STATUS_SUCCESS, terminal.receiveResult().getStatus());

            List<String> titles = new ArrayList<String>();
            List<Boolean> more = new ArrayList<Boolean>();
            RequestAliveList request = new RequestAliveList();
            AlarmInfoList page;
            // Each request carries the size of the page just received, and the loop stops on the
            // first page whose flag says nothing more is left.
            do {
                terminal.send(request);
                page = TestAlarmbox.alarmInfoList(terminal.receive());
                for (Alarm alarm : page.getAlarmList()) {
                    titles.add(alarm.getTitleText());
                }
                more.add(page.isbHad());
                request.setAlarmNum(page.getAlarmList().size());
            } while (page.isbHad());
            assertEquals(Arrays.asList("alive1", "alive2", "alive3", "alive4", "alive5"), titles);
            // Pages of 2, 2 and 1 give the flags true, true, false.
            assertEquals(Arrays.asList(true, true, false), more);

            // ReadyInfo succeeds here only because the steps above came first.
            terminal.send(new ReadyInfo());
            assertEquals(Result.STATUS_SUCCESS, terminal.receiveResult().getStatus());
        }
    }

    @Test
    public void requestsOutOfOrderGetAnError() throws Exception {
        try (Client terminal = new Client(); Client monitor = new Client()) {
            terminal.login("t1", 1);
            // A fresh terminal skips the counts, so ReadyInfo, an alive request and even a field
            // list are each refused.
            terminal.send(new ReadyInfo());
            assertEquals(Result.STATUS_FAIL, terminal.receiveResult().getStatus());
            terminal.send(new RequestAliveList());
            assertEquals(Result.STATUS_FAIL, terminal.receiveResult().getStatus());
            terminal.send(new FieldInfoList());
            assertEquals(Result.STATUS_FAIL, terminal.receiveResult().getStatus());
            monitor.login("monitor1", 0);
            // The count request is a terminal step and is refused from a monitor.
            monitor.send(new RequestNumList());
            assertEquals(Result.STATUS_FAIL, monitor.receiveResult().getStatus());
            // clearing by flow number is the monitors' right
            CleanFlowNoList cleanList = new CleanFlowNoList();
            cleanList.addFlowNo(MonitorAlarmTest.cleanFlowNo("org9001", "t1"));
            // Both a single CleanFlowNo and a list are sent from the terminal, and each is
            // refused.
            for (DataStruct clean : new DataStruct[] { cleanList.getFlowNoList().get(0), cleanList }) {
                terminal.send(clean);
                assertEquals(Result.STATUS_FAIL, terminal.receiveResult().getStatus());
            }
            // Alarm 9001 is still alive, so neither refused clear touched the database.
            assertEquals("0", box.value("select alarm_state from mod_alarm where alarm_id = 9001"));
        }
    }

    @Test
    public void editedFieldsAreStoredAnsweredAndBroadcast() throws Exception {
        // Both clients are ready as the same user t2, so other receives what editor's edit
        // broadcasts.
        try (Client editor = TestAlarmbox.readyTerminal("t2"); Client other = TestAlarmbox.readyTerminal("t2")) {
            AlarmSegmentInfoList edit = new AlarmSegmentInfoList();
            edit.setAlarmTableMapping(TestAlarmbox.alarmMapping());
            edit.setFieldNames(Arrays.asList("ALARM_STATE", "CANCEL_MAN", "CANCEL_TIME"));
            edit.addSegment(Arrays.<Object>asList(9011L, 1, "t2", "2026-12-10 12:00:00"));
            // The second segment has an unparseable cancel time and is expected to be refused on
            // its own while the first is stored.
            edit.addSegment(Arrays.<Object>asList(9012L, 1, "t2", "not a time"));
            edit.setMsg(AlarmSegmentInfoList.MSG_CLEAN);
            editor.send(edit);

            Result result = null;
            // editor may get other packets, such as the broadcast, before its Result, so packets
            // are read until one of data type 2 arrives.
            while (result == null) {
                DataPacket packet = editor.receive();
                if (packet.getDataType() == 2) {
                    result = new Result();
                    result.readFromBuffer(TestAlarmbox.buffer(packet));
                }
            }
            // There is one "id,flag;" pair per segment in sending order: 1 for stored, 0 for
            // refused.
            assertEquals("9011,1;9012,0;", result.getContent1());
            assertEquals(Arrays.asList(Arrays.asList("1", "t2", "2026-12-10 12:00:00"), Arrays.asList("0", null, null)),
                    box.rows("select alarm_state, cancel_man, cancel_time from mod_alarm where alarm_id in (9011, 9012) order by alarm_id"));
            // Only the stored clear moves its result row to state 2; 9012 keeps 0.
            assertEquals(Arrays.asList(Arrays.asList("2"), Arrays.asList("0")),
                    box.rows("select state from mod_alarm_strategyrlt where alarm_id in (9011, 9012) order by alarm_id"));

            DataPacket broadcast = other.receive();
            assertEquals(AlarmSegmentInfoList.TYPE, broadcast.getDataType());
            AlarmSegmentInfoList received = new AlarmSegmentInfoList();
            received.setAlarmTableMapping(TestAlarmbox.alarmMapping());
            received.readFromBuffer(TestAlarmbox.buffer(broadcast));
            // The broadcast carries only the stored segment, so other is not told about 9012.
            assertEquals(Arrays.asList(Arrays.<Object>asList(9011L, 1, "t2", "2026-12-10 12:00:00")), received.getSegments());
        }
    }

    @Test
    public void acknowledgedPushIsMatched() throws Exception {
        // The acknowledgement is checked through the handler's debug lines, captured by a
        // ListAppender.
        Logger logger = (Logger) LoggerFactory.getLogger(AlarmWindowResultHandler.class);
        ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
        log.start();
        logger.addAppender(log);
        logger.setLevel(Level.DEBUG);
        try (Client terminal = TestAlarmbox.readyTerminal("t3"); Client monitor = new Client()) {
            monitor.login("monitor1", 0);
            monitor.send(OriAlarm.TYPE, TestAlarmbox.oriAlarm("ACK-1", "NE-T", "to acknowledge"));
            // The first packet t3 gets is the pushed ACK-1, and its alarm id is the one the
            // acknowledgement must name.
            long alarmId = TestAlarmbox.alarmInfoList(terminal.receive()).getAlarmList().get(0).getAlarmId();

            Result ack = new Result();
            // The acknowledgement is a Result naming data type 0xA1 as its last type, with the
            // alarm id in content1.
            ack.setLastDataType((byte) 0xA1);
            ack.setContent1(String.valueOf(alarmId));
            terminal.send(ack);
            String matched = "接收alarmId:" + alarmId + "成功";
            TestAlarmbox.await("the acknowledgement", () -> log.list.stream()
                    .anyMatch(e -> e.getFormattedMessage().endsWith(matched)));
            // the same acknowledgement again finds nothing left to match
            terminal.send(ack);
            Thread.sleep(500);
            // The second send must not log a second match line; a second line would mean the push
            // was matched twice.
            assertFalse(log.list.stream().filter(e -> e.getFormattedMessage().endsWith(matched)).count() > 1);
        } finally {
            // Detaching in finally stops the appender from collecting other tests' log lines; the
            // DEBUG level set above stays in place.
            logger.detachAppender(log);
        }
    }
}
