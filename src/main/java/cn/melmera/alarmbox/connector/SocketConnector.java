/*
 * Listens on a TCP port and turns each accepted socket into a Connection that runs on the server's
 * thread pool. One Accepter task, itself on that pool, loops on accept while the connector is
 * starting or started. Clients whose IP appears in a blacklist read from a system property are
 * closed at once.
 */
package cn.melmera.alarmbox.connector;

import cn.melmera.alarmbox.Connector;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.impl.AbstractLifeCycle;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketConnector extends AbstractLifeCycle implements
		Connector {

	private final static Logger LOGGER = LoggerFactory.getLogger(SocketConnector.class);

	private Server server = null;
	private int port = 0;

	protected ServerSocket serverSocket = null;
	/**
	 * Holds exact IP text as returned by getHostAddress, with no ranges or patterns.
	 */
	List<String> blackList = new ArrayList<String>();
	

	public SocketConnector(){
		
		String str=System.getProperty("socketConnector_banklist");
		if(str!=null){
			blackList.addAll(Arrays.asList(str.split(",")));
		}
	}
	
	@Override
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void setServer(Server server) {
		this.server = server;
	}

	/**
	 * Blocks until one client connects, then either rejects it or gives it to a pool thread, so
	 * the accept thread is free again at once.
	 */
	protected void accept() {

		Socket socket = null;
		try {
			socket = serverSocket.accept();
			if (blackList.contains(socket.getInetAddress().getHostAddress())) {
				socket.close();
				return;
			}
			
			// 128*384 = 49152 bytes for both send and receive buffers.
			socket.setSendBufferSize(128*384);
			socket.setReceiveBufferSize(128*384);
			LOGGER.info(new StringBuilder("ip ").append(
					socket.getInetAddress().getHostAddress()).append(
					" has connect").toString());
			SocketEndPoint endPoint = new SocketEndPoint(socket);
			// The server is attached as the endpoint's owner before the Connection starts reading.
			endPoint.setEndpointable(server);

			Connection connection = new Connection(endPoint,server);
			server.getThreadPool().execute(connection);
		} catch (IOException e) {
			LOGGER.error("Socket Exception.", e);
			if( socket != null )
			{
				try
				{
					socket.close();
				}
				catch( Exception ee)
				{}
			}
		}
	}

	/**
	 * Keeps accepting while the connector's state is starting or started; closing the server
	 * socket in doStop makes a blocked accept throw, which is logged, and the next state check
	 * then ends the loop.
	 */
	private static class Accepter implements Runnable {

		public Accepter(SocketConnector sc) {
			connector = sc;
		}

		SocketConnector connector = null;

		@Override
		public void run() {
			while (connector.isStarted() || connector.isStarting()) {
				connector.accept();
			}
		}
	}

	@Override
	protected void doStart() throws Exception {
		// setPort and setServer must be called before start; port 0 lets the system pick a free
		// port.
		serverSocket = new ServerSocket(port);
		ExecutorService executorService = server.getThreadPool();
		Accepter accepter = new Accepter(this);
		
		LOGGER.info("start listenning....");
		// The accept loop holds one pool thread for as long as the connector runs.
		executorService.execute(accepter);
	}

	@Override
	protected void doStop() throws Exception {
		serverSocket.close();
		serverSocket = null;
	}
}
