/*
 * Process-wide broadcaster that sends a text message to registered observers through an Android
 * Handler. getInstance lazily creates the singleton, the static observer list and the Handler, and
 * creates them again if destroy or deleteObservers cleared them. notifyObservers does not call
 * observers directly; it posts each update as its own delayed task, so updates run later on the
 * Handler's thread.
 */
package com.synerex.libs.sys.utils;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ObserverHandler {

	private final static int DEF_DELAY_UPDATE = 100;

	public static interface Observer {
		public void update(final String message);
	}

	private static ObserverHandler instance = null;
	private static List<Observer> observers = null;
	/**
	 * Created by the first getInstance call with the no-argument constructor, so it binds to that
	 * thread's Looper and every update runs there; that thread must have a Looper.
	 */
	private static Handler handler = null;
	private int delay = DEF_DELAY_UPDATE;

	private ObserverHandler() {

	}

	public static synchronized ObserverHandler getInstance() {
		if (instance == null) {
			instance = new ObserverHandler();
		}
		if (observers == null) {
			observers = new ArrayList<Observer>();
		}
		if (handler == null) {
			handler = new Handler();
		}
		return instance;
	}

	public void addObserver(Observer observer) {
		if (observers != null) {
			observers.add(observer);
		}
	}
	
	public void removeObserver(Observer observer) {
		if (observers != null) {
			observers.remove(observer);
		}
	}

	/**
	 * Nulling the list makes addObserver and notifyObservers do nothing until getInstance is
	 * called again, which creates a new empty list.
	 */
	public void deleteObservers() {
		if (observers != null) {
			observers.clear();
		}
		observers = null;
	}

	public void setDelay(int ms) {
		this.delay = ms;
	}
	
	/**
	 * Each observer is posted one millisecond after the one before it, keeping list order: with
	 * delay 100 and three observers they run at 100, 101 and 102 ms. The increments stay in the
	 * field, so the next call starts at 103 unless setDelay resets it.
	 */
	public void notifyObservers(final String message) {
		if (observers != null && handler != null) {
			Log.i("INFO", getClass().getName() + "->notifyObservers() count :" + observers.size());
			for (final Observer observer : observers) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						observer.update(message);
					}
				}, this.delay);
				this.delay ++;
			}
		}
	}

	public void destroy() {
		deleteObservers();
		observers = null;
		handler = null;
		instance = null;
	}

}
