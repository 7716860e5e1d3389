/*
 * Tests the user and authentication endpoints of the test server with tokens from
 * TestServer.login. One test covers a refused login and a token refreshed until the server refuses
 * it. The other has an admin create, list, update, disable and delete users, while a token with
 * the floorman role is refused. Exceptions from the server come back as status 500 with the
 * exception's name in the body, and the checks match that name.
 */
package it.ralnelio.cm.api.v3;

import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.ClientResponse;

import it.ralnelio.cm.launcher.TestServer;

public class UserResourceTest {

	private static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * The entity is read as a String and then parsed; a response body can be read only once.
	 */
	private static JsonNode json(ClientResponse r) throws Exception {
		return mapper.readTree(r.getEntity(String.class));
	}

	/**
	 * Lets a test send any HTTP method with or without a body; asking for a ClientResponse returns
	 * error statuses instead of throwing them.
	 */
	private static ClientResponse send(String method, String path, String token, String body) {
		return body == null ? call(path, token).method(method, ClientResponse.class)
				: call(path, token).method(method, ClientResponse.class, body);
	}

	/**
	 * A token is three base64url parts joined by dots; the second is decoded as JSON and its
	 * refresh_count field read.
	 */
	private static int refreshCount(String token) throws Exception {
		return mapper.readTree(Base64.getUrlDecoder().decode(token.split("\\.")[1])).get("refresh_count").asInt();
	}

	@Test
	public void aTokenIsRefreshedUpToItsLimitAndAWrongPasswordIsRefused() throws Exception {
		// A wrong password gives 401, not the 500 used for other refusals.
		assertEquals(401, send("POST", "/api/v3/auth/login", null, "{\"username\":\"admin\",\"password\":\"nope\"}").getStatus());
		String token = TestServer.login("admin");
		assertEquals("admin", json(send("GET", "/api/v3/users/me", token, null)).get("username").asText());
		// Each refresh answers a new token as plain text, and its counter rises by one each time:
		// 1, 2, 3.
		for (int i = 1; i <= 3; i++) {
			ClientResponse r = send("POST", "/api/v3/auth/refresh", token, "{}");
			assertEquals(200, r.getStatus());
			token = r.getEntity(String.class);
			assertEquals(i, refreshCount(token));
		}
		// A fourth refresh of a token already refreshed three times fails.
		ClientResponse over = send("POST", "/api/v3/auth/refresh", token, "{}");
		assertEquals(500, over.getStatus());
		assertTrue(over.getEntity(String.class).contains("AuthenticationTokenRefreshmentException"));
	}

	@Test
	public void anAdminManagesUsersAndAFloormanIsRefused() throws Exception {
		String admin = TestServer.login("admin");
		ClientResponse created = send("POST", "/api/v3/users", admin,
				"{\"username\":\"u6floor\",\"password\":\"" + TestServer.PASSWORD + "\",\"enabled\":true,\"roles\":[\"FLOORMAN\"]}");
		assertEquals(201, created.getStatus());
		long id = json(created).get("id").asLong();
		// The Location header of the 201 points at the new user's own path.
		assertTrue(created.getLocation().getPath().endsWith("/api/v3/users/" + id));
		// A second user without roles or an enabled flag; only the list checks it.
		send("POST", "/api/v3/users", admin, "{\"username\":\"u6desk\",\"password\":\"pw\"}");
		String list = send("GET", "/api/v3/users?size=100", admin, null).getEntity(String.class);
		assertTrue(list, list.contains("\"u6floor\"") && list.contains("\"u6desk\""));

		JsonNode updated = json(send("PUT", "/api/v3/users/" + id, admin,
				"{\"id\":" + id + ",\"username\":\"u6floor\",\"enabled\":true,\"roles\":[\"FLOORMAN\",\"CASHIER\"]}"));
		// The roles come back in the order they were sent.
		assertEquals("[\"FLOORMAN\",\"CASHIER\"]", updated.get("roles").toString());
		// A body without its id updates the user of the path
		assertEquals(202, send("PUT", "/api/v3/users/" + id, admin,
				"{\"username\":\"u6floor\",\"enabled\":true,\"roles\":[\"FLOORMAN\",\"CASHIER\"]}").getStatus());
		// The enabled endpoint answers the new value as plain text.
		assertEquals("false", send("PUT", "/api/v3/users/" + id + "/enabled", admin, "false").getEntity(String.class));
		assertEquals(false, json(send("GET", "/api/v3/users/" + id, admin, null)).get("enabled").asBoolean());
		send("PUT", "/api/v3/users/" + id + "/enabled", admin, "true");

		// Enabling again keeps the password: the user still signs in
		String floorman = TestServer.login("u6floor");
		// Listing users with the floorman's token is refused with 500.
		assertEquals(500, send("GET", "/api/v3/users", floorman, null).getStatus());
		// Only checks that the floorman's delete is not accepted; the admin deletes the user
		// below.
		assertNotEquals(202, send("DELETE", "/api/v3/users/" + id, floorman, null).getStatus());

		// The system user (admin, id 1) can neither be disabled nor deleted
		assertTrue(send("DELETE", "/api/v3/users/1", admin, null).getEntity(String.class).contains("SystemUserException"));
		assertTrue(send("PUT", "/api/v3/users/1/enabled", admin, "false").getEntity(String.class).contains("SystemUserException"));
		// The admin's delete answers 202, and a repeat gives 404.
		assertEquals(202, send("DELETE", "/api/v3/users/" + id, admin, null).getStatus());
		assertEquals(404, send("DELETE", "/api/v3/users/" + id, admin, null).getStatus());
	}
}
