/*
 * Composite connector: it forwards server assignment, start and stop to each child connector in
 * the order they were added.
 */
package cn.melmera.alarmbox.connector;

import cn.melmera.alarmbox.Connector;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.impl.AbstractLifeCycle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectorCollection extends AbstractLifeCycle implements Connector
{
	List<Connector> connectors = new ArrayList<Connector>();
	/**
	 * No-op; each child connector must get its own port before it is added.
	 */
	@Override
	public void setPort(int port)
	{
		
	}

	/**
	 * Only connectors already in the list get the server, so add them all before calling this.
	 */
	@Override
	public void setServer(Server server)
	{
		Iterator<Connector> itr = connectors.iterator();
		while( itr.hasNext() )
		{
			itr.next().setServer(server);
		}
	}

	public void addConnector(Connector connector)
	{
		connectors.add(connector);
	}

	/**
	 * A child that throws stops the loop, so later children are not started.
	 */
	@Override
	protected void doStart() throws Exception
	{
		Iterator<Connector> itr = connectors.iterator();
		while( itr.hasNext() )
		{
			itr.next().start();
		}
	}

	@Override
	protected void doStop() throws Exception
	{
		Iterator<Connector> itr = connectors.iterator();
		while( itr.hasNext() )
		{
			itr.next().stop();
		}
	}

}
