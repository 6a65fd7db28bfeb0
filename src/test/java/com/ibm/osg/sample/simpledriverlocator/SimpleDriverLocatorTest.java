/*
 * Starts an embedded Felix framework, installs the built classes as a bundle, and checks that its
 * DriverLocator service follows registered SAXParserFactory services. It expects no service
 * without a factory and exactly one with two factories. The locator must remain after the first
 * factory is unregistered. It then queries drivers from the test XML and expects the service to go
 * away when the bundle stops.
 */
package com.ibm.osg.sample.simpledriverlocator;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;
import java.util.Scanner;

import javax.xml.parsers.SAXParserFactory;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.*;
import org.osgi.service.device.DriverLocator;

public class SimpleDriverLocatorTest {

	@Test
	public void locatorFollowsParserFactoriesAndFindsDrivers() throws Exception {
		Felix framework = new Felix(new Hashtable<String, String>() {{
			put("org.osgi.framework.storage", "target/felix");
			// Wipes storage on first init so bundles cached by earlier runs are not reused.
			put("org.osgi.framework.storage.clean", "onFirstInit");
			// The system bundle exports the device package so the bundle and the test share the
			// same DriverLocator class.
			put("org.osgi.framework.system.packages.extra", "org.osgi.service.device");
		}});
		framework.start();
		BundleContext context = framework.getBundleContext();
		// The reference scheme runs the bundle from the directory in place without copying it.
		context.installBundle("reference:" + new File("target/classes").toURI()).start();
		System.setProperty(SimpleDriverLocator.driversProperty, "file:src/test/resources/drivers.xml");
		assertNull(context.getServiceReference(DriverLocator.class));
		ServiceRegistration<?> first = context.registerService(SAXParserFactory.class, SAXParserFactory.newInstance(), null);
		context.registerService(SAXParserFactory.class, SAXParserFactory.newInstance(), null);
		assertEquals(1, context.getServiceReferences(DriverLocator.class, null).size());
		first.unregister();
		DriverLocator locator = context.getService(context.getServiceReference(DriverLocator.class));

		Hashtable<String, Object> device = new Hashtable<>();
		// The filter matches an array value when any element matches.
		device.put("DEVICE_CATEGORY", new String[] {"serial"});
		assertArrayEquals(new String[] {"acme.serial", "acme.modem"}, locator.findDrivers(device));
		device.put("DEVICE_CATEGORY", "printer");
		assertNull(locator.findDrivers(device));
		assertEquals("<drivers>", new Scanner(locator.loadDriver("acme.modem")).nextLine());
		assertNull(locator.loadDriver("acme.usb"));

		// A factory is present here, so the service can disappear only because the bundle stopped.
		context.registerService(SAXParserFactory.class, SAXParserFactory.newInstance(), null);
		// Id 1 is the first installed bundle, after system bundle 0.
		context.getBundle(1).stop();
		assertNull(context.getServiceReference(DriverLocator.class));
	}
}
