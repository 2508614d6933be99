/*
 * Answers socket policy requests: each client that sends the fixed request string gets the whole
 * policy file back, and the socket is closed. The file is loaded once in doStart before listening
 * begins, and each connection is handled directly on the accept thread.
 */
package cn.melmera.alarmbox.connector;

import cn.melmera.alarmbox.util.ConstDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyConnector extends SocketConnector {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PolicyConnector.class);
	private static final String POLICY_REQUEST = "<policy-file-request/>";
	private static final int READ_TIMEOUT = 5000;
	private byte[] requestBytes=null;
	private byte[] fileData = null;
	/**
	 * Overrides the base accept, so the blacklist check and the Connection hand-off are not used
	 * here.
	 */
	@Override
	protected void accept() {
		
		Socket socket=null;
		// The buffer holds exactly the 22 UTF-8 bytes of the request string, and only this single
		// read is compared with it; any other input gets no reply.
		byte[] data=new byte[requestBytes.length];
		try {

			socket = serverSocket.accept();
			LOGGER.info(new StringBuilder("ip ").append(socket.getInetAddress().getHostAddress()).append(" has connect").toString());
			// A 5000 ms read timeout keeps a silent client from holding the single accept thread;
			// the timeout is an IOException and is logged below.
			socket.setSoTimeout(READ_TIMEOUT);
			InputStream inputStream = socket.getInputStream();
			inputStream.read(data);
			if (Arrays.equals(data, requestBytes)) {
				OutputStream out = socket.getOutputStream();
				out.write(fileData);
			}
		} catch (IOException e) {
			LOGGER.error("Socket Exception.", e);
		}finally{
			// The socket is closed whether or not a reply was sent, so each request is answered at
			// most once per connection.
			if(socket !=null){
				try {
					socket.close();
				} catch (Exception e) {
					
				}
			}
		}
	}

	public byte[] getRequest(){
		return requestBytes;
	}
	
	public byte[] getFileData(){
		return fileData;
	}
	
	@Override
	public void doStart() throws Exception{
		
		// Set here, not in the constructor, so requestBytes stays null until start; accept() is
		// only reached after this.
		requestBytes = POLICY_REQUEST.getBytes("utf-8");
		
		File file = new File(ConstDef.POLICY_PATH);
		if (!file.exists()) {
			throw new IOException("/config/Policy.xml not exist");
		}		
		// The whole file is kept in memory and sent unchanged to every client; changes on disk are
		// picked up only on the next start.
		fileData = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		in.read(fileData);
		in.close();
		// Listening starts only after the request and file bytes are ready, so accept() never sees
		// them null.
		super.doStart();
	}
	
	@Override
	public void doStop() throws Exception{
		super.doStop();
	}
}
