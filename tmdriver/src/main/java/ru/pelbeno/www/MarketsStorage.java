/*
 * Keeps a list of markets and a version number in memory and persists both as one XML record in a
 * record store. save builds the XML, recreates the store and writes the text as Windows-1251
 * bytes; load reads the first record back, converts it and rebuilds the list with a pull parser.
 * getMarketById searches whatever list is current. Record store and parser errors are caught and
 * ignored, so callers get no failure signal.
 */
package ru.pelbeno.www;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MarketsStorage {
	/**
	 * Plain data holder; save writes each field as a child element of Market, and load fills them
	 * back from those elements.
	 */
	public class Market {
		int id;
		String name;
		int type;
		boolean showCreatorTaxiName;
		boolean canPutOrdersInQueue;
	}

	public Vector getMarketsList() {
		return marketsList;
	}

	public void setVersion(int newVersion) {
		version = newVersion;
	}

	public int getVersion() {
		return version;
	}

	public void setMarketsList(Vector newMarketsList) {
		// Passing a different vector empties the old one first, so a reference obtained earlier
		// from getMarketsList becomes empty; passing the current vector again keeps its contents.
		if (newMarketsList != marketsList)
			marketsList.removeAllElements();
		marketsList = newMarketsList;
	}

	public void save() {
		StringBuffer xml = new StringBuffer("<Markets>");
		xml.append("<Version>").append(version).append("</Version>");
		for (int i = 0; i < marketsList.size(); i++) {
			Market m = (Market) marketsList.elementAt(i);
			xml.append("<Market>");
			xml.append("<Id>").append(m.id).append("</Id>");
			xml.append("<Name>").append(Utils.textToXML(m.name))
					.append("</Name>");
			xml.append("<Type>").append(m.type).append("</Type>");
			xml.append("<ShowCreatorTaxiName>")
					.append(m.showCreatorTaxiName)
					.append("</ShowCreatorTaxiName>");
			xml.append("<CanPutOrdersInQueue>")
					.append(m.canPutOrdersInQueue)
					.append("</CanPutOrdersInQueue>");
			xml.append("</Market>");
		}
		xml.append("</Markets>");

		try {
			// Deleting before reopening leaves only the record added below, which is the one load
			// reads as the first enumerated record.
			RecordStore.deleteRecordStore("TMDriverMarkets");
			RecordStore rs = RecordStore.openRecordStore("TMDriverMarkets",
					true);

			try {
				// stored as a single Windows-1251 record, one byte per char
				byte[] b = new byte[xml.length()];
				Network.UTFToWin1251(b, 0, xml.toString());
				rs.addRecord(b, 0, b.length);
			} finally {
				rs.closeRecordStore();
			}

		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
	}

	public void load() {
		String xml = "";

		try {
			RecordStore rs = RecordStore.openRecordStore("TMDriverMarkets",
					true);

			try {
				RecordEnumeration re = rs
						.enumerateRecords(null, null, true);
				// Only the first record is read; with an empty store xml stays the empty string
				// and the parser gets no elements.
				if (re.hasNextElement()) {
					xml = new String(re.nextRecord());
					xml = Network.win1251ToUTF(xml);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		} catch (Exception e) {
		}

		KXmlParser parser = null;
		InputStreamReader reader = null;
		try {
			byte[] xmlByteArray = xml.getBytes("UTF-8");
			ByteArrayInputStream xmlStream = new ByteArrayInputStream(
					xmlByteArray);
			reader = new InputStreamReader(xmlStream, "UTF-8");
			parser = new KXmlParser();
		} catch (UnsupportedEncodingException e) {
		}

		// The old entries are cleared before parsing, so a parse error part-way through leaves
		// only the markets read so far.
		marketsList.removeAllElements();

		int event;
		try {
			parser.setInput(reader);
			do {
				event = parser.next();
				if (event == XmlPullParser.START_TAG
						&& parser.getName().equals("Version")) {
					version = Integer.parseInt(parser.nextText());
				} else if (event == XmlPullParser.START_TAG
						&& parser.getName().equals("Market")) {
					Market m = new Market();
					// Reads child elements until the closing Market tag or end of document;
					// unknown tags are skipped, and absent ones leave defaults of 0, null or
					// false.
					do {
						event = parser.next();
						if (event == XmlPullParser.START_TAG
								&& parser.getName().equals("Id")) {
							m.id = Integer.parseInt(parser.nextText());
						} else if (event == XmlPullParser.START_TAG
								&& parser.getName().equals("Name")) {
							m.name = parser.nextText();
						} else if (event == XmlPullParser.START_TAG
								&& parser.getName().equals("Type")) {
							m.type = Integer.parseInt(parser.nextText());
						} else if (event == XmlPullParser.START_TAG
								&& parser.getName().equals(
										"ShowCreatorTaxiName")) {
							// Only the exact text "true" sets the flag, so "True" or an empty
							// element gives false.
							m.showCreatorTaxiName = parser.nextText().equals(
									"true");
						}
						else if (event == XmlPullParser.START_TAG
								&& parser.getName().equals(
										"CanPutOrdersInQueue")) {
							m.canPutOrdersInQueue = parser.nextText().equals(
									"true");
						}
					} while (!(event == XmlPullParser.END_TAG && parser
							.getName().equals("Market"))
							&& event != XmlPullParser.END_DOCUMENT);
					marketsList.addElement(m);
				}
			} while (event != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Linear scan returning the first market whose id matches, or null when none does; with
	 * duplicate ids later entries are never returned.
	 */
	public Market getMarketById(int id) {
		for (int i = 0; i < marketsList.size(); i++) {
			Market m = (Market) marketsList.elementAt(i);
			if (m.id == id) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Shared by all methods and replaced by setMarketsList.
	 */
	private Vector marketsList = new Vector();
	private int version = 0;
}
