/*
 * Gson-mapped status entry for a plate; the JSON key "lp" fills ln.
 */
package com.garrovik.mppsenforcementplus.data;

import com.google.gson.annotations.SerializedName;

public class ParkingZoneStatus {
    @SerializedName("uid")
    public int uid;

    @SerializedName("lp")
    public String ln;

    @SerializedName("ls")
    public String ls;

    @SerializedName("left")
    public int left;

    @SerializedName("sid")
    public Integer sid;

    public ParkingZoneStatus() {
        uid = -1;
        ls = "";
        ln = "";
    }

    public String getLicensePlate() {
        // Returns null only when both parts are null; otherwise it joins state and number, for
        // example "CA" and "7ABC123" give "CA7ABC123", skipping an empty or null part.
        if(ls == null && ln == null) {
            return null;
        }

        String lp = "";

        if(ls != null && ls.length() > 0) {
            lp = ls;
        }

        if(ln != null && ln.length() > 0) {
            lp = lp + ln;
        }

        return lp;
    }
}
