/*
 * Rates internet reachability as GREEN, YELLOW or RED from the last five checks of a URL. Each run
 * calls NetChecker.checkNet on urlStr, records a pass or fail in an evicting window, recomputes
 * the status and notifies observers with SIGNAL_RELOAD. A missing URL or context records a failure
 * without notifying. The status starts as RED.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.EvictingQueue;
import com.garrovik.mppsenforcementplus.utils.ObserverHandler;

import org.json.JSONException;

import ua.at.tsvetkov.netchecker.NetChecker;
import ua.at.tsvetkov.netchecker.NetStatus;

public class InetConnectionIndicator extends Updater{
	
	/**
	 * GREEN needs all five stored checks to pass, so it cannot be reached before the fifth check.
	 */
	private static int STATISTIC_CAPACITY = 5;
	private static int RUNNING_FAIL = 3; 
	public enum EConnectionStatus{
		GREEN(0),
		YELLOW(1),
		RED(2);

		private int code;
		
		EConnectionStatus(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
		
		public static EConnectionStatus getType(int code){
			switch (code) {
			case 0:
				return GREEN;
			case 1:
				return YELLOW;
			case 2:
				return RED;
				
			default:
				return RED;
			}
		}
	}
	public final static String SIGNAL_RELOAD = "CONNECTION_UPDATE";
	
	private NetChecker netChecker;
	private EConnectionStatus eConnectionStatus;
	private Context context;
	private ObserverHandler observerHandler;
	private EvictingQueue<Boolean> statistic;
	private String urlStr;
	
	public synchronized EConnectionStatus geteConnectionStatus() {
		return eConnectionStatus;
	}

	public InetConnectionIndicator(Context context) {
		super(context);
		this.context = context;
		
		netChecker = new NetChecker();
		statistic = EvictingQueue.create(STATISTIC_CAPACITY);
		eConnectionStatus = EConnectionStatus.RED;
		
		if(observerHandler == null) observerHandler = ObserverHandler.getInstance();
	}
	
	/**
	 * The timeout is static in NetChecker and so shared by all instances. The value -1 means
	 * netChecker is null, as it is after destroy.
	 */
	public int getTimeout(){
		int timeout = -1;
		if(netChecker != null){
			timeout = NetChecker.getTimeout();
		}
		return timeout;
	}
	
	public void setTimeout(int timeout){
		if(netChecker != null){
			NetChecker.setTimeout(timeout);
		}
	}
	
	public String getUrlStr() {
		return urlStr;
	}

	public void setUrlStr(String urlStr) {
		this.urlStr = urlStr;
	}

	@Override
	public void run() {
		
		if(urlStr == null || urlStr.length() <=0){
			Log.e("MPay2ParkEnforcement", " Not init urlStr ");
			setConnectionStatus(NetStatus.NOT_DEFINED_YET);
			return;
		}
		if(context == null){
			Log.e("MPay2ParkEnforcement", " Not init context ");
			setConnectionStatus(NetStatus.NOT_DEFINED_YET);
			return;
		}
		setConnectionStatus(NetChecker.checkNet(context, urlStr));
		if(observerHandler != null) observerHandler.notifyObservers(SIGNAL_RELOAD);
	}
	
	private void setConnectionStatus(NetStatus status){
		// Any status other than NET_OK, including NOT_DEFINED_YET, counts as a failure.
		if(status.compareTo(NetStatus.NET_OK) == 0){
			statistic.add(true);
		}else{
			statistic.add(false);
		}
		int succees = 0; 
		int countFail = 0;
		int countFailInRow = 0;
		int iteration = 0;
		boolean isFailInRow = false;
		// RED when the oldest RUNNING_FAIL checks all failed or every check in the window failed
		for(Boolean isSuccess : statistic){
			if(isSuccess == null)continue;
			if(isSuccess){
				++succees;
				countFail = 0;
			}else{
				++countFail;
				countFailInRow = countFail;
				// iteration RUNNING_FAIL-1 is the third-oldest entry, so this fires only when the
				// three oldest entries all failed. Examples, oldest first: F,F,F,T,T gives RED.
				// T,F,F,F,F leaves countFailInRow at 4 and gives YELLOW. A single failed first
				// check also gives YELLOW, which replaces the initial RED.
				if(countFail >= RUNNING_FAIL && iteration == RUNNING_FAIL-1) isFailInRow = true;
			}
			++iteration;
		}
		if(succees >= STATISTIC_CAPACITY){
			eConnectionStatus = EConnectionStatus.GREEN;
		}else{
			if(isFailInRow||countFailInRow >= STATISTIC_CAPACITY){
				eConnectionStatus = EConnectionStatus.RED;
			}else{
				eConnectionStatus = EConnectionStatus.YELLOW;
			}
		}
	}
	
	public void destroy(){
		urlStr = null;
		context = null;
		netChecker = null;
		if(statistic != null){
			statistic.clear();
			statistic = null;
		}
		eConnectionStatus = null;
	}

	@Override
	protected void parseJson(String json) throws JSONException {
		
	}

}
