/*
 * Mutable data holder with no behavior: every value is a public field, all strings except the
 * fine, a float, so callers fill and read it directly.
 */
package com.garrovik.mppsenforcementplus.data;

public class PrintTicketConfirmationData {
    public String make;
    public String model;
    public String color;
    public String comments;
    public String ticketNumber;
    public String issuedAt;
    public String licenseNumber;
    public float fine;
    public String parkingZone;
    public String spaceNumber;
    public String officer;
    public String startedAt;
    public String endedAt;
    public String licenseState;
    public String expiryDate;
}
