// Stand-in for the T2 parking-payment service (the app's IntellapayManager SOAP calls): the contents
// of its data file (stubs/t2-data.json), the accounts with their paid stalls and plates.
package com.garrovik.stubs.t2;

import java.util.ArrayList;
import java.util.List;

public class T2Data {
    public List<Account> accounts = new ArrayList<>();

    // one T2 customer; the backend's "ilpt" hands out the same login, password and tokens
    public static class Account {
        public String login;
        public String password;
        public String stallInfoToken;
        public String plateInfoToken;
        public List<Stall> stalls = new ArrayList<>();
        public List<Plate> plates = new ArrayList<>();
    }

    // a purchase for a stall; times in minutes from the server's start
    public static class Stall {
        public String setting;
        public int stallNumber;
        public int purchaseOffsetMin;
        public int expiryOffsetMin;
    }

    // a purchase for a plate; times in minutes from the server's start
    public static class Plate {
        public String plateNumber;
        public String regionName;
        public int purchaseOffsetMin;
        public int expiryOffsetMin;
    }
}
