/*
 * Stand-in: the module's servers, run on this machine in the module's JVM (standin.Plugin starts them once):
 * the maker's web server (Web), the web portal (Portal), the SMTP servers (Mail) and the FTP server (Ftp).
 * The module reaches them by the hosts of its own settings, mapped to 127.0.0.1 by stubs/peers/hosts
 * (-Djdk.net.hosts.file). The TLS servers use the key store that the JVM is given as its trust store
 * (-Djavax.net.ssl.trustStore=stubs/peers/peers.p12 -Djavax.net.ssl.trustStorePassword=changeit).
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Peers {
	static String keyStore = System.getProperty("javax.net.ssl.trustStore");
	static String password = System.getProperty("javax.net.ssl.trustStorePassword", "");

	public static void start() {
		try {
			Web.start(tls());
		} catch (Exception e) {
			Console.print("web: " + e);
		}
		try {
			Portal.start(tls());
		} catch (Exception e) {
			Console.print("portal: " + e);
		}
		try {
			Mail.start();
		} catch (Exception e) {
			Console.print("mail: " + e);
		}
		try {
			Ftp.start();
		} catch (Exception e) {
			Console.print("ftp: " + e);
		}
	}

	// the servers' TLS: the key of the peers' key store
	static SSLContext tls() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(factory.getKeyManagers(), null, null);
		return tls;
	}

	static void daemon(Runnable work) {
		Thread t = new Thread(work);
		t.setDaemon(true);
		t.start();
	}
}
