/*
 * Runs Request against a real HTTPS server on loopback and checks what reaches the server and what
 * the Callback gets. Each test goes through call, which starts the request and turns the main
 * looper until onCompleted fires, since the result is delivered there. The server logs one line
 * per request and answers according to the path.
 */
package re.notifica.api;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import re.notifica.Notificare;

// TLS on the JDK's own providers, the same on every machine
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	private HttpsServer server;
	private final List<String> seen = new ArrayList<String>();
	private final List<String> events = new ArrayList<String>();

	/** An HTTPS server on loopback, with a certificate made for it and trusted by the client. */
	@Before
	public void startServer() throws Exception {
		File keys = File.createTempFile("server", ".p12");
		// The file is removed and only its name kept, since keytool fails on an existing empty
		// keystore file.
		keys.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
				"-storepass", "secret", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1")
				.start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(store, "secret".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
		// The same store serves as the trust store, so the client trusts the server's own
		// certificate.
		trustManagers.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// This applies to every HttpsURLConnection opened afterwards in the JVM, not only in this
		// test.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		// Port 0 lets the system pick a free port, which call reads back.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String path = exchange.getRequestURI().getPath();
			// /text answers with a body that isn't JSON, /fail with a 404 and a message, and any
			// other path with {"ok":true}.
			byte[] body = (path.equals("/text") ? "not json" : path.equals("/fail") ? "{\"message\":\"No such device\"}" : "{\"ok\":true}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.equals("/fail") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private Response call(String path, String method, JSONObject json) throws Exception {
		URL url = new URL("https://127.0.0.1:" + server.getAddress().getPort() + path);
		// A one-slot array lets the anonymous callback hand its result out.
		final Response[] completed = new Response[1];
		new Request(url, method, true, json, new Callback() {
			@Override
			public void onStart() {
				events.add("start");
			}

			@Override
			public void onCompleted(Response response) {
				events.add("completed");
				completed[0] = response;
			}
		}).call();
		// Polls for up to about ten seconds, idling the main looper each time so the completion
		// posted there can run. If it never runs, null is returned.
		for (int i = 0; i < 1000 && completed[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return completed[0];
	}

	private static String basic(String key, String secret) {
		// NO_WRAP keeps the encoded credentials on one line, as a header needs.
		return "Basic " + Base64.encodeToString((key + ":" + secret).getBytes(), Base64.NO_WRAP);
	}

	@Test
	public void postHandsTheParsedResponseToTheCallback() throws Exception {
		Response response = call("/devices", "POST", new JSONObject().put("deviceID", "device-1"));

		assertEquals(asList("start", "completed"), events);
		assertEquals(200, response.getResponseCode());
		assertTrue(response.getResponseData().getBoolean("ok"));
		assertNull(response.getError());
		assertEquals(asList("POST Prinolix Life/1.0 Notificare/1.0 Android/15 application/json "
				+ basic("development-key", "development-secret") + " {\"deviceID\":\"device-1\"}"), seen);
	}

	@Test
	public void productionKeysAreUsedInProductionOnly() throws Exception {
		Notificare.shared().getProperties().setProperty("production", "true");
		try {
			call("/devices", "GET", null);
			Notificare.shared().getProperties().remove("production");
			call("/devices", "GET", null);
		} finally {
			// Notificare is one shared instance, so the setting is put back for later tests.
			Notificare.shared().getProperties().setProperty("production", "false");
		}
		assertTrue(seen.get(0).contains(basic("production-key", "production-secret")));
		assertTrue(seen.get(1).contains(basic("development-key", "development-secret")));
	}

	@Test
	public void errorsReachTheCallback() throws Exception {
		Response failed = call("/fail", "GET", null);
		// The 404's message comes from the message field of the body.
		assertEquals(404, failed.getResponseCode());
		assertEquals("No such device", failed.getError().getMessage());

		assertEquals("Invalid JSON response", call("/text", "GET", null).getError().getMessage());

		// With the server stopped, the connection itself fails, which gives a third distinct
		// message.
		server.stop(0);
		assertEquals("Something wrong with handling input from HTTP request", call("/devices", "GET", null).getError().getMessage());
	}
}
