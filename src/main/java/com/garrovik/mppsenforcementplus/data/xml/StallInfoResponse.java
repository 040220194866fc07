/*
 * Collects every stallInfos element sitting directly inside the stall response into one list, with
 * no wrapping element.
 */
package com.garrovik.mppsenforcementplus.data.xml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("ns2:StallInfoResponse")
public class StallInfoResponse {
    @XStreamImplicit(itemFieldName = "stallInfos")
    public ArrayList<StallInfo> stallInfos;
}
