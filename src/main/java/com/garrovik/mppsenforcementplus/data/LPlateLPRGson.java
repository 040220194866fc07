/*
 * Gson mapping of a plate entry with a name, the plate text and a state.
 */
package com.garrovik.mppsenforcementplus.data;

import com.google.gson.annotations.SerializedName;

public class LPlateLPRGson {

    @SerializedName("name")
    public String name;

    @SerializedName("plate")
    public String plate;

    @SerializedName("state")
    public String state;
}
