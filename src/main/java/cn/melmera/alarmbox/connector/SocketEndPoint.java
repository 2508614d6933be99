/*
 * Adapts a plain Socket to AbstractEndPoint by supplying its input and output streams and the
 * socket itself.
 */
package cn.melmera.alarmbox.connector;

import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.impl.AbstractEndPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketEndPoint extends AbstractEndPoint implements Endpoint
{
	public final static Logger LOGGER = LoggerFactory.getLogger(SocketEndPoint.class);
	
	private Socket socket = null;
	
	public SocketEndPoint(Socket socket)
	{
		this.socket = socket;
	}
	/**
	 * Each call asks the socket again; caching, if any, is left to AbstractEndPoint.
	 */
	@Override
	protected InputStream innerGetInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	@Override
	protected OutputStream innerGetOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	/**
	 * Exposes the raw socket to AbstractEndPoint for operations the stream methods do not cover.
	 */
	@Override
	protected Socket getSocket()
	{
		return socket;
	}
	
	
}
