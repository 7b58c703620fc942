package org.bratetec.instalog;

import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Sets up the JDK's TLS before Robolectric puts Conscrypt first among the security providers, so
 * that the sign-in stand-in's HTTPS server and the SDK's client can use it.
 */
public class TlsFirst extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		SSLContext.getDefault().getSocketFactory().createSocket().close();
	}
}
