/*
 * Central server that owns the shared thread pool, the endpoint registry and the components
 * injected through its setters, and runs their lifecycle in a fixed order. Each setter that takes
 * a component hands this server back to it, so components reach one another only through the
 * server. Endpoints are stored twice: by full name for lookup, and as a list of full names grouped
 * by short name. Registered listeners are told of every endpoint added, replaced or removed.
 * doStart and doStop bring components up and down in roughly opposite orders, and the pool is shut
 * down last.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Connector;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.Endpointable;
import cn.melmera.alarmbox.Handler;
import cn.melmera.alarmbox.LifeCycle;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.Serverable;
import cn.melmera.alarmbox.db.dao.DaoFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统核心服务类
 * 
 */
public class ServerImpl extends AbstractLifeCycle implements Server
{
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ServerImpl.class);

    /**
     * Cached pool created once in the constructor and shared with components through
     * getThreadPool; doStop shuts it down and sets it to null, so getThreadPool returns null after
     * a stop.
     */
    private ExecutorService executorService = null;

    private Handler handler = null;

    private DaoFactory daoFactory = null;

    private Dispatchor dispatchor = null;

    // key:endpoint fullName
    private Map<String, Endpoint> endpointMap = null;

    // key:endpoint name
    private Map<String, List<String>> endpointIndex = null;

    private Connector connector = null;

    private StrategyMgr strategyMgr = null;

    /**
     * Started in insertion order by doStart and stopped in the same insertion order by doStop.
     */
    private List<LifeCycle> lifeCycles = new ArrayList<LifeCycle>();

    private AlarmProcessor alarmProcessor = null;

    /**
     * Notified from inside the synchronized addEndpoint and removeEndpoint, so listener callbacks
     * run while the server's lock is held.
     */
    private List<Endpointable.Listener> endpointListeners = new ArrayList<Endpointable.Listener>();

    public ServerImpl()
    {
        executorService = Executors.newCachedThreadPool();
        // The full-name map is concurrent so getEndpoint can read without the lock, while the name
        // index is a plain HashMap read and written under the instance lock by addEndpoint,
        // removeEndpoint and getEndpointFullNameList.
        endpointMap = new ConcurrentHashMap<String, Endpoint>(64);
        endpointIndex = new HashMap<String, List<String>>(64);
    }

    @Override
    public Handler getHandler()
    {
        return handler;
    }

    @Override
    public void setHandler(Handler handler)
    {
        this.handler = handler;
        // The handler is given this server at once, so a null argument fails here.
        this.handler.setServer(this);
    }

    @Override
    public ExecutorService getThreadPool()
    {
        return executorService;
    }

    @Override
    public void setDaoFactory(DaoFactory daoFactory)
    {
        this.daoFactory = daoFactory;
    }

    @Override
    public DaoFactory getDaoFactory()
    {
        return daoFactory;
    }

    @Override
    public Dispatchor getDispatchor()
    {
        return dispatchor;
    }

    @Override
    public void setDispatchor(Dispatchor dispatchor)
    {
        this.dispatchor = dispatchor;
        this.dispatchor.setServer(this);
    }

    @Override
    public Endpoint getEndpoint(String fullName)
    {
        return endpointMap.get(fullName);
    }

    @Override
    public synchronized Endpoint addEndpoint(Endpoint endpoint)
    {
        // Groups full names under the short name, e.g. two endpoints named "a" with full names
        // "a1" and "a2" give index entry "a" -> ["a1", "a2"].
        List<String> nameList = endpointIndex.get(endpoint.getName());
        if (nameList == null)
        {
            nameList = new ArrayList<String>();
            endpointIndex.put(endpoint.getName(), nameList);
        }

        // The contains check keeps a full name from being listed twice when an endpoint with the
        // same full name is added again.
        if (!nameList.contains(endpoint.getFullName()))
        {
            nameList.add(endpoint.getFullName());
        }

        endpoint.setEndpointable(this);
        // put returns any endpoint already registered under this full name, which the new one
        // replaces.
        Endpoint oldEndpoint = endpointMap.put(endpoint.getFullName(), endpoint);

        for (int i = 0; i < endpointListeners.size(); i++)
        {
            // For each listener, the replaced endpoint is removed before the new one is added, so
            // a listener never holds both.
            if (oldEndpoint != null)
            {
                endpointListeners.get(i).removeEndpoint(oldEndpoint);
            }

            endpointListeners.get(i).addEndpoint(endpoint);
        }
        return endpoint;
    }

    @Override
    public void setConnector(Connector connector)
    {
        this.connector = connector;
        connector.setServer(this);
    }

    @Override
    public void setStrategyMgr(StrategyMgr strategyMgr)
    {
        this.strategyMgr = strategyMgr;
        this.strategyMgr.setServer(this);
    }

    @Override
    protected void doStart() throws Exception
    {
        // Strategy manager is optional, but when present daoFactory must already be set or this
        // step fails.
        if (strategyMgr != null)
        {
            // 加载告警策略;
            strategyMgr.setExtraDao(daoFactory.getExtraDao());
            strategyMgr.setStrategyDao(daoFactory.getAlarmStrategyDao());
            strategyMgr.start();
        }

        // Start order is strategies, extra lifecycles, dispatchor, alarm processor, then the
        // connector last, so the interface comes up only after the processing chain runs;
        // dispatchor, alarmProcessor and connector are not null-checked here and must be set.
        for (int i = 0; i < lifeCycles.size(); i++)
        {
            lifeCycles.get(i).start();
        }

        dispatchor.start();
        alarmProcessor.start();
        // 启动界面接口
        connector.start();
    }

    @Override
    protected void doStop() throws Exception
    {
        // The connector stops first so no new interface requests arrive while the rest shuts down.
        if (connector != null)
        {
            connector.stop();
        }

        endpointIndex.clear();

        // Closes endpoints over a copied snapshot, so entries removed from the map while closing
        // do not change what the loop visits.
        Iterator<Endpoint> itr = new ArrayList<Endpoint>(endpointMap.values()).iterator();
        while (itr.hasNext())
        {
            itr.next().close();
        }
        alarmProcessor.stop();
        dispatchor.stop();

        for (int i = 0; i < lifeCycles.size(); i++)
        {
            lifeCycles.get(i).stop();
        }

        if (strategyMgr != null)
        {
            strategyMgr.stop();
        }

        // Gives tasks still running on the pool five seconds before shutdownNow interrupts them.
        Thread.sleep(5000);

        executorService.shutdownNow();
        executorService = null;

        LOGGER.info("System exit.");

    }

    /**
     * Returns a copy so callers cannot change the index; an unknown name yields a new empty list.
     */
    @Override
    public synchronized List<String> getEndpointFullNameList(String name)
    {
        List<String> epFullNameList = endpointIndex.get(name);
        return epFullNameList == null ? new LinkedList<String>()
                : new ArrayList<String>(epFullNameList);
    }

    @Override
    public synchronized void removeEndpoint(Endpoint endpoint)
    {
        LOGGER.debug("remove endpoint:{}", endpoint.getFullName());
        // Removal is by full name, so the endpoint actually removed (and passed to listeners) is
        // whatever was stored under that name, not necessarily the argument.
        Endpoint oldEndpoint = endpointMap.remove(endpoint.getFullName());

        List<String> nameList = endpointIndex.get(endpoint.getName());
        if (nameList != null)
        {
            // The name's list is kept even when it becomes empty.
            nameList.remove(endpoint.getFullName());
        }

        // Listeners hear of a removal only when an entry was actually present.
        if (oldEndpoint != null)
        {
            for (int i = 0; i < endpointListeners.size(); i++)
            {
                endpointListeners.get(i).removeEndpoint(oldEndpoint);
            }
        }
    }

    @Override
    public StrategyMgr getStrategyMgr()
    {
        return strategyMgr;
    }

    @Override
    public void addLifeCycle(LifeCycle cycle)
    {
        // Serverable components get this server before they are stored; doStart and doStop start
        // and stop them.
        if (cycle instanceof Serverable)
        {
            ((Serverable) cycle).setServer(this);
        }

        lifeCycles.add(cycle);
    }

    @Override
    public void setAlarmProcessor(AlarmProcessor alarmProcessor)
    {
        this.alarmProcessor = alarmProcessor;
        alarmProcessor.setServer(this);
    }

    @Override
    public AlarmProcessor getAlarmProcessor()
    {
        return alarmProcessor;
    }

    @Override
    public void addListener(Endpointable.Listener listener)
    {
        endpointListeners.add(listener);
    }

}
