/*
 * Serves one client connection on a pool thread: reads DataPackets from the endpoint and hands
 * each to the server's Handler. It loops until the endpoint is no longer alive, the server is
 * neither starting nor started, or a read or handling exception ends it; the endpoint is then
 * closed.
 */
package cn.melmera.alarmbox.connector;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.protocol.DataPacket;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接处理类
 */
public class Connection implements Runnable 
{
	
	public final static Logger LOGGER = LoggerFactory.getLogger(Connection.class);

	Endpoint endpoint = null;
	Server server = null;

	@Override
	public void run() 
	{
		//第一次接受到的包必须是userinfo报文，否则就马上断开连接
		DataPacket protocol = null;
		try 
		{
			protocol = DataPacket.getInstance(endpoint.getInputStream());
			if( protocol.getDataType() != Constant.PDST_USER_INFO )
			{
				LOGGER.info("the first package is not userinfo");
				endpoint.close();
				return;
			}
			// The protocol version comes from the first packet and is recorded before any
			// handling, so the handler sees it for every later packet.
			getEndPoint().setProtocolVersion(protocol.getVersion());
			server.getHandler().handle(protocol, getEndPoint());
			// The loop condition is checked only between packets, so a read that is blocked does
			// not notice a server stop until data arrives or the stream fails.
			while( endpoint.isAlive()
					&& (server.isStarted() || server.isStarting()) )
			{
				// Renamed on every pass so that log lines from this pool thread name the
				// connection.
				Thread.currentThread().setName("cn-"+endpoint.getFullName() );
				protocol = DataPacket.getInstance(endpoint.getInputStream());
				server.getHandler().handle(protocol, getEndPoint());
			}
		}
		catch (IOException e) 
		{
			// A peer disconnect surfaces here as an IOException, so it is logged at info level,
			// not as an error.
			LOGGER.info("class:{} msg:{}",e.getClass(),e.getMessage() );
		}
		catch( RuntimeException e )
		{
			LOGGER.info("",e);
		}
		// Reached after a normal exit from the loop and after either exception; only the early
		// return above skips it, and that path has already closed the endpoint.
		endpoint.close();
		LOGGER.info( "{} socket closed ",endpoint.getFullName());
	}

	public Connection(Endpoint endpoint, Server server) 
	{
		this.endpoint = endpoint;
		this.server = server;
	}

	public Endpoint getEndPoint() 
	{
		return endpoint;
	}
	public Server getServer() 
	{
		return server;
	}
}
