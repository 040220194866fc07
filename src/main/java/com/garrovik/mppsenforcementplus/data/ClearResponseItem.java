/*
 * Gson mapping of one response entry that pairs a space id with a parking session id.
 */
package com.garrovik.mppsenforcementplus.data;

import com.google.gson.annotations.SerializedName;

public class ClearResponseItem {

    @SerializedName("space_id")
    public int spaceId;

    @SerializedName("parking_session")
    public int parkingSession;
}
