/*
 * Gson mapping for login credentials, two tokens and an API type, each read from and written to
 * the snake_case JSON key shown above it.
 */
package com.garrovik.mppsenforcementplus.data;

import com.google.gson.annotations.SerializedName;

public class CredentialsGson {

    @SerializedName("login")
    public String login;

    @SerializedName("password")
    public String password;

    @SerializedName("stall_info_token")
    public String stallInfoToken;

    @SerializedName("plate_info_token")
    public String plateInfoToken;

    @SerializedName("api_type")
    public String apiType;
}
