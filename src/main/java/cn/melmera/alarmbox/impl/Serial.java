/*
 * Collects items from producers into a shared list and has one worker thread, run through the
 * server's thread pool, pass them to a Storer in batches of at most maxSize. Producers and the
 * worker synchronize on this object. add wakes the worker when canDo holds; the worker takes a
 * batch under the lock, calls save outside it, and otherwise waits up to interval seconds. After
 * each batch, and with null on each idle pass, registered listeners receive modCount and the
 * batch.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Listener;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.Serverable;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Serial<T> extends AbstractLifeCycle implements Runnable,Serverable{

	private static final Logger LOGGER = LoggerFactory.getLogger(Serial.class);

	private List<T> tList = null;
	private int interval = 0;
	private int minSize = 0;
	private int maxSize = 0;
	private Server server =null;
	private Storer<T> storer = null;
	private long lastDoTime = 0;
	private List<Listener> listeners = new ArrayList<Listener>(5);
	/**
	 * Count of batches taken; add returns it, so a caller can tell that its item goes into a batch
	 * numbered higher.
	 */
	private transient int modCount = 0;
	private String preName = null;
	
	public Serial(String path, String preName) {
		this(path, 1, 100,100, preName);	
	}
	
	/**
	 * threadName becomes the prefix of the worker thread's name.
	 */
	public Serial(String path, int interval, int minSize, int maxSize, String threadName) {
		tList = new ArrayList<T>();
		this.interval = interval;	
		this.minSize = minSize;
		this.maxSize = maxSize;
		this.preName = threadName;
	}
	
	public int add(T t){
		int value=0;
		synchronized(this){		
			tList.add(t);	
			if(canDo()){		
				notify();
			}
			value = modCount;
		}
		return value;
	}
	
	public int addCollection(Collection<T> tCollection){
		int value=0;
		synchronized(this){
			tList.addAll(tCollection);
			if(canDo()){
				notify();
			}	
			value = modCount;
		}
		return value;
	}
	
	public void run() {
		List<T> subList = null;
		Thread.currentThread().setName(preName+"_serial");
		int failNum = 0;
		LOGGER.info("running....");
		lastDoTime = System.currentTimeMillis();
		while(this.isStarting() || this.isStarted()){
			if(canDo()){
				synchronized(this){
					subList = get(maxSize);
					lastDoTime = System.currentTimeMillis();
					modCount++;
				}
				// The batch is a copy already removed from tList, so saving it needs no lock while
				// producers keep adding.
				failNum = storer.save(subList);
				LOGGER.info("insert num {}, fial num {}, times is "+(System.currentTimeMillis()-lastDoTime),subList.size(), failNum);
				lastDoTime = System.currentTimeMillis();			
				notifyListener(subList);	
				// Listeners must copy the batch if they need it after notify returns, because it
				// is cleared here.
				subList.clear();
			}else{	
				notifyListener(null);
				synchronized(this){
					try {
						wait(interval*1000);
					} catch (InterruptedException e) {
						LOGGER.warn("线程在活动期间处于正在等待、休眠或占用状态时，该线程被中断。");
						break;
					}
				}
			}
		}
		LOGGER.info("running out...");
	}
	/**
	 * setServer and setStore must be called before start.
	 */
	protected void doStart() throws Exception {
		server.getThreadPool().execute(this);

	}

	protected void doStop() throws Exception {
		synchronized(this){
			notify();
		}
	}
	
	public void setServer(Server server) {
		this.server = server;	
	}
	
	/**
	 * Ready when items have waited interval seconds since the last batch, or when at least minSize
	 * are queued. With the defaults of 1 s and 100, 5 items go after a second and 100 go at once.
	 */
	public boolean canDo(){
		if((lastDoTime + interval*1000 <= System.currentTimeMillis() && tList.size()!= 0) ||
				tList.size() >= minSize){/*保证时间间隔不大于interal s，否则告警不能及时下发到用户*/
			return true;
		}	
		return false;
	}
	
	/**
	 * Removes and returns the first min(num, size) items; with 250 queued and num 100, 150 remain.
	 */
	List<T> get(int num){
		int toIndex = num<tList.size()?num:tList.size();
		List<T> suList = tList.subList(0,toIndex);
		List<T> list = new ArrayList<T>(suList);
		suList.clear();
		return list;
	}
	
	public void setStore(Storer<T> storer) {
		this.storer = storer;
	}
	
	public void addListener(Listener listener){	
		listeners.add(listener);
	}
	
	public void addListeners(Collection<Listener> listeners){
		this.listeners.addAll(listeners);
	}
	
	void notifyListener(List<T> subList){
		for(int i=0;i<listeners.size();i++){
			listeners.get(i).notify(modCount,subList);
		}
	}
	
	/**
	 * For a subclass that fixes T, such as Serial<Foo>, returns the superclass's type argument;
	 * otherwise it returns the declared type argument of tList, which is T. It also prints the
	 * argument count and the argument to standard output.
	 */
	public String getName(){
		ParameterizedType pt = null;
		try {
			Type type = this.getClass().getGenericSuperclass();
			Field  field = Serial.class.getDeclaredField("tList");
			pt = (ParameterizedType)(type instanceof ParameterizedType ? type : field.getGenericType());
			
			System.out.println(pt.getActualTypeArguments().length);
			System.out.println(pt.getActualTypeArguments()[0]);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return pt.getActualTypeArguments()[0].toString();
	}
}
