/*
 * Base class for socket-backed endpoints. Each endpoint gets a fixed id from a class-wide counter,
 * a concurrent key-value session map, optional user info that drives its name and type, and a
 * last-communication timestamp refreshed whenever a stream is requested. Subclasses supply the
 * socket and raw streams; close() detaches the endpoint from its registry, clears the session and
 * closes the socket through doClose().
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.Endpointable;
import cn.melmera.alarmbox.protocol.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公共终端
 */
public abstract class AbstractEndPoint implements Endpoint {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEndPoint.class);
	/**
	 * Counter shared by every endpoint; only generateSessionId touches it, under the class lock,
	 * and it wraps past Integer.MAX_VALUE.
	 */
	private static int sessionId = 0;
	
	/**
	 * 生成session id
	 * @return session id
	 */
	public static synchronized int generateSessionId() {
		// Post-increment hands out the current value, so the first endpoint gets 0 and the next
		// gets 1.
		return sessionId++;
	}

	protected static String getFullName(int type, String name) {
		
		// Type 0 maps to "monitor_", type 1 to "su_"; any other value, including -1 when no user
		// info is set, falls through to "uk_", e.g. (1, "x") gives "su_x".
		String[] prefix = {"monitor_", "su_"};
		if (type >= 0 && type <= prefix.length - 1) {
			return prefix[type] + name;
		}	
		return "uk_" + name;
	}

	/**
	 * Example: (0, "x", "h", 7) gives "monitor_x_h_7"; a null ip is concatenated as the text
	 * "null".
	 */
	public static String getFullName(int type, String name, String ip, int id) {
		return getFullName(type, name) + '_' + ip + '_' + id;
	}

	private UserInfo userInfo = null;
	/**
	 * ConcurrentHashMap rejects null keys and null values, so addValue and getValue need non-null
	 * arguments.
	 */
	private Map<String, Object> session = new ConcurrentHashMap<String, Object>();
	private boolean isClose = false;
	private Endpointable endpointable = null;
	private byte protocolVersion = 0;
	/**
	 * Read and written only while holding this endpoint's monitor.
	 */
	private long lastCommunionTime = System.currentTimeMillis();
	
	/**
	 * Assigned once when the instance is created, so the id and the trailing part of the full name
	 * never change.
	 */
	private final int id =  generateSessionId();

	@Override
	public String getFullName() {
		return getFullName(getType(), getName(), getHostAddress(), getId());
	}

	@Override
	public String getName() {
		// Until setUserInfo is called, the name is "not_name" and the type is -1, which makes the
		// full name start with "uk_".
		return userInfo == null ? "not_name" : userInfo.getName();
	}

	@Override
	public int getType() {
		return userInfo == null ? -1 : userInfo.getUserType();
	}

	@Override
	public Object getValue(String key) {
		return session.get(key);
	}

	@Override
	public void addValue(String key, Object value) {
		session.put(key, value);
	}

	@Override
	public synchronized boolean isAlive() {
		return !isClose;
	}

	@Override
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;		
	}

	@Override
	public Object removeValue(String key) {
		return session.remove(key);
	}

	@Override
	public synchronized boolean close() {
		// Repeated calls after a successful close return true at once. If doClose fails, isClose
		// stays false and a later call retries, with the registry link already cleared.
		if (isClose) {
			return true;
		}
		
		if (endpointable != null) {
			endpointable.removeEndpoint(this);
			endpointable = null;
		}
		
		session.clear();
		
		return doClose();
	}
	

	@Override
	public String getHostAddress() {
		Socket socket = getSocket();
		if (socket != null) {
			// An unconnected socket has no remote address, so this returns null and the full name
			// then contains "null".
			return socket.getInetAddress() == null ? null : socket.getInetAddress().getHostAddress();
		}
		return null;
	}

	protected boolean doClose() {
		// The name is built before the socket is closed, while the remote address can still be
		// read.
		LOGGER.warn("endpoint:{}  close", getFullName());
		try {
			getSocket().close();
			// The flag is set only after the socket closes; on IOException the method returns
			// false and isAlive still reports true.
			isClose = true;
			return true;
		} catch (IOException e) {
			LOGGER.info("class:{}, msg:{}", e.getClass(), e.getMessage());
		}
		return false;
	}
	
	protected abstract Socket getSocket();

	@Override
	public void setEndpointable(Endpointable endpointable) {
		this.endpointable = endpointable;
	}

	@Override
	public byte getProtocolVersion() {
		return protocolVersion;
	}

	@Override
	public void setProtocolVersion(byte version) {
		protocolVersion = version;
	}

	@Override
	public boolean isReady() {
		// Calling equals on the constant makes a missing session value count as not ready rather
		// than throw.
		return Constant.EPV_EP_READY.equals(getValue(Constant.EPVN_EP_READY));
	}

	@Override
	public InputStream getInputStream() throws IOException {
		synchronized (this) {
			// Only the timestamp is updated under the lock; the subclass stream lookup runs
			// outside it.
			lastCommunionTime = System.currentTimeMillis();
		}
		
		return innerGetInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		synchronized (this) {
			lastCommunionTime = System.currentTimeMillis();
		}
		
		return innerGetOutputStream();
	}
	
	protected abstract InputStream innerGetInputStream() throws IOException;
	
	protected abstract OutputStream innerGetOutputStream() throws IOException;

	@Override
	public synchronized long getLastCommunionTime() {
		return lastCommunionTime;
	}

	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public void sendTcpHeartbeat() throws IOException{
		// Locks the output stream object, so the urgent byte does not interleave with writers
		// locking the same stream; this call also refreshes the timestamp.
		synchronized (getOutputStream()) {
			getSocket().sendUrgentData(255);
		}
	}
	
	@Override
	public boolean bRecRealTimeAlarms(){
		// True as soon as any value is stored under this session key.
		if (getValue(Constant.EPV_ALIVE_BEGIN_TIME) != null){
			return true;
		}
		
		return false;
	}
}
