package com.garsadex.ssl.vpn.common;

import android.util.Xml;

import com.garsadex.bugreport.easyapp.logger.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;

/**
 * Reads a small XML document into maps: an element holding other elements becomes a HashMap of
 * their names to their values, an element holding only text becomes that text. The map returned
 * holds the root element under its name.
 */
public class XmlToMapParser {

	private static final String TAG = "XmlToMapParser";

	/**
	 * @return the document as maps, or null when it cannot be read
	 */
	public static HashMap<String, Object> parse(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			HashMap<String, Object> result = new HashMap<String, Object>();
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					result.put(name, readElement(parser));
				}
				event = parser.next();
			}
			return result;
		} catch (Exception e) {
			Log.error(TAG, "parse xml failed", e);
			return null;
		}
	}

	public static HashMap<String, Object> parse2(String xml) {
		return parse(xml);
	}

	/** Escapes the markup characters of a text value, so that parse gives it back as it was. */
	public static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** reads from the START_TAG of an element to its END_TAG */
	private static Object readElement(XmlPullParser parser) throws Exception {
		HashMap<String, Object> children = null;
		StringBuilder text = new StringBuilder();
		int event = parser.next();
		while (event != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				if (children == null) {
					children = new HashMap<String, Object>();
				}
				String name = parser.getName();
				children.put(name, readElement(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
			event = parser.next();
		}
		if (children != null) {
			return children;
		}
		return text.toString();
	}
}
