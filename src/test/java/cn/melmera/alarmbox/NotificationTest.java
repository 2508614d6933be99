/*
 * Starts an alarmbox named "notification" with smsManager_times set to 2, and with strategies on
 * separate NEs whose sendMode is 1 for SMS, 2 for e-mail, 16 for the question bank and 8 for
 * work-order notices. send logs in as a monitor for one alarm and waits for the reply. Each test
 * then polls box.outbox or the database tables for what the notifiers wrote. Outbox lines are
 * string arrays whose first item is the kind ("sms" or "email"). Tests share one box, so each uses
 * its own NEs and counts only its kind.
 */
package cn.melmera.alarmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.melmera.alarmbox.TestAlarmbox.Client;
import cn.melmera.alarmbox.protocol.monitor.OriAlarm;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import jxl.Workbook;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SMS, e-mail, question bank and work-order notices.
 */
public class NotificationTest {

    static TestAlarmbox box;

    /**
     * Fixes the other strategy arguments, leaving only the id, NE, receivers and sendMode to vary.
     */
    static String strategy(int id, String ne, String receivers, int sendMode) {
        return TestAlarmbox.strategy(id, ne, receivers, 1, sendMode, 1, 127);
    }

    @BeforeClass
    public static void start() throws Exception {
        // nn has neither a mobile nor an e-mail address, and nx has a mobile but its strategy has
        // 0 as its last argument. ne1 and ne2 each have only an e-mail address, so the three
        // e-mail formats go to three different receivers.
        box = new TestAlarmbox("notification", new String[] { "smsManager_times", "2" },
                "insert into sec_userinfo values ('ns', '13900000001', 'ns@example.com');"
                        + "insert into sec_userinfo values ('nn', null, null);"
                        + "insert into sec_userinfo values ('nx', '13900000002', null);"
                        + "insert into sec_userinfo values ('ne1', null, 'ne1@example.com');"
                        + "insert into sec_userinfo values ('ne2', null, 'ne2@example.com');"
                        // no day of the week to send on
                        + TestAlarmbox.strategy(6, "NE-X", "nx", 1, 1, 1, 0)
                        + strategy(1, "NE-S", "ns,nn", 1) + strategy(2, "NE-E", "ns", 2) + strategy(3, "NE-N", "nn", 2)
                        + strategy(4, "NE-Q", "ns", 16) + strategy(5, "NE-W", "ns", 8)
                        + strategy(7, "NE-E1", "ne1", 2) + strategy(8, "NE-E2", "ne2", 2));
    }

    @AfterClass
    public static void stop() throws Exception {
        box.stop();
    }

    static void send(String flowNo, String ne, String title, String alarmTime, String smsContent) throws Exception {
        try (Client monitor = new Client()) {
            monitor.login("monitor1", 0);
            monitor.send(OriAlarm.TYPE,
                    TestAlarmbox.oriAlarm(flowNo, ne, 1, 1, 1, 1, 1, 0, title, alarmTime, smsContent));
            // Waits for the reply so the alarm is accepted before the connection closes.
            monitor.receiveResult();
        }
    }

    List<String[]> outbox(String kind) throws Exception {
        List<String[]> lines = new ArrayList<String[]>();
        for (String[] line : box.outbox()) {
            if (line[0].equals(kind)) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void smsGoesToTheMobileOfEachReceiverUpToTheHourlyCount() throws Exception {
        send("S-1", "NE-S", "s1", "2026-12-10 10:00:00", "sms-1");
        // ns gets this SMS; nn, the other receiver, has no mobile, so the count is 1.
        TestAlarmbox.await("the first sms", () -> outbox("sms").size() == 1);
        // A null smsContent makes the server build the text from the NE and the alarm time, as the
        // second expected text shows.
        send("S-2", "NE-S", "s2", "2026-12-10 10:05:00", null);
        TestAlarmbox.await("the second sms", () -> outbox("sms").size() == 2);
        send("S-3", "NE-S", "s3", "2026-12-10 10:10:00", "sms-3");
        send("S-X", "NE-X", "sx", "2026-12-10 10:10:00", "sms-x");
        // Six seconds lets any SMS for S-3 or S-X appear, so their absence below means they were
        // not sent.
        Thread.sleep(6000);
        List<List<String>> sent = new ArrayList<List<String>>();
        for (String[] line : outbox("sms")) {
            sent.add(Arrays.asList(line[1], line[2]));
        }
        // the third waits for the hour's summary; nn has no mobile; nx's strategy sends on no day
        assertEquals(Arrays.asList(Arrays.asList("<PHONE>13900000001</PHONE>", "您好，sms-1，请知晓！"),
                Arrays.asList("<PHONE>13900000001</PHONE>", "您好，ne NE-S在2026-12-10 10:05:00出现重大的告警，请知晓！")), sent);
    }

    String[] awaitEmail(String title) throws Exception {
        // A one-slot array carries the found line out of the lambda, which cannot assign a local
        // variable.
        String[][] found = new String[1][];
        TestAlarmbox.await("e-mail with " + title, () -> {
            for (String[] line : outbox("email")) {
                // Attachments are Base64 in column 5 and decoded as GBK text. The title may be in
                // the body (column 3), in the text attachment, or in a cell of an .xls sheet.
                String attachment = new String(Base64.getDecoder().decode(line[5]), Charset.forName("GBK"));
                if (line[3].contains(title) || attachment.contains(title)
                        || (line[4].endsWith(".xls") && Workbook.getWorkbook(new ByteArrayInputStream(
                                Base64.getDecoder().decode(line[5]))).getSheet(0).findCell(title) != null)) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void emailGoesToTheReceiverAsTxtXlsOrHtmlTable() throws Exception {
        // The format is switched between sends, so each mail is expected to take the value current
        // when it is built.
        System.setProperty("email_attachment_type", "0");
        send("E-0", "NE-E", "mail-txt", "2026-12-10 10:00:00", null);
        String[] txt = awaitEmail("mail-txt");
        // Columns 1 to 4 are the recipient, subject, body and attachment name.
        assertEquals(Arrays.asList("<EMAIL>ns@example.com</EMAIL>", "告警通知", "您好，附件是最新的告警，请知晓！", "告警列表.txt"),
                Arrays.asList(txt[1], txt[2], txt[3], txt[4]));
        // Each alarm is one line of title, text, grade and time, with each field followed by a
        // full-width semicolon and a tab.
        assertTrue(new String(Base64.getDecoder().decode(txt[5]), Charset.forName("GBK"))
                .contains("mail-txt；\ttext of mail-txt；\t重大告警；\t2026-12-10 10:00:00\n"));
        // a receiver mailed is mailed again only after emailManager_waitMin, not at each alarm
        send("E-0B", "NE-E", "mail-later", "2026-12-10 10:01:00", null);
        Thread.sleep(3000);
        // There is still only the first mail, since ns was mailed just before.
        assertEquals(1, outbox("email").size());

        System.setProperty("email_attachment_type", "1");
        // ne1 is a new receiver, so the per-receiver wait does not hold this mail back.
        send("E-1", "NE-E1", "mail-xls", "2026-12-10 10:00:00", null);
        String[] xls = awaitEmail("mail-xls");
        assertEquals("告警列表.xls", xls[4]);
        jxl.Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(Base64.getDecoder().decode(xls[5]))).getSheet(0);
        // The header is in row 0, and in the alarm's row the title is in column 0 and the grade in
        // column 2.
        int row = sheet.findCell("mail-xls").getRow();
        assertEquals(Arrays.asList("标题", "mail-xls", "重大告警"),
                Arrays.asList(sheet.getCell(0, 0).getContents(), sheet.getCell(0, row).getContents(),
                        sheet.getCell(2, row).getContents()));

        System.setProperty("email_attachment_type", "2");
        send("E-2", "NE-E2", "mail-html", "2026-12-10 10:00:00", null);
        String[] html = awaitEmail("mail-html");
        // The HTML format sends no attachment: its name and data are empty and the table is in the
        // body.
        assertEquals(Arrays.asList("", ""), Arrays.asList(html[4], html[5]));
        assertTrue(html[3].contains("<br><table") && html[3].contains("<td>mail-html</td>"));

        // nn has no e-mail address: nothing is sent to it
        send("E-N", "NE-N", "mail-none", "2026-12-10 10:00:00", null);
        Thread.sleep(3000);
        // Three mails, one per format, and none for nn.
        assertEquals(3, outbox("email").size());
    }

    @Test
    public void questionBankGetsTheAlarmsOfItsStrategies() throws Exception {
        // more batches than dbpool_maxActive: each insert gives its connection back
        List<String> titles = new ArrayList<String>();
        // Each title is awaited in mod_msg_question before the next alarm is sent, so the batches
        // arrive one at a time.
        for (int i = 1; i <= 11; i++) {
            String title = "question-" + i;
            titles.add(title);
            send("Q-" + i, "NE-Q", title, "2026-12-10 10:00:00", null);
            TestAlarmbox.await(title + " in the question bank",
                    () -> box.value("select count(*) from mod_msg_question where title = '" + title + "'").equals("1"));
        }
        List<String> inBank = new ArrayList<String>();
        // Joining on both alarm_id and ne_name checks that each question row points to the right
        // alarm.
        for (List<String> row : box.rows("select q.title from mod_msg_question q, mod_alarm a"
                + " where q.alarm_id = a.alarm_id and q.ne_name = a.ne_name")) {
            inBank.add(row.get(0));
        }
        assertEquals(new HashSet<String>(titles), new HashSet<String>(inBank));
    }

    @Test
    public void workOrderNoticeCallsTheProcedureOncePerAlarm() throws Exception {
        send("W-1", "NE-W", "sheet", "2026-12-10 09:30:00", null);
        TestAlarmbox.await("the procedure call",
                () -> !box.rows("select * from stub_task_question_dispose").isEmpty());
        String id = box.value("select alarm_id from mod_alarm where alarm_id_org = 'W-1'");
        // The wait before the check lets a second procedure call appear if one were made.
        Thread.sleep(1500);
        // There is one call, with send man "system", the alarm's id, and the alarm time as both
        // start and end.
        assertEquals(Arrays.asList(Arrays.asList("system", id, "2026-12-10 09:30:00", "2026-12-10 09:30:00")),
                box.rows("select send_man, alarm_ids, start_time, end_time from stub_task_question_dispose"));
    }
}
