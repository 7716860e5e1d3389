package it.ralnelio.cm.launcher;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;
import javax.ws.rs.core.MediaType;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import it.ralnelio.cm.platform.AppContext;

/**
 * The program's web server as the launcher starts it (Env, then WebServer on a free port), over a fresh
 * store in a temporary home; one per test JVM, shared by the tests that go through the REST layer.
 */
public final class TestServer {

	public static final String PASSWORD = "secret";
	private static String base;
	private static final Client client = Client.create();

	private TestServer() {
	}

	public static synchronized String start() throws Exception {
		if (base == null) {
			Path home = Files.createTempDirectory("cm-home");
			System.setProperty("user.home", home.toString());
			Env.setUp();
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			new WebServer(port).start();
			base = "http://127.0.0.1:" + port;
			// The seeded users' hash is unknown: every user gets a known one
			new JdbcTemplate(bean("dataSource", DataSource.class))
					.update("UPDATE user SET password = ?", new BCryptPasswordEncoder().encode(PASSWORD));
		}
		return base;
	}

	public static <T> T bean(String name, Class<T> type) {
		return type.cast(AppContext.getBean(name));
	}

	/** Waits (30 s at most) until the named executor's background tasks are done, as a person would before going on. */
	public static void awaitIdle(String executor) throws InterruptedException {
		ThreadPoolTaskExecutor e = bean(executor, ThreadPoolTaskExecutor.class);
		for (int i = 0; i < 600 && (e.getActiveCount() > 0 || !e.getThreadPoolExecutor().getQueue().isEmpty()); i++)
			Thread.sleep(50);
	}

	/** A request to the server, with the bearer token when one is given. */
	public static WebResource.Builder call(String path, String token) {
		WebResource.Builder b = client.resource(base + path).accept(MediaType.APPLICATION_JSON_TYPE, MediaType.TEXT_PLAIN_TYPE)
				.type(MediaType.APPLICATION_JSON_TYPE);
		return token == null ? b : b.header("Authorization", "Bearer " + token);
	}

	/** Signs in over the REST API and returns the token. */
	public static String login(String user) {
		ClientResponse r = call("/api/v3/auth/login", null)
				.post(ClientResponse.class, "{\"username\":\"" + user + "\",\"password\":\"" + PASSWORD + "\"}");
		if (r.getStatus() != 200)
			throw new IllegalStateException("login of " + user + " gave " + r.getStatus());
		return r.getEntity(String.class);
	}
}
