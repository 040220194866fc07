/*
 * Root of a deserialized SOAP reply, mapped to soap:Envelope and holding its body.
 */
package com.garrovik.mppsenforcementplus.data.xml;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("soap:Envelope")
public class Envelope {
    @XStreamAlias("soap:Body")
    public Body body;
}
