// Stand-in for the project's backend server (the app's "mp2pgapi/front-end/" API): the contents of
// its data file (stubs/backend-data.json) and the state that requests change.
package com.garrovik.stubs.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BackendData {
    public List<User> users = new ArrayList<>();
    public List<Zone> zones = new ArrayList<>();
    public List<ParkingSession> sessions = new ArrayList<>();
    public List<DictionaryItem> registrationTypes = new ArrayList<>();
    public List<DictionaryItem> vehicleBodyTypes = new ArrayList<>();
    public List<DictionaryItem> violationTypes = new ArrayList<>();
    // violation type id -> fine in cents
    public Map<String, Integer> fines;
    public List<T2Credentials> t2Credentials = new ArrayList<>();
    public long nextTicketNumber = 1;

    public static class User {
        public String login;
        public String password;
        public String firstname;
        public String lastname;
        public String phoneNumber;
        public int organizationId;
        public boolean sendTroubleshootingLogs;
        public boolean sendTroubleshootingScreenShots;
        public CompanyInfo companyInfo = new CompanyInfo();
    }

    public static class CompanyInfo {
        public boolean enableTicketing;
    }

    public static class Zone {
        public int id;
        public String number;
        public String name;
        public int clientId;
        public String address;
        public String city;
        public String state;
        public String zipcode;
        public String country;
        public double latitude;
        public double longitude;
        // seconds left at which a session counts as expiring soon
        public int soonExpire;
        // cents per hour and cents per paid session
        public int hourlyRate;
        public int transactionFee;
        public List<SubZone> subZones = new ArrayList<>();
    }

    public static class SubZone {
        public int id;
        public String name;
        public List<Space> spaces = new ArrayList<>();
    }

    public static class Space {
        public int id;
        public String number;
    }

    public static class ParkingSession {
        public int id;
        public int zoneId;
        // null for a session known by plate only (zones without spaces)
        public Integer spaceId;
        public String licensePlate;
        public String licenseState;
        // minutes from the server's start
        public int startOffsetMin;
        public int endOffsetMin;

        // epoch seconds, set when the server starts
        transient long startedAt;
        transient long endedAt;
        transient boolean acknowledged;
        transient boolean ticketed;
        transient boolean cleared;
    }

    public static class DictionaryItem {
        public int id;
        public String description;
    }

    public static class T2Credentials {
        public int organizationId;
        public String login;
        public String password;
        public String stallInfoToken;
        public String plateInfoToken;
        public String apiType;
    }

    public static class Ticket {
        public String ticketNumber;
        public String login;
        public int sessionId;
        public int violationType;
        public int fine;
        public long issuedAt;
        // every form field the app sent
        public Map<String, String> fields;
    }

    public static class PushedLog {
        public String login;
        public String text;
    }
}
