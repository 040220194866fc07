/*
 * Holds one plate record from a plate lookup reply as raw strings, and derives epoch milliseconds
 * from its two timestamps. After XStream fills the string fields, convertFields must be called
 * before expiryDateLong and purchasedDateLong hold anything. Each string is parsed with a literal
 * 'Z' pattern in DateFormatter.INTELLAPAY_TIME_ZONE. A null or empty string, or a parse that
 * returns null, leaves its long at 0.
 */
package com.garrovik.mppsenforcementplus.data.xml;

import com.garrovik.mppsenforcementplus.utils.DateFormatter;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

@XStreamAlias("plateInfo")
public class PlateInfo {
    @XStreamAlias("plateNumber")
    public String plateNumber;

    @XStreamAlias("status")
    public String status;

    @XStreamAlias("expiryDate")
    public String expiryDate;
    public long expiryDateLong;

    @XStreamAlias("purchasedDate")
    public String purchasedDate;
    public long purchasedDateLong;

    @XStreamAlias("regionName")
    public String regionName;

    public void convertFields() {
        if (expiryDate != null && expiryDate.length() > 0) {
            Date date = DateFormatter.getTime(expiryDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", DateFormatter.INTELLAPAY_TIME_ZONE);
            if (date != null) {
                expiryDateLong = date.getTime();
            }
        }

        if (purchasedDate != null && purchasedDate.length() > 0) {
            Date date = DateFormatter.getTime(purchasedDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", DateFormatter.INTELLAPAY_TIME_ZONE);
            if (date != null) {
                purchasedDateLong = date.getTime();
            }
        }
    }
}
