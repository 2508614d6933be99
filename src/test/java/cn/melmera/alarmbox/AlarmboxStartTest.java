package cn.melmera.alarmbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.melmera.alarmbox.util.ConstDef;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The standalone start, here with connector=SocketConnector (the default NioConnector
 * serves the other tests), and the socket policy port.
 */
public class AlarmboxStartTest {

    static TestAlarmbox box;

    @BeforeClass
    public static void start() throws Exception {
        // Overrides connector so this class exercises SocketConnector while the other tests keep
        // the default.
        box = new TestAlarmbox("start", new String[] { "connector", "SocketConnector" });
    }

    @AfterClass
    public static void stop() throws Exception {
        box.stop();
        // the pool's connections are closed: only the session of this query is left
        assertEquals("1", box.value("select count(*) from information_schema.sessions"));
    }

    @Test
    public void monitorLogsInOverTheSocketConnector() throws Exception {
        try (TestAlarmbox.Client monitor = new TestAlarmbox.Client()) {
            // Login must report status 0 over this connector.
            assertEquals(0, monitor.login("monitor1", 0).getStatus());
        }
    }

    @Test
    public void policyPortAnswersWithPolicyXml() throws Exception {
        // The idle socket connects first and sends nothing; the second socket must still get its
        // answer.
        try (Socket idle = new Socket("127.0.0.1", 943); Socket socket = new Socket("127.0.0.1", 943)) {
            socket.setSoTimeout(10000); // a client that sends nothing holds the port only for a while
            socket.getOutputStream().write("<policy-file-request/>".getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // Reads until the server closes the connection, so the whole reply is compared byte
            // for byte with the policy file.
            for (int b; (b = in.read()) != -1;) {
                answer.write(b);
            }
            assertArrayEquals(Files.readAllBytes(Paths.get(ConstDef.POLICY_PATH)), answer.toByteArray());
        }
    }
}
