/*
 * Writes the DataStruct carried in a SendInfo to the endpoint's output stream as a DataPacket
 * built for that endpoint's protocol version. The packet is written and flushed while the stream
 * is locked. The endpoint is closed after a three-second pause when the caller asked for a close
 * or when the write threw an IOException.
 */
package cn.melmera.alarmbox.sender;

import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Sender;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.DataStruct;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketSender implements Sender {
	
	public static final byte TYPE = 3;
	
	public static final Logger LOGGER = LoggerFactory.getLogger(SocketSender.class);
	
	public int send(Server server, SendInfo sendinfo) {
		if( !(sendinfo.getExtraInfo1() instanceof DataStruct) ){
			LOGGER.error("sendinfo.getExtraInfo1 not instanceof DataStruct");
			// Returns 2 only when the payload is not a DataStruct; every other path, including a
			// failed write, returns 1.
			return 2;
		}
		Endpoint ep = sendinfo.getBelongEndpoint();
		DataPacket dataPacket = DataPacket.getInstance(ep.getProtocolVersion());
		DataStruct st = (DataStruct)sendinfo.getExtraInfo1();
		
		OutputStream os = null;
		boolean isTooLongToClose = sendinfo.isWantClose();
		long time = System.currentTimeMillis();
		try {
			dataPacket.setDataStruct(st);
			
			os = ep.getOutputStream();
			// Other code that locks the same stream object cannot write between this packet's
			// bytes and its flush.
			synchronized (os) {
				dataPacket.write(os);
				os.flush();
			}

			PrintWriter pwriter = new PrintWriter(os);
			pwriter.flush();
			
		} catch (IOException e) {
			LOGGER.warn("", e);
			isTooLongToClose = true;
		}finally{
			if(isTooLongToClose){
				LOGGER.warn("close socket {}", ep.getFullName());
				try {
					Thread.sleep(3000);
				} catch (Exception e) {
					// ignores
				}
				ep.close();
			}
		}
		
		time = System.currentTimeMillis() - time;
		LOGGER.debug("SocketSender send time:{}ms", time);
		
		return 1;
	}
	
	public byte getType() {
		return SocketSender.TYPE;
	}
}
