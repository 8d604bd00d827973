/*
 * Template for work run on another thread: run calls the subclass's callAsync and records either
 * its return value with success set, or any Throwable, Errors included, with success cleared.
 * Until run finishes, the getters return null and false.
 */
package de.seldelia.infoman.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AsyncRunner implements Runnable {
	private static final Log log = LogFactory.getLog(AsyncRunner.class);
	private Object result;
	private Throwable ex;
	private boolean sucessful;
	
	public Object getResult() {
		return result;
	}

	public Throwable getThrowable() {
		return ex;
	}
	
	public boolean isSucessful() {
		return sucessful;
	}

	public void run() {
		log.trace("run()");
		try {
			result = callAsync();
			sucessful = true;
			log.trace("run() succesful");
		} catch (Throwable ex) {
			log.trace("runs into", ex);
			this.ex = ex;
			sucessful = false;
		}
		
		log.trace("run() - done");
	}

	protected abstract Object callAsync() throws Exception;
}
