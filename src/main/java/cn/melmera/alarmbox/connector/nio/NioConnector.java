/*
 * Listens on a TCP port with a blocking ServerSocketChannel and hands each accepted socket to a
 * new Connection, run on the server's thread pool. The socket is wrapped in a SocketEndPoint that
 * points back at the server. setServer and setPort must be called before start, because doStart
 * binds the port and submits this object's accept loop to that same pool. doStop closes the
 * channel, which ends the accept that is waiting.
 */
package cn.melmera.alarmbox.connector.nio;

import cn.melmera.alarmbox.Connector;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.connector.Connection;
import cn.melmera.alarmbox.connector.SocketEndPoint;
import cn.melmera.alarmbox.impl.AbstractLifeCycle;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于java.nio通道的连接器，每个连接按SocketConnector的方式交给Connection处理
 */
public class NioConnector extends AbstractLifeCycle implements Connector, Runnable {
	private final static Logger LOGGER = LoggerFactory.getLogger(NioConnector.class);

	private Server server = null;
	private int port = 0;
	private ServerSocketChannel serverChannel = null;

	@Override
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void setServer(Server server) {
		this.server = server;
	}

	@Override
	public void run() {
		// Each pass blocks in accept, because the channel stays in its default blocking mode.
		while (isStarted() || isStarting()) {
			try {
				SocketChannel channel = serverChannel.accept();
				LOGGER.info(new StringBuilder("ip ").append(
						channel.socket().getInetAddress().getHostAddress()).append(
						" has connect").toString());
				SocketEndPoint endPoint = new SocketEndPoint(channel.socket());
				endPoint.setEndpointable(server);
				server.getThreadPool().execute(new Connection(endPoint, server));
			} catch (IOException e) {
				// When accept fails after the lifecycle has left the starting and started states,
				// as when doStop closes the channel, the error is dropped and the loop ends.
				if (isStarted() || isStarting()) {
					LOGGER.error("Socket Exception.", e);
				}
			}
		}
	}

	@Override
	protected void doStart() throws Exception {
		serverChannel = ServerSocketChannel.open();
		// Port 0 binds an ephemeral port chosen by the system.
		serverChannel.socket().bind(new InetSocketAddress(port));
		LOGGER.info("start listenning....");
		server.getThreadPool().execute(this);
	}

	@Override
	protected void doStop() throws Exception {
		serverChannel.close();
	}
}
