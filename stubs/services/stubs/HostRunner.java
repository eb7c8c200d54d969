/*
 * The host's class loading: Robolectric's runner, with the org.apache.http classes that Client uses
 * taken from httpclient and httpcore rather than from the stray old copies in android-all. The start
 * and the tests run under it.
 */
package stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {
	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Unlike the plain runner, org.apache.http classes load outside Robolectric's
		// instrumenting loader.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
	}
}
