/*
 * Checks that XStreamUnmapped, an XStream, skips an element that has no matching field in the
 * target class instead of failing, and still fills the fields around it.
 */
package com.synerex.libs.sys.utils.xml;

import static org.junit.Assert.assertEquals;

import com.thoughtworks.xstream.XStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XStreamUnmappedTest {

    public static class Stall {
        String id;
        String plate;
    }

    @Test
    public void unmappedElementIsSkippedAndTheFieldsAreFilled() {
        XStream xStream = new XStreamUnmapped();
        xStream.alias("stall", Stall.class);
        // XStream's security framework rejects types that are not allowed, so Stall is allowed
        // explicitly.
        xStream.allowTypes(new Class[] {Stall.class});

        Stall stall = (Stall) xStream.fromXML("<stall><id>7</id><zone>4</zone><plate>ABC123</plate></stall>");

        assertEquals("7", stall.id);
        assertEquals("ABC123", stall.plate);
    }
}
