/*
 * Starts the example server through Host for each test and drives the map page and JSON API over
 * real sockets, checking statuses, headers and bodies. Tests that read samples tick the server
 * first so sampling fills the caches. The rate-limit test counts every request it makes from the
 * start, so adding or removing one there changes its expected total.
 */
package kr.solvevia.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The map page and the JSON API of the plug-in as the example server loads it. */
class MapHttpTest {
	@Test
	void rootServesTheMapPage(@TempDir Path folder) throws Exception {
		try (Host host = Host.start(folder, "")) {
			Host.Reply page = host.get("/");
			assertEquals(200, page.status());
			assertEquals("text/html; charset=utf-8", page.headers().get("Content-Type"));
			assertTrue(page.body().contains("<canvas") && page.body().contains("/api/viewport"));
		}
	}

	@Test
	void viewportAndTileAnswerTheCachedSamplesOnTheGrid(@TempDir Path folder) throws Exception {
		try (Host host = Host.start(folder, "")) {
			host.ticks(130);
			String world = Host.uuid(host.get("/api/state").body(), "world");
			// Asked for step 7, the reply uses step 8, and the row from x -16 to 15 at z 0 holds x
			// -16, -8, 0 and 8, four samples.
			Host.Reply row = host.get("/api/viewport?world=" + world + "&minX=-16&maxX=15&minZ=0&maxZ=0&step=7");
			assertEquals(200, row.status());
			assertTrue(row.body().contains("\"step\":8,\"truncated\":false"), row.body());
			assertEquals(4, Host.count(row.body(), "\"z\":0,"));
			assertEquals(4, Host.count(row.body(), "\"x\":"));
			String etag = row.headers().get("ETag");
			// The same query with the step already at 8 and the earlier ETag is answered 304 with
			// no body.
			Host.Reply unchanged = host.request("GET", "/api/viewport?world=" + world + "&minX=-16&maxX=15&minZ=0&maxZ=0&step=8",
				"If-None-Match: " + etag + "\r\n");
			assertEquals(304, unchanged.status());
			assertEquals("", unchanged.body());
			Host.Reply tile = host.get("/api/tile?world=" + world + "&x=0&z=0&size=64&step=4");
			assertTrue(tile.body().contains("\"minX\":0,\"maxX\":63,\"minZ\":0,\"maxZ\":63,\"step\":4"), tile.body());
			// A 64-block tile at step 4 has 16 grid points a side, 16 × 16 = 256 samples.
			assertEquals(256, Host.count(tile.body(), "\"x\":"));
			String wide = host.get("/api/viewport?world=" + world + "&minX=-30000&maxX=30000&minZ=-30000&maxZ=30000&step=1").body();
			// At step 176 the 60,001-block square holds multiples -170 to 170 of 176 on each axis,
			// 341 a side, about 116,000 points, under the 120,000 cap.
			assertTrue(wide.contains("\"step\":176,"), "coarsened to stay near 120,000 samples");
			assertEquals(404, host.get("/api/viewport?world=" + UUID.randomUUID() + "&minX=0&maxX=1&minZ=0&maxZ=1&step=1").status());
		}
	}

	@Test
	void remoteCallersNeedPublicAccessAndTheToken(@TempDir Path folder) throws Exception {
		InetAddress remote = Host.remoteAddress();
		// Skipped where no non-loopback address exists, since only such an address makes a request
		// count as remote.
		assumeTrue(remote != null, "this machine has no address but loopback");
		String state = "GET /api/state HTTP/1.1\r\nHost: map\r\n";
		String token = "t".repeat(40);
		try (Host host = Host.start(folder.resolve("private"), "access-token: " + token + "\n")) {
			// Without public-access a remote caller gets 403 even with the right token, while
			// loopback needs no token.
			assertEquals(403, host.send(state + "Authorization: Bearer " + token + "\r\n\r\n", remote).status());
			assertEquals(200, host.get("/api/state").status());
		}
		try (Host host = Host.start(folder.resolve("public"), "public-access: true\naccess-token: " + token + "\n")) {
			Host.Reply challenged = host.send(state + "\r\n", remote);
			assertEquals(401, challenged.status());
			assertTrue(challenged.headers().get("WWW-Authenticate").startsWith("Bearer "));
			// A token with one extra character is refused like a missing one.
			assertEquals(401, host.send(state + "Authorization: Bearer " + token + "x\r\n\r\n", remote).status());
			Host.Reply allowed = host.send(state + "Authorization: Bearer " + token + "\r\n\r\n", remote);
			assertEquals(200, allowed.status());
			// Players are listed by name, but their coordinates stay out until
			// expose-player-coordinates is set.
			assertTrue(allowed.body().contains("\"name\":\"Steve\"") && !allowed.body().contains("\"x\":"), allowed.body());
		}
		try (Host host = Host.start(folder.resolve("exposed"), "public-access: true\naccess-token: " + token
			+ "\nexpose-player-coordinates: true\n")) {
			assertTrue(host.send(state + "Authorization: Bearer " + token + "\r\n\r\n", remote).body().contains("\"x\":0,"));
		}
	}

	@Test
	void malformedUnknownWrongAndExcessRequestsAreRefused(@TempDir Path folder) throws Exception {
		try (Host host = Host.start(folder, "requests-per-minute: 30\n")) {
			String world = Host.uuid(host.get("/api/state").body(), "world");
			assertEquals(400, host.send("NOT A REQUEST\r\n\r\n", null).status());
			assertEquals(400, host.get("/api/viewport?world=" + world + "&minX=5&maxX=1&minZ=0&maxZ=0&step=1").status());
			assertEquals(400, host.get("/api/tile?world=" + world + "&x=0&z=0&size=8&step=1").status());
			assertEquals(404, host.get("/nowhere").status());
			assertEquals(404, host.get("/api/nowhere").status());
			Host.Reply wrong = host.request("POST", "/api/state", "");
			assertEquals(405, wrong.status());
			assertEquals("GET", wrong.headers().get("Allow"));
			String origin = "http://127.0.0.1:" + host.port;
			// A preflight from the server's own origin is answered 204 and that origin is echoed.
			Host.Reply preflight = host.request("OPTIONS", "/api/cache", "Origin: " + origin + "\r\n");
			assertEquals(204, preflight.status());
			assertEquals("GET, POST, DELETE, OPTIONS", preflight.headers().get("Access-Control-Allow-Methods"));
			assertEquals(origin, preflight.headers().get("Access-Control-Allow-Origin"));
			Host.Reply foreign = host.request("GET", "/api/state", "Origin: http://elsewhere.test\r\n");
			assertEquals(403, foreign.status());
			// A foreign origin gets 403 and no CORS allowance.
			assertNull(foreign.headers().get("Access-Control-Allow-Origin"));
			// Eight requests were counted so far: the malformed one was not.
			int allowed = 0;
			Host.Reply reply;
			while ((reply = host.get("/api/state")).status() == 200 && allowed < 40) allowed++;
			// With 30 a minute and 8 already counted, 22 more succeed before 429; the bound of 40
			// ends the loop if the limit never trips.
			assertEquals(22, allowed);
			assertEquals(429, reply.status());
			assertEquals("60", reply.headers().get("Retry-After"));
			assertFalse(reply.body().isEmpty());
		}
	}
}
