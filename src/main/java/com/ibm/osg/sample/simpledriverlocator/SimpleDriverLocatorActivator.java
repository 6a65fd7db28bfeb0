package com.ibm.osg.sample.simpledriverlocator;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class SimpleDriverLocatorActivator implements BundleActivator, ServiceTrackerCustomizer {

	protected static final String driverLocatorClazz = 
		"org.osgi.service.device.DriverLocator";
	
	protected static final String saxFactoryClazz = 
		"javax.xml.parsers.SAXParserFactory";
	
	private ServiceRegistration registration;
	
	private ServiceTracker parserTracker;
	
	private BundleContext context;
	
	private boolean driverLocatorRegistered = false;
	
	
	public SimpleDriverLocatorActivator() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// Stored before the tracker opens, because open can call addingService at once for
		// factories already registered.
		this.context = context;
		
		/* This is OPTIONAL.
		 * 
		 * In general, you should try to make your DriverLocator implementations 
		 * autonomous. This is not autonomous because it needs a SAXParserFactory. 
		 * To check for the presence of this service, I use a ServiceTracker.
		 * 
		 * The SimpleDriverLocator is registered when the SAXParserFactory is
		 * available, and unregistered when the SAXParserFactory is withdrawn.
		 */
		parserTracker = new ServiceTracker(context, 
				saxFactoryClazz, this);
		
		parserTracker.open();
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Closing the tracker calls removedService for each tracked factory, which also
		// unregisters the locator.
		this.parserTracker.close();
	}


	/**
	 *  This method is called when a SAXParserFactory service is present.
	 *  
	 * 	If a DriverLocator is not already registered, then the method will
	 *  register a SimpleDriverLocator.
	 */
	public synchronized Object addingService(final ServiceReference reference) {
		final SAXParserFactory service = 
			(SAXParserFactory) this.context.getService(reference);
		
		// Only the first tracked SAXParserFactory creates a locator; later factories are tracked
		// but reuse the existing registration.
		if (!this.driverLocatorRegistered) {
			final SimpleDriverLocator driverLocator = 
				new SimpleDriverLocator(service);
			
			this.registration =
				(ServiceRegistration) AccessController.doPrivileged(new PrivilegedAction() {
					// The anonymous class reads the context field because the method has no
					// context parameter; the field must already be set by start.
					public Object run() {
						return context.registerService(driverLocatorClazz, 
								driverLocator, null);
					}
				});
			
			this.driverLocatorRegistered = true;
		}
		
		// Returning the factory makes the tracker keep it; a null return would stop tracking it
		// and removedService would never run for it.
		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
		/* Left intentionally blank. */
	}

	/**
	 * This method is called when the SAXParserFactory is no longer available.
	 * 
	 * The method unregisters the SimpleDriverLocator.
	 */
	public synchronized void removedService(ServiceReference reference, Object service) {
		// Runs for each tracked factory that goes away, also on close, hence the flag check;
		// a factory that remains gets a new locator.
		if (this.driverLocatorRegistered) {
			this.registration.unregister();
	
			this.driverLocatorRegistered = false;
		}
		this.context.ungetService(reference);
		ServiceReference remaining = this.parserTracker.getServiceReference();
		if (remaining != null) {
			addingService(remaining);
			this.context.ungetService(remaining);
		}
	}


}
