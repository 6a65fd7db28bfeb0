/*
 * Implements the OSGi device service's driver locator from an XML list of drivers whose URL is
 * read from a system property on every call, with nothing cached. readDrivers parses that document
 * with the injected SAX factory and keeps the attributes of each "driver" element. findDrivers
 * matches each entry's filter against the device properties. loadDriver resolves the entry's
 * location against the same URL and opens it.
 */
package com.ibm.osg.sample.simpledriverlocator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.FrameworkUtil;
import org.osgi.service.device.DriverLocator;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleDriverLocator implements DriverLocator {

	/**
	 * Holds the drivers document URL, which also serves as the base for relative driver locations.
	 */
	protected static final String driversProperty = 
		"simpledriverlocator.drivers";
	
	private SAXParserFactory factory;
	
	
	public SimpleDriverLocator(SAXParserFactory factory) {
		this.factory = factory;
	}

	public String[] findDrivers(Dictionary<String, ?> props) {
		List<String> ids = new ArrayList<>();
		try {
			for (Attributes driver : readDrivers()) {
				// A malformed filter or parse failure aborts the whole lookup with null rather
				// than returning a partial list.
				if (FrameworkUtil.createFilter(driver.getValue("filter")).match(props)) {
					ids.add(driver.getValue("id"));
				}
			}
		} catch (Exception e) {
			return null;
		}
		// No match yields null, not an empty array.
		return ids.isEmpty() ? null : ids.toArray(new String[0]);
	}

	public InputStream loadDriver(String id) throws IOException {
		for (Attributes driver : readDrivers()) {
			if (id.equals(driver.getValue("id"))) {
				// A relative location resolves beside the drivers document, so the property must
				// be an absolute URL.
				return new URL(new URL(System.getProperty(driversProperty)), driver.getValue("location")).openStream();
			}
		}
		return null;
	}

	private List<Attributes> readDrivers() throws IOException {
		List<Attributes> drivers = new ArrayList<>();
		try {
			this.factory.newSAXParser().parse(System.getProperty(driversProperty), new DefaultHandler() {
				public void startElement(String uri, String name, String qName, Attributes attributes) {
					if ("driver".equals(qName)) {
						// Copied because SAX parsers may reuse the Attributes object after
						// startElement returns.
						drivers.add(new AttributesImpl(attributes));
					}
				}
			});
		} catch (Exception e) {
			// Wrapping lets parser and configuration errors pass through loadDriver's IOException
			// signature.
			throw new IOException(e);
		}
		return drivers;
	}
}
