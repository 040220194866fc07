/*
 * Collects every plateInfo element sitting directly inside the plate lookup response into one
 * list, with no wrapping element.
 */
package com.garrovik.mppsenforcementplus.data.xml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("ns2:PlateInfoByPlateResponse")
public class PlateInfoResponse {
    @XStreamImplicit(itemFieldName = "plateInfo")
    public ArrayList<PlateInfo> plateInfos;
}
