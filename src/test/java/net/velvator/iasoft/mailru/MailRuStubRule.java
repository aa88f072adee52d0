/*
 * Starts the server script in a child JVM on a free loopback port and waits until it accepts
 * connections. It then sets the http and https proxy properties and the SSL trust store of this
 * JVM to point at it.
 */
package net.velvator.iasoft.mailru;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.rules.ExternalResource;

/**
 * Запускает заменитель серверов mail.ru (stubs/MailRuStub.java) так же, как README, и направляет на него JVM.
 */
public class MailRuStubRule extends ExternalResource {
	private Process process;

	@Override
	protected void before() throws Exception {
		int port;
		// Port 0 lets the system pick a free port. The socket is closed at once so that the child
		// can bind the same port.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/MailRuStub.java", String.valueOf(port), "stubs/blogs")
				.redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File("target/stub.log"))).start();
		// Polls every 200 ms and rethrows the last connection error once the child has exited or
		// about 300 attempts have failed.
		for (int i = 0;; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (IOException e) {
				if (!process.isAlive() || i > 300) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(port));
		}
		// The server creates this keystore before it starts listening, so the file exists once the
		// loop above has connected.
		System.setProperty("javax.net.ssl.trustStore", "target/stub-keystore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@Override
	protected void after() {
		// Only the child process is stopped. The proxy and trust store properties stay set for the
		// rest of the JVM.
		process.destroy();
	}
}
