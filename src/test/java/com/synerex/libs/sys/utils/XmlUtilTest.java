/*
 * Checks XmlUtil: parsing a string into a DOM Document, and reading the first text of a tag from a
 * document or from an element. It also checks null for a missing tag or malformed XML, and the
 * removal of characters before the first tag.
 */
package com.synerex.libs.sys.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilTest {

	@Test
	public void firstValueIsReadFromTheDocumentOrFromAnElement() {
		Document document = XmlUtil.getDocumentFromStrXML("<stall><id>7</id><plate><id>ABC123</id></plate></stall>");
		Element plate = (Element) document.getElementsByTagName("plate").item(0);

		assertEquals("7", XmlUtil.getValueStringFromXML("id", document));
		// Searched from the plate element, the first id is the nested one, not the stall's.
		assertEquals("ABC123", XmlUtil.getValueStringFromXML("id", plate));
		assertNull(XmlUtil.getValueStringFromXML("expiry", document));
	}

	@Test
	public void malformedXmlGivesNoDocument() {
		assertNull(XmlUtil.getDocumentFromStrXML("<stall><id>7</stall>"));
	}

	@Test
	public void textBeforeTheFirstTagIsDropped() {
		assertEquals("<r>1</r>", XmlUtil.clearBugTitle("\ufeffHTTP junk<r>1</r>"));
	}
}
