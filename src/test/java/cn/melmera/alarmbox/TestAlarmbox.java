/*
 * Starts Alarmbox in the test JVM against a freshly built H2 database in Oracle mode and lets
 * tests drive it and check the effects. The constructor works in a fixed order: delete the old
 * database and outbox, run the schema, the stubs script and the seed SQL, set system properties,
 * then start the server. Tests then talk to the server through Client, which speaks DataPacketV0
 * on the socket. They inspect results through rows, value and outbox, and use await for
 * asynchronous effects. Static helpers build strategy rows and encode monitor alarms, and
 * readyTerminal takes a client through the whole terminal handshake.
 */
package cn.melmera.alarmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.DataPacketV0;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.protocol.UserInfo;
import cn.melmera.alarmbox.protocol.endpoint.AlarmInfoList;
import cn.melmera.alarmbox.protocol.endpoint.FieldInfoList;
import cn.melmera.alarmbox.protocol.endpoint.ReadyInfo;
import cn.melmera.alarmbox.protocol.endpoint.RequestAliveList;
import cn.melmera.alarmbox.protocol.endpoint.RequestNumList;
import cn.melmera.alarmbox.util.Buffer;
import cn.melmera.alarmbox.util.ConstDef;
import cn.melmera.alarmbox.util.TableMappingCfg;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.h2.tools.RunScript;

/**
 * Test helper: starts Alarmbox as main does, against a fresh H2 database made from the schema
 * script and the stand-ins' script, and talks to it over its socket and its database.
 */
public class TestAlarmbox {

    /**
     * Port used by the no-argument Client constructor; Client(int) reaches any other port.
     */
    static final int PORT = 4505;

    final String url;
    final String outbox;
    Alarmbox alarmbox;

    /**
     * @param name database and outbox name of the test class
     * @param settings key, value pairs given as -D would give them
     * @param seedSql statements run before the start
     */
    TestAlarmbox(String name, String[] settings, String... seedSql) throws Exception {
        // H2 stores the database as name plus ".mv.db", so deleting that file makes each run start
        // empty; if the file is absent, delete just returns false.
        new File("target/test-db/" + name + ".mv.db").delete();
        // AUTO_SERVER=TRUE lets a second process open the same file while this JVM holds it, such
        // as a loader given this URL through sqlldr_userid.
        url = "jdbc:h2:./target/test-db/" + name + ";MODE=Oracle;AUTO_SERVER=TRUE";
        outbox = "target/test-outbox-" + name + ".txt";
        // Deleted so outbox() only returns lines written during this run.
        new File(outbox).delete();
        try (Connection c = connect()) {
            // The schema must run before the stubs script and the seed statements, because both
            // insert into or refer to its tables.
            RunScript.execute(c, new FileReader("src/main/resources/config/schema.sql"));
            RunScript.execute(c, new FileReader("stubs/h2-stubs.sql"));
            for (String sql : seedSql) {
                RunScript.execute(c, new StringReader(sql));
            }
        }
        // "sa/@" + url parses as user sa, an empty password and the JDBC URL after '@'. The file:
        // URL makes the SMC client write to the outbox path, and the short intervals keep the
        // waits in tests brief.
        String[] common = { "dbpool_url", url, "sqlldr_userid", "sa/@" + url, "smc_url", "file:" + outbox,
                "current_path", "target/test-work", "serial.interal", "1", "realTimeAlarmManager_interval", "1",
                "strategyMgr_scanTime", "2" };
        // System properties outlive a test class within one JVM, so these optional keys are
        // cleared first; otherwise a value set by an earlier test would leak into this one.
        for (String key : new String[] { "connector", "alarmDao_maxBatchSize", "strategyRltDao_maxBatchSize",
                "pam_aac_maxNum", "smsManager_times", "email_attachment_type", "aliveAlarmListHandler_sizeOfPack" }) {
            System.clearProperty(key);
        }
        // Settings are applied after common, so a test can override any common key; an odd-length
        // settings array throws ArrayIndexOutOfBoundsException on the last key.
        for (String[] pairs : new String[][] { common, settings }) {
            for (int i = 0; i < pairs.length; i += 2) {
                System.setProperty(pairs[i], pairs[i + 1]);
            }
        }
        InitializeAlarmbox.initLogger();
        alarmbox = new Alarmbox();
        alarmbox.start();
    }

    void stop() throws Exception {
        Thread.sleep(1000); // let the server close the connections the test closed
        alarmbox.stop();
    }

    Connection connect() throws Exception {
        return DriverManager.getConnection(url, "sa", "");
    }

    void exec(String sql) throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    /** rows of a query, each column as a string */
    List<List<String>> rows(String sql) throws Exception {
        List<List<String>> rows = new ArrayList<List<String>>();
        // Each query opens and closes its own connection, so it sees whatever the server has
        // committed by then.
        try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<String>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    String value(String sql) throws Exception {
        List<List<String>> rows = rows(sql);
        // Returns the first column of the first row, or null when there is no row (also when that
        // column is SQL NULL).
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    /**
     * Polls the condition every 100 ms for up to 15 s. It returns at once if the condition already
     * holds, fails with an assertion after the deadline, and lets any exception from the condition
     * propagate.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** a strategy at NE level 1 whose nesql gives the NE and its receivers; type, ne type and type 2 masks 1 */
    static String strategy(int id, String ne, String receivers, int grade, int sendMode, int valid, int weekend) {
        // The nesql literal sits inside a SQL string, so its inner quotes are doubled: ne "N1" and
        // receivers "u1" give 'select 1, ''N1'', ''u1'' from dual'. The trailing semicolon ends
        // the statement for RunScript.
        return "insert into mod_alarm_strategy (strategy_id, alarm_type, alarm_type2, alarm_grade, alarm_int_id,"
                + " ne_type, send_mode, isvalid, ne_level, nesql, weekend, weektime) values (" + id + ", 1, 1, " + grade
                + ", 0, 1, " + sendMode + ", " + valid + ", 1, 'select 1, ''" + ne + "'', ''" + receivers
                + "'' from dual', " + weekend + ", '0:00-23:59');";
    }

    /** a valid strategy sending to the alarm window (4) every day */
    static String strategy(int id, String ne, String receivers) {
        return strategy(id, ne, receivers, 1, 4, 1, 127);
    }

    /** monitor alarm in the OriAlarm format */
    static byte[] oriAlarm(String flowNo, String neSysId, int neLevel, int neType, int grade, int type, int subType,
            int intId, String title, String alarmTime, String smsContent) {
        // The write order is the wire layout: two strings, six ints (ne level, ne type, grade,
        // type, subtype, int id), eight strings, four zero ints, two null strings, a zero int,
        // then the SMS content.
        Buffer b = new Buffer(256);
        b.writeString(flowNo);
        b.writeString(neSysId);
        for (int v : new int[] { neLevel, neType, grade, type, subType, intId }) {
            b.writeInt(v);
        }
        for (String s : new String[] { "vendor", "omc1", "ne " + neSysId, title, "text of " + title, alarmTime,
                alarmTime, null }) {
            b.writeString(s);
        }
        for (int i = 0; i < 4; i++) {
            b.writeInt(0);
        }
        b.writeString(null);
        b.writeString(null);
        b.writeInt(0);
        b.writeString(smsContent);
        return b.toBytes();
    }

    /** monitor alarms in the OriAlarmList format */
    static byte[] list(byte[]... alarms) {
        Buffer b = new Buffer(1024);
        // Only the count precedes the alarms, which are concatenated with no length of their own,
        // so each encoded alarm must delimit itself.
        b.writeInt(alarms.length);
        for (byte[] alarm : alarms) {
            b.writeBytes(alarm, 0, alarm.length);
        }
        return b.toBytes();
    }

    /** an alarm as a monitor of the default test NE and masks sends it */
    static byte[] oriAlarm(String flowNo, String neSysId, String title) {
        // Level, ne type, grade, type and subtype are 1 and int id is 0, the same values
        // strategy() writes into its masks, so a default strategy matches this alarm.
        return oriAlarm(flowNo, neSysId, 1, 1, 1, 1, 1, 0, title, "2026-12-10 10:00:00", null);
    }

    /** a client of the socket port, speaking DataPacketV0 */
    static class Client implements AutoCloseable {
        final Socket socket;

        Client() throws IOException {
            this(PORT);
        }

        Client(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // With a 10 s read timeout, receive throws SocketTimeoutException instead of hanging
            // the test when the server sends nothing.
            socket.setSoTimeout(10000);
        }

        void send(DataStruct struct) throws IOException {
            DataPacket packet = new DataPacketV0();
            packet.setDataStruct(struct);
            packet.write(socket.getOutputStream());
        }

        /**
         * Sends a packet of any type with raw data, bypassing DataStruct encoding.
         */
        void send(byte type, byte[] data) throws IOException {
            DataPacket packet = new DataPacketV0();
            packet.setDataType(type);
            packet.setData(data);
            packet.write(socket.getOutputStream());
        }

        DataPacket receive() throws IOException {
            return DataPacket.getInstance(socket.getInputStream());
        }

        Result receiveResult() throws IOException {
            DataPacket packet = receive();
            // Type 2 is the Result packet; any other reply fails the test here before decoding is
            // tried.
            assertTrue("expected a Result, got type " + packet.getDataType(), packet.getDataType() == 2);
            Result result = new Result();
            result.readFromBuffer(buffer(packet));
            return result;
        }

        Result login(String name, int type) throws IOException {
            UserInfo userInfo = new UserInfo();
            userInfo.setName(name);
            // The type is cast to a byte, so values above 127 wrap to negative ones.
            userInfo.setUserType((byte) type);
            send(userInfo);
            return receiveResult();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** fields the test terminals ask for */
    static final List<String> FIELDS = Arrays.asList("ALARM_ID", "TITLE_TEXT", "ALARM_GRADE", "ALARM_STATE");

    static TableMappingCfg.TableMapping alarmMapping() throws Exception {
        TableMappingCfg cfg = new TableMappingCfg();
        cfg.parseXml(ConstDef.TABLE_MAPPING_PATH);
        return cfg.getMappingFromClass(cn.melmera.alarmbox.db.Alarm.class.getName());
    }

    static AlarmInfoList alarmInfoList(DataPacket packet) throws Exception {
        assertEquals("expected an AlarmInfoList", (byte) 0xA1, packet.getDataType());
        AlarmInfoList list = new AlarmInfoList();
        // Decoding depends on the field names and the alarm table mapping, so both are set before
        // readFromBuffer. FIELDS is the list readyTerminal requests, so the order matches.
        list.setFieldNameList(FIELDS);
        list.setAlarmTableMapping(alarmMapping());
        list.readFromBuffer(buffer(packet));
        return list;
    }

    /** a terminal logged in and taken through counts, field list, alive list (all pages) and ready */
    static Client readyTerminal(String name) throws Exception {
        Client client = new Client();
        // The steps run in handshake order: login as type 1, counts (answered by an 0xA0 packet
        // that is not decoded), field list, alive list, then ready. Each step asserts its reply
        // before the next is sent.
        assertEquals(0, client.login(name, 1).getStatus());
        client.send(new RequestNumList());
        assertEquals((byte) 0xA0, client.receive().getDataType());
        FieldInfoList fields = new FieldInfoList();
        for (String field : FIELDS) {
            fields.addFieldName(field);
        }
        client.send(fields);
        assertEquals(0, client.receiveResult().getStatus());
        RequestAliveList request = new RequestAliveList();
        AlarmInfoList page;
        do {
            client.send(request);
            page = alarmInfoList(client.receive());
            // The next request carries the size of the page just received, and the loop stops at
            // the first page whose isbHad is false.
            request.setAlarmNum(page.getAlarmList().size());
        } while (page.isbHad());
        client.send(new ReadyInfo());
        assertEquals(0, client.receiveResult().getStatus());
        return client;
    }

    /** lines of the SMC gateway stand-in's outbox, split in their fields */
    List<String[]> outbox() throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        if (new File(outbox).exists()) {
            for (String line : Files.readAllLines(Paths.get(outbox), StandardCharsets.UTF_8)) {
                // The limit -1 keeps trailing empty fields, so "email\tu1\tt\tc\t\t" gives six
                // fields. The fields stay escaped as written.
                lines.add(line.split("\t", -1));
            }
        }
        return lines;
    }

    static Buffer buffer(DataPacket packet) {
        // The buffer covers only the first getDataLen bytes of the packet data.
        return new Buffer(packet.getData(), 0, packet.getDataLen(), false);
    }
}
