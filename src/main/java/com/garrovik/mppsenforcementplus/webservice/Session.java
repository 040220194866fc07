/*
 * Holds the logged-in user's token, names, feature flags and contact details in one eagerly
 * created instance, reached process-wide through getInstance.
 */
package com.garrovik.mppsenforcementplus.webservice;

public class Session {
	private static final Session INSTANCE = new Session();
	
	public String token;
	public String firstnameUser;
    public String lastnameUser;
	public boolean isEnableTicketing;
	public boolean sendBackTroubleshootingLogs;
	public boolean sendBackTroubleshootingScreenShots;
	public String login;
    public int organizationId;
    public String phoneNumber;
	

	private Session() { }
	
	public static Session getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Resets the token, names and flags; login, organizationId and phoneNumber keep their values.
	 */
	public void destroy() {
		token = null;
		firstnameUser = null;
        lastnameUser = null;
		isEnableTicketing = false;
		sendBackTroubleshootingLogs = false;
		sendBackTroubleshootingScreenShots = false;
	}

}
