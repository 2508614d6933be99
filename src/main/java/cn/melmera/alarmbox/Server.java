/*
 * Ties the core collaborators together: besides lifecycle and endpoint roles, it exposes the
 * shared thread pool, message handler, DAO factory, dispatcher, strategy manager and alarm
 * processor that connectors and connections look up while running.
 */
package cn.melmera.alarmbox;

import cn.melmera.alarmbox.db.dao.DaoFactory;
import cn.melmera.alarmbox.impl.AlarmProcessor;
import cn.melmera.alarmbox.impl.Dispatchor;
import cn.melmera.alarmbox.impl.StrategyMgr;

import java.util.concurrent.ExecutorService;

/**
 * 服务接口
 */
public interface Server extends LifeCycle,Endpointable
{
	Handler getHandler();
	void setHandler(Handler handler);
	
	/**
	 * SocketConnector runs both its accept loop and every Connection on this pool, so it must hold
	 * enough threads for both.
	 */
	ExecutorService getThreadPool();
	void setDaoFactory(DaoFactory daoFactory);
	DaoFactory getDaoFactory();
	
	Dispatchor getDispatchor();
	void setDispatchor(Dispatchor dispatchor);
	
	void setConnector(Connector connector);
	
	void setStrategyMgr(StrategyMgr strategyMgr);
	StrategyMgr getStrategyMgr();
	
	void addLifeCycle(LifeCycle lifeCycle);
	
	void setAlarmProcessor(AlarmProcessor alarmProcessor);
	AlarmProcessor getAlarmProcessor();
}
