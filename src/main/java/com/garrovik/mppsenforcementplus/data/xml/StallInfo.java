/*
 * Holds one stall record from a stall reply as raw strings, and derives epoch milliseconds for its
 * expiry and purchase times. convertFields must run after XStream fills the strings. It parses
 * each one with a literal 'Z' pattern in DateFormatter.INTELLAPAY_TIME_ZONE. Both longs start at
 * -1, so a null or empty string, or a parse that returns null, leaves -1 rather than 0.
 */
package com.garrovik.mppsenforcementplus.data.xml;

import com.garrovik.mppsenforcementplus.utils.DateFormatter;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

@XStreamAlias("stallInfos")
public class StallInfo {
    public long expiryDateLong = -1;
    public long purchaseDateLong = -1;
    @XStreamAlias("expiryDate")
    public String expiryDate;
    @XStreamAlias("purchaseDate")
    public String purchaseDate;
    @XStreamAlias("setting")
    public String setting;
    @XStreamAlias("status")
    public String status;
    @XStreamAlias("stallNumber")
    public String stallNumber;

    public void convertFields() {
        if (expiryDate != null && expiryDate.length() > 0) {
            Date date = DateFormatter.getTime(expiryDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", DateFormatter.INTELLAPAY_TIME_ZONE);
            if (date != null) {
                expiryDateLong = date.getTime();
            }
        }

        if (purchaseDate != null && purchaseDate.length() > 0) {
            Date date = DateFormatter.getTime(purchaseDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", DateFormatter.INTELLAPAY_TIME_ZONE);
            if (date != null) {
                purchaseDateLong = date.getTime();
            }
        }
    }
}
