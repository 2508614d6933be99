/*
 * Stand-in for the SMC gateway's SOAP client. Instead of calling the gateway it appends each message,
 * one line each, to the outbox file that the endpoint URL names (smc_url, a file: URL):
 *   sms<TAB>toUser<TAB>content
 *   email<TAB>toUser<TAB>title<TAB>content<TAB>attachmentName<TAB>attachment as Base64
 * with backslash, tab, CR and LF in the text written as \\, \t, \r and \n. The return code is 0 when
 * the message was written, -1 when it was not. See README, "Stand-ins".
 */
package cn.melmera.smc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Base64;

import org.apache.axis.AxisFault;

public class SmcServiceSoapBindingStub implements SmcService {

	private final String outbox;

	public SmcServiceSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		this.outbox = endpointURL.getPath();
	}

	@Override
	public int deliver(String username, String password, int type, int srcId, int level, String toUser, int count,
			String content, String sendTime) throws RemoteException {
		return write("sms", toUser, content);
	}

	@Override
	public int deliverEmail(String username, String password, int srcId, int level, String toUser, String content,
			String cc, String title, byte[] attachment, String attachmentName) throws RemoteException {
		return write("email", toUser, title, content, attachmentName,
				attachment == null ? "" : Base64.getEncoder().encodeToString(attachment));
	}

	private int write(String... fields) {
		StringBuilder line = new StringBuilder();
		for (String field : fields) {
			if (line.length() > 0) {
				line.append('\t');
			}
			if (field != null) {
				line.append(field.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n"));
			}
		}
		line.append('\n');
		synchronized (SmcServiceSoapBindingStub.class) {
			try (OutputStream out = new FileOutputStream(outbox, true)) {
				out.write(line.toString().getBytes(StandardCharsets.UTF_8));
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}
	}
}
