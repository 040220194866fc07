/*
 * Maps a SOAP reply body; the response element present fills its field, the other stays null.
 */
package com.garrovik.mppsenforcementplus.data.xml;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("soap:Body")
public class Body {
    @XStreamAlias("ns2:PlateInfoByPlateResponse")
    public PlateInfoResponse plateInfoResponse;

    @XStreamAlias("ns2:StallInfoResponse")
    public StallInfoResponse stallInfoResponse;
}
