/*
 * Parses XML text into a DOM Document and reads single element values from it.
 * getDocumentFromStrXML turns off external entity loading where the parser supports it and returns
 * null on bad input instead of throwing. The two getValueStringFromXML overloads return the text
 * of the first element with a given tag anywhere below a Document or an Element. clearBugTitle
 * strips any text in front of the first '<' so such strings can be parsed.
 */
package com.synerex.libs.sys.utils;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtil {
	
	private static final char TITLE_AFTER_BUG_TAG = '<';

	/**
	 * Parse errors are logged with the whole input and give null, so callers must check the
	 * result; a null str also ends in the catch.
	 */
	public static Document getDocumentFromStrXML(String str) {
		Document result = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance() ;
		try {
			// Both calls share one try, so if the first feature is rejected the second is never
			// attempted and parsing goes on with the parser's defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder() ;
			result = db.parse(new InputSource(new StringReader(str))) ;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("WARNING", "XmlUtil.getDocumentFromStrXML(String). Error parse string : " + str);
		}
		return result;
	}

	/**
	 * Searches all descendant levels in document order and returns the first match's text, which
	 * includes the text of nested children. The result is null when element is null or no tag
	 * matches, and extra matches are only logged.
	 */
	public static String getValueStringFromXML(String name, Element element) {
		String result = null;
		if (element != null) {
			NodeList nodeList = element.getElementsByTagName(name);
			int nodeLength = nodeList.getLength();
			if (nodeLength > 0) {
				Element node = (Element) nodeList.item(0);
				result = node.getTextContent();
				if (nodeLength > 1) {
					Log.w("WARNING", "getValueString Element: nodeLength > 1");
				}
			}
		}
		return result;
	}

	/**
	 * Same lookup started from the document root, so the tag may sit anywhere in the tree.
	 */
	public static String getValueStringFromXML(String name, Document document) {
		String result = null;
		if (document != null) {
			NodeList nodeList = document.getElementsByTagName(name);
			int nodeLength = nodeList.getLength();
			if (nodeLength > 0) {
				Element node = (Element) nodeList.item(0);
				result = node.getTextContent();
				if (nodeLength > 1) {
					Log.w("WARNING", "getValueString Document: nodeLength > 1");
				}
			}
		}
		return result;
	}

	/**
	 * Drops every character before the first '<', so "abc<a/>" becomes "<a/>". Text already
	 * starting with '<' is returned as is, text with no '<' becomes empty, and null or empty input
	 * is returned unchanged.
	 */
	public static String clearBugTitle(String str) {
		String result = str;
		if (result != null && result.length() > 0) {
			char[] buff = result.toCharArray();
			if (buff != null && buff.length > 0) {
				if (buff[0] != TITLE_AFTER_BUG_TAG) {
					StringBuffer sBuf = new StringBuffer();
					boolean started = false;
					for (char c : buff) {
						if (started == false && c == TITLE_AFTER_BUG_TAG) {
							started = true;
						}
						if (started) {
							sBuf.append(c);
						}
					}
					result = sBuf.toString();
				}
			}
		}
		return result;
	}
}
