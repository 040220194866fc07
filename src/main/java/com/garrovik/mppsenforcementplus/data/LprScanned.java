/*
 * Holds one plate-recognition read as LprScannedTable stores it, and converts it to a
 * ParkingSpace.
 */
package com.garrovik.mppsenforcementplus.data;

public class LprScanned {

    /**
     * The value -1 marks a row that is not stored yet; fillByItem then leaves _id out.
     */
    public long id = -1;
    public long parkingZoneId = -1;

    public String devName;
    public String ls = "";
    public String ln = "";
    public long timestamp = -1;
    public String token = "" ;
    public boolean isAcknowledged = false;

    /**
     * The result is always a scanned VIOLATION, and the cast narrows the zone id from long to int.
     */
    public ParkingSpace toParkingSpace(){

        ParkingSpace parkingSpace = new ParkingSpace();

        parkingSpace.devName = this.devName;
        parkingSpace.licNumber = this.ln;
        parkingSpace.licSate = this.ls;
        parkingSpace.parkingZoneId = (int) this.parkingZoneId;
        parkingSpace.isScanLpr = true;
        parkingSpace.lprScannedId = this.id;
        parkingSpace.status = ParkingSpace.EStatus.VIOLATION;
        parkingSpace.isAcknowledged = this.isAcknowledged;

        return parkingSpace;
    }
}
