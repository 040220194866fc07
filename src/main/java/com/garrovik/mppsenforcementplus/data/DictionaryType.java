/*
 * One lookup entry, an id and a description, read by Gson and stored by DictionaryTable.
 */
package com.garrovik.mppsenforcementplus.data;

import com.google.gson.annotations.SerializedName;

public class DictionaryType {

    @SerializedName("id")
    public int id;

    @SerializedName("description")
    public String description;
}
