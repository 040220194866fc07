/*
 * Process-wide singleton that delivers a string event to each registered observer later, through a
 * Handler. getInstance lazily creates the instance, the shared static observer list and the
 * Handler, which is bound to the Looper of the thread that first calls it. deleteObservers and
 * destroy drop that state, after which adding and notifying do nothing until getInstance runs
 * again.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ObserverHandler {
	/**
	 * Default notify delay in milliseconds.
	 */
	private static final int DEF_DELAY_UPDATE = 1000;
	
	private static ObserverHandler instance;
	
	public static interface Observer {
		public void update (String event);
	}
	
	private static List<Observer> observers;
	private static Handler handler;
	private int delay = DEF_DELAY_UPDATE;
	
	private ObserverHandler () {}
	
	/**
	 * Each call also recreates the observer list or Handler if deleteObservers or destroy had
	 * dropped them.
	 */
	public synchronized static ObserverHandler getInstance () {
		if (instance == null)
			instance = new ObserverHandler();
		
		if (observers == null)
			observers = new ArrayList<ObserverHandler.Observer>();
		
		if (handler == null)
			handler = new Handler();
		
		return instance;
	}
	
	public void addObserver (Observer observer) {
		if (observers != null)
			observers.add(observer);
	}
	
	public void removeObserver (Observer observer) {
		if (observers != null)
			observers.remove(observer);
	}
	
	public void deleteObservers () {
		if (observers != null)
			observers.clear();
		
		observers = null;
	}
	
	public void setDelay (int delay) {
		this.delay = delay;
	}
	
	/**
	 * Only observers registered at this moment get a post; each update runs later on the Handler's
	 * thread.
	 */
	public void notifyObservers (final String signal) {
		if (observers != null && handler != null) {
			int postDelay = this.delay;
			for (final Observer observer : observers) {
				handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                    	observer.update(signal);
                    }            
                }, postDelay);
				// The delay grows by 1 ms per post within one notify, so observers run in
				// registration order. With the default, three observers get 1000, 1001 and 1002.
				postDelay++;
			}
		}
	}
	
	public void destroy () {
		deleteObservers();
		observers = null;
		handler = null;
		instance = null;
	}
}
