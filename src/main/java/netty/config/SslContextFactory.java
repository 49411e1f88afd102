/*
 * Builds the TLS SSLContext for the https server from a JKS keystore on the classpath. The
 * keystore path and password are read once from SystemGlobals when the class loads. The context is
 * cached in a static field behind a synchronized getter, so concurrent first callers build it only
 * once.
 */
package netty.config;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import netty.util.SystemGlobals;

/**
 * https服务端的SSLContext, 密钥取自client.properties所指定的keystore
 */
public final class SslContextFactory {

	private static final String KEYSTORE = SystemGlobals.getValue("ssl.keystore");

	private static final String KEYSTORE_PASSWORD = SystemGlobals.getValue("ssl.keystore.password");

	private static SSLContext serverContext;

	/**
	 * Built once, on the first https connection, and shared by all later ones.
	 */
	public static synchronized SSLContext getServerContext() throws Exception {
		if (serverContext == null) {
			KeyStore ks = KeyStore.getInstance("JKS");
			// A missing resource gives a null stream, and KeyStore.load with a null stream yields
			// an empty keystore rather than an error, so the key managers then hold no key.
			try (InputStream input = SslContextFactory.class.getClassLoader().getResourceAsStream(KEYSTORE)) {
				ks.load(input, KEYSTORE_PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The one password opens both the keystore and the private keys inside it.
			kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
			serverContext = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source make the JDK use its installed
			// defaults.
			serverContext.init(kmf.getKeyManagers(), null, null);
		}
		return serverContext;
	}
}
