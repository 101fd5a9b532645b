/*
 * Stand-in for the POS server (not rebuilt): an HTTPS file server on 127.0.0.1 that serves the
 * files of a folder (web-pos.json, an APK) with a self-signed certificate made when it starts.
 * Run: java stubs/posserver/PosServer.java PORT FOLDER
 */
package posserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PosServer {

	public static HttpsServer start(int port, final File folder) throws Exception {
		final char[] password = "posserver".toCharArray();
		final File keystore = File.createTempFile("posserver", ".p12");
		keystore.delete();
		final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-alias", "pos", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", new String(password)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0) {
			throw new Exception("keytool failed");
		}
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, password);
		}
		keystore.delete();
		final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", exchange -> {
			final File file = new File(folder, exchange.getRequestURI().getPath());
			System.out.println("pos server: GET " + exchange.getRequestURI().getPath() + (file.isFile() ? "" : " (not found)"));
			final byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		final HttpsServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("pos server: https://127.0.0.1:" + server.getAddress().getPort() + "/ serves " + args[1]);
	}
}
