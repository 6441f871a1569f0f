/*
 * A JUnit runner that every test class here uses to run Robolectric with a changed class-loading
 * setup.
 */
package com.talrerio.happypics;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with Apache HttpClient taken whole from its own library: android-all holds a few
 * of its classes (among them conn.ssl.SSLSocketFactory), which would break HTTPS through
 * DefaultHttpClient. On a device the platform's library is whole.
 */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage leaves every class under org.apache.http. to the parent class
		// loader, so none of them is taken from android-all or instrumented; all of them load from
		// the test classpath.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
