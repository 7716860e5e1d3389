/*
 * Checks the REST layer of the shared server over HTTP: an admin signs in, reaches info, creates a
 * player and finds it in the list, an anonymous request for users gets 401, and the health check
 * answers without a token.
 */
package it.ralnelio.cm.launcher;

import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.jersey.api.client.ClientResponse;

public class WebServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void adminSignsInAndAPlayerIsCreatedAndFound() {
		String token = TestServer.login("admin");
		assertEquals(200, call("/api/v2/info", token).get(ClientResponse.class).getStatus());
		// Player id 0 in the path creates a new player.
		ClientResponse created = call("/api/v2/players/0", token)
				.put(ClientResponse.class, "{\"firstName\":\"Ada\",\"lastName\":\"Lovelace\",\"clubCard\":\"A100\"}");
		assertEquals(200, created.getStatus());
		// size=1000 makes room in one page for the players other test classes created.
		String list = call("/api/v2/players?size=1000", token).get(String.class);
		assertTrue(list, list.contains("Lovelace"));
		// An anonymous call after the admin's does not inherit the admin's rights
		assertEquals(401, call("/api/v3/users", null).get(ClientResponse.class).getStatus());
	}

	@Test
	public void healthCheckAnswers() {
		// No token is sent: the health check is open.
		String health = call("/metrics/healthcheck", null).get(String.class);
		assertTrue(health, health.contains("\"healthy\""));
	}
}
