/*
 * Lifecycle state machine: start() and stop() run the subclass hooks under this object's monitor,
 * moving through STARTING/STARTED or STOPPING/STOPPED, and to FAILED if a hook throws.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.LifeCycle;

/**
 * 生命周期
 */
public abstract class AbstractLifeCycle implements LifeCycle {
	
	public final static int
	    FAILED       =-1,
	    STARTING     = 1,
	    STARTED      = 2,
	    STOPPING     = 3,
	    STOPPED      = 4;
	
	/**
	 * Starts as STOPPED; the is* checks read it without locking.
	 */
	int state = STOPPED;

	public final void start() throws Exception {
		synchronized (this) {
			// A second start while running is a no-op; FAILED matches neither check, so start()
			// after a failure runs doStart again.
			if (isStarted() || isStarting()) {
				return;
			}
			
			state = STARTING;
			try {
				doStart();
			} catch (Exception e) {
				// The exception is rethrown after marking FAILED, and a later stop() from FAILED
				// still calls doStop.
				state = FAILED;
				throw e;
			}
			
			state = STARTED;
		}
	}

	public final void stop() throws Exception {
		synchronized (this) {
			if (isStopped() || isStopping()) {
				return;
			}
			
			state = STOPPING;
			try {
				doStop();
			} catch (Exception e) {
				state = FAILED;
				throw e;
			}
			
			state = STOPPED;
		}
	}	
	
	public boolean isStarted() {
		if (state == STARTED) {
			return true;
		}
		return false;
	}

	
	public boolean isStarting() {
		if (state == STARTING) {
			return true;
		}
		return false;
	}

	
	public boolean isStopped() {
		if (state == STOPPED) {
			return true;
		}
		return false;
	}

	
	public boolean isStopping() {
		if (state == STOPPING) {
			return true;
		}
		return false;
	}

	
	public boolean isFailed() {
		if (state == FAILED) {
			return true;
		}
		return false;
	}
	
	protected abstract void doStart() throws Exception;
	protected abstract void doStop() throws Exception;
}
