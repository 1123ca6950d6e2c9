/*
 * Runs the plug-in inside the example server through Host and checks its life cycle: the config it
 * writes or repairs, the messages it logs, chunk sampling driven by ticks and commands, and cache
 * files saved in the background and on stop. Each test starts from its own temporary folder. Two
 * tests start a second Host on the same folder to check what the first one left on disk.
 */
package kr.solvevia.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the plug-in as the example server loads it: start, settings, sampling and the caches. */
class SolveViaMapPluginTest {
	@Test
	void startWritesMissingKeysServesOnLoopbackAndSavesOnStop(@TempDir Path folder) throws Exception {
		try (Host host = Host.start(folder, "bind-address: localhost\n")) {
			String config = Files.readString(host.dataFolder.resolve("config.yml"));
			// Keys missing from the written config are added with defaults, such as
			// requests-per-minute 120.
			assertTrue(config.contains("web-port: " + host.port) && config.contains("requests-per-minute: 120"), config);
			assertTrue(host.logged("지도: http://127.0.0.1:" + host.port + "/"));
			assertTrue(host.logged("127.0.0.1에만 바인드"));
			assertEquals(200, host.get("/api/state").status());
			host.ticks(130);
			host.server.shutdown();
			assertThrows(IOException.class, () -> host.get("/api/state"));
			// Stopping wrote one cache file for each of the three worlds.
			assertEquals(3, fileCount(host.dataFolder.resolve("cache")));
		}
	}

	@Test
	void folderNamedConfigIsMovedAsideAndAFailedStartDisables(@TempDir Path folder) throws Exception {
		Path data = folder.resolve("plugins/SolveViaMap");
		// A folder standing where config.yml should be forces the file to be moved aside.
		Files.createDirectories(data.resolve("config.yml"));
		// The default port is held here or by another program, so the web server cannot start on it.
		ServerSocket held = null;
		try {
			held = new ServerSocket(8124, 1, InetAddress.getLoopbackAddress());
		} catch (IOException alreadyHeld) {
			// Someone else holds it.
		}
		try (Host host = Host.start(folder, null)) {
			// A fresh config.yml file is written, the folder is kept under a config.yml.invalid-
			// name, and start-up failing on the held port is logged.
			assertTrue(Files.isRegularFile(data.resolve("config.yml")));
			try (var files = Files.list(data)) {
				assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("config.yml.invalid-")));
			}
			assertTrue(host.logged("SolveViaMap을 시작할 수 없습니다"));
		} finally {
			if (held != null) held.close();
		}
	}

	@Test
	void disabledWebIsLoggedAndNothingListens(@TempDir Path folder) throws Exception {
		try (Host host = Host.start(folder, "web-enabled: false\n")) {
			assertTrue(host.logged("웹 지도가 config.yml에서 비활성화"));
			assertThrows(IOException.class, () -> host.get("/api/state"));
		}
	}

	@Test
	void badSettingsFallBackAndAGeneratedTokenIsKept(@TempDir Path folder) throws Exception {
		String token;
		try (Host host = Host.start(folder, "chunks-per-tick: 99\nsample-step-blocks: 3\nmax-pending-chunks: 64\n"
			+ "public-access: true\nbind-address: bad/address\naccess-token: short\n")) {
			assertTrue(host.logged("chunks-per-tick 값이 안전 범위를 벗어나 2으로 조정했습니다."));
			assertTrue(host.logged("sample-step-blocks 값이 올바르지 않아 4로 조정했습니다."));
			assertTrue(host.logged("bind-address가 올바르지 않아 127.0.0.1을 사용합니다."));
			assertTrue(host.logged("지도: http://127.0.0.1:" + host.port + "/"));
			token = token(host);
			assertEquals(43, token.length());
			// 243 chunks were offered to a queue of 64: one already queued is not queued again, a new one is dropped.
			host.server.command("chunk world 0 0");
			host.server.command("chunk world 40 40");
			host.ticks(20);
			String state = host.get("/api/state").body();
			assertTrue(state.contains("\"cache\":{\"pendingChunks\":24,\"droppedChunks\":180}"), state);
			// Twenty ticks at 2 chunks a tick sample 40 chunks, each with 4 × 4 = 16 samples on
			// the 4-block grid, so 640 samples.
			assertEquals(40 * 16, Host.world(state, "world", "sampleCount"));
		}
		try (Host host = Host.start(folder, null)) {
			// The generated token was written to config.yml, so the next start reads it back
			// instead of generating another.
			assertEquals(token, token(host));
			assertFalse(host.logged("새로 생성"));
		}
	}

	@Test
	void loadedChunksAreSampledOnTheStepGrid(@TempDir Path folder) throws Exception {
		try (Host host = Host.start(folder, "")) {
			// Unloaded after it was queued, so it is skipped.
			host.server.world("world").unloadChunk(4, 4);
			host.ticks(20);
			String state = host.get("/api/state").body();
			assertTrue(state.contains("\"pendingChunks\":203"), state);
			host.ticks(120);
			host.server.command("chunk world 40 40");
			host.ticks(20);
			state = host.get("/api/state").body();
			// The 9 × 9 chunks from -4 to 4, minus the unloaded chunk 4,4, plus chunk 40,40, give
			// 81.
			assertEquals(81, Host.world(state, "world", "chunkCount"));
			assertEquals(81 * 16, Host.world(state, "world_the_end", "sampleCount"));
			String chunk = host.get("/api/viewport?world=" + Host.uuid(state, "world")
				+ "&minX=640&maxX=655&minZ=640&maxZ=655&step=1").body();
			// Chunk 40,40 spans blocks 640 to 655; step 1 still yields 16 samples, since only the
			// 4-block grid was sampled, and 652 and 644 lie on it.
			assertEquals(16, Host.count(chunk, "\"x\":"));
			assertTrue(chunk.contains("{\"x\":652,\"z\":644,\"y\":"), chunk);
			// Blocks 64 to 79 are chunk 4,4, which was skipped, so no samples come back.
			assertEquals(0, Host.count(host.get("/api/viewport?world=" + Host.uuid(state, "world")
				+ "&minX=64&maxX=79&minZ=64&maxZ=79&step=1").body(), "\"x\":"));
			String end = host.get("/api/viewport?world=" + Host.uuid(state, "world_the_end")
				+ "&minX=-64&maxX=79&minZ=-64&maxZ=79&step=4").body();
			assertEquals(81 * 16, Host.count(end, "\"color\":\"#c5c285\",\"type\":\"END_STONE\""));
		}
	}

	@Test
	void stateFollowsPlayersAndWorlds(@TempDir Path folder) throws Exception {
		try (Host host = Host.start(folder, "")) {
			String state = host.get("/api/state").body();
			assertTrue(state.contains("\"serverName\":\"Example Server\",\"online\":1,\"maxPlayers\":20"), state);
			// Before any tick no chunk is cached, so the bounds are null.
			assertTrue(state.contains("\"name\":\"world\",") && state.contains("\"bounds\":null"), state);
			host.server.command("join Alex world_nether 10 40 -5");
			host.server.command("world mars THE_END");
			host.ticks(140);
			state = host.get("/api/state").body();
			assertTrue(state.contains("\"world\":\"world_nether\",\"worldUuid\":\"" + Host.uuid(state, "world_nether")
				+ "\",\"x\":10,\"y\":40,\"z\":-5"), state);
			assertTrue(state.contains("\"name\":\"mars\",\"uuid\":\"" + Host.uuid(state, "mars") + "\",\"environment\":\"THE_END\""));
			assertTrue(Host.world(state, "mars", "chunkCount") > 0);
			// Chunks -4 to 4 give block bounds -64 to 79 on both axes.
			assertTrue(state.contains("\"bounds\":{\"minX\":-64,\"maxX\":79,\"minZ\":-64,\"maxZ\":79}"), state);
			String mars = Host.uuid(state, "mars");
			host.server.command("unload mars");
			host.server.command("quit Alex");
			host.ticks(1);
			state = host.get("/api/state").body();
			assertFalse(state.contains("mars") || state.contains("Alex"), state);
			// After the unload nothing is pending, and the world's cache file exists on disk.
			assertTrue(state.contains("\"pendingChunks\":0"), state);
			assertTrue(Files.exists(host.dataFolder.resolve("cache/" + mars + ".cache")));
		}
	}

	@Test
	void clearEmptiesAndRebuildResamplesOneWorld(@TempDir Path folder) throws Exception {
		try (Host host = Host.start(folder, "")) {
			host.ticks(20);
			String state = host.get("/api/state").body();
			String world = Host.uuid(state, "world");
			long revision = Host.world(state, "world", "revision");
			// The clear is answered 202; after one tick the world has no chunks and a higher
			// revision, since clearing counts as a change.
			assertEquals(202, host.request("DELETE", "/api/cache?world=" + world, "").status());
			host.ticks(1);
			state = host.get("/api/state").body();
			assertEquals(0, Host.world(state, "world", "chunkCount"));
			assertTrue(Host.world(state, "world", "revision") > revision);
			assertTrue(state.contains("\"pendingChunks\":162"), state);
			// Rebuild queues the world's chunks again; 150 ticks later all 81 are cached.
			assertEquals(202, host.request("POST", "/api/cache/rebuild?world=" + world, "").status());
			host.ticks(1);
			assertTrue(host.get("/api/state").body().contains("\"pendingChunks\":241"));
			host.ticks(150);
			assertEquals(81, Host.world(host.get("/api/state").body(), "world", "chunkCount"));
		}
	}

	@Test
	void cachesAreSavedInTheBackgroundAndLoadedAtTheNextStart(@TempDir Path folder) throws Exception {
		Path cache = folder.resolve("plugins/SolveViaMap/cache");
		String state;
		try (Host host = Host.start(folder, "cache-save-interval-seconds: 5\n")) {
			host.ticks(130);
			// The first background save runs at tick 100 on the save thread.
			for (int wait = 0; wait < 50 && fileCount(cache) < 3; wait++) Thread.sleep(100);
			// The files come from the save thread, so they are polled for up to 5 seconds before
			// this count.
			assertEquals(3, fileCount(cache));
			state = host.get("/api/state").body();
		}
		// Overwriting the nether file makes reading it fail, so that world starts empty and a
		// warning is logged.
		Files.writeString(cache.resolve(Host.uuid(state, "world_nether") + ".cache"), "not a cache");
		try (Host host = Host.start(folder, null)) {
			assertTrue(host.logged("지도 캐시 파일을 읽을 수 없어 빈 캐시로 시작합니다(world_nether)"));
			String loaded = host.get("/api/state").body();
			assertEquals(81, Host.world(loaded, "world", "chunkCount"));
			// The saved revision is read back rather than restarting from zero.
			assertEquals(Host.world(state, "world", "revision"), Host.world(loaded, "world", "revision"));
			assertEquals(0, Host.world(loaded, "world_nether", "chunkCount"));
			// Resampling goes on from the saved revision.
			host.ticks(20);
			// Each chunk put adds one revision, so 40 more revisions mean 40 chunks were sampled
			// in those 20 ticks.
			assertEquals(Host.world(state, "world", "revision") + 40, Host.world(host.get("/api/state").body(), "world", "revision"));
		}
	}

	private static String token(Host host) throws IOException {
		Matcher token = Pattern.compile("access-token: (\\S+)").matcher(Files.readString(host.dataFolder.resolve("config.yml")));
		return token.find() ? token.group(1) : "";
	}

	private static long fileCount(Path folder) throws IOException {
		// Zero for a folder not yet created, so polling before the first save works.
		if (!Files.isDirectory(folder)) return 0;
		try (var files = Files.list(folder)) {
			return files.count();
		}
	}
}
