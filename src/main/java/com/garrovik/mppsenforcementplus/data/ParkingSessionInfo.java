/*
 * Gson-mapped parking session record. Its getNumberVar picks a label: the space number when there
 * is one, otherwise state and plate joined, so TX and ABC123 give TXABC123.
 */
package com.garrovik.mppsenforcementplus.data;

import com.google.gson.annotations.SerializedName;

public class ParkingSessionInfo {

    @SerializedName("space_number")
    public String spaceNumber;

    /**
     * Fields without SerializedName, such as number, status and the two ids below, are matched by
     * Gson under their own field names.
     */
    public String number;

    public String getNumberVar() {
        if (spaceNumber != null && spaceNumber.length() > 0) {
            return spaceNumber;
        } else {
            return licenseState + licensePlate;
        }
    }

    public String status;

    @SerializedName("license_plate")
    public String licensePlate;

    @SerializedName("license_state")
    public String licenseState;

    @SerializedName("zone_number")
    public String zoneNumber;

    @SerializedName("started_at_utc")
    public int startedAt;

    @SerializedName("ended_at_utc")
    public int endedAt;

    @SerializedName("total")
    public Integer total;

    @SerializedName("parking_fee")
    public Integer parkingFee;

    @SerializedName("transaction_fee")
    public Integer transactionFee;

    public int parkingSpaceId;
    public int parkingZoneId;
}
