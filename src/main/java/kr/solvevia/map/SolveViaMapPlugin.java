/*
 * Runs the map on a Bukkit server. Chunk-load events and world registration queue chunk
 * coordinates. A task that runs every tick takes up to chunksPerTick of them, samples the highest
 * block on a grid and stores the samples in that world's cache. A task that runs every second
 * builds a snapshot of the worlds and online players for MapDataService, which the optional HTTP
 * server reads. MapDataService's refresh, clear and rebuild callbacks are rescheduled onto the
 * server thread. Startup order matters: settings come before the queue, and caches and the data
 * service come before any world is registered.
 */
package kr.solvevia.map;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.solvevia.map.cache.CacheRepository;
import kr.solvevia.map.cache.ChunkQueue;
import kr.solvevia.map.cache.ChunkRef;
import kr.solvevia.map.cache.ChunkSnapshot;
import kr.solvevia.map.cache.MapSample;
import kr.solvevia.map.cache.WorldCache;
import kr.solvevia.map.state.MapDataService;
import kr.solvevia.map.state.PlayerView;
import kr.solvevia.map.state.StateSnapshot;
import kr.solvevia.map.state.WorldView;
import kr.solvevia.map.web.MapHttpServer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class SolveViaMapPlugin extends JavaPlugin implements Listener {
	private CacheRepository caches;
	private ChunkQueue pendingChunks;
	private MapDataService mapData;
	private MapHttpServer webServer;
	private MapSettings settings;
	/**
	 * Lets many refresh requests share one scheduled refresh: only the caller that flips the flag
	 * from false to true schedules a task.
	 */
	private final AtomicBoolean refreshQueued = new AtomicBoolean();

	@Override
	public void onEnable() {
		if (isFolia()) {
			// The plugin refuses to run on Folia.
			getLogger().severe("SolveViaMap 2.1.0은 Folia에서 아직 실제 검증되지 않아 안전을 위해 비활성화합니다.");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		try {
			prepareConfig();
			// Runs after prepareConfig, so the config file exists and holds all default keys.
			settings = MapSettings.load(getConfig(), message -> getLogger().warning(message));
			// Writes a newly generated token to the config so the same token survives a restart.
			persistGeneratedSettings();
			pendingChunks = new ChunkQueue(settings.maxPendingChunks());
			caches = new CacheRepository(getDataFolder().toPath().resolve("cache"),
				message -> getLogger().warning(message));
			mapData = new MapDataService(caches, settings.sampleStepBlocks(), this::requestStateRefresh,
				this::requestClear, this::requestRebuild);
			Bukkit.getPluginManager().registerEvents(this, this);

			for (World world : Bukkit.getWorlds()) {
				registerWorld(world);
			}
			refreshState();

			// Delays and periods are in ticks, 20 per second. A save interval of 30 seconds gives
			// 600 ticks.
			Bukkit.getScheduler().runTaskTimer(this, this::processPendingChunks, 1L, 1L);
			Bukkit.getScheduler().runTaskTimer(this, this::refreshState, 20L, 20L);
			Bukkit.getScheduler().runTaskTimer(this, caches::saveAllAsync,
				settings.cacheSaveIntervalSeconds() * 20L, settings.cacheSaveIntervalSeconds() * 20L);

			if (settings.webEnabled()) {
				webServer = new MapHttpServer(new MapHttpServer.Settings(
					settings.bindAddress(),
					settings.webPort(),
					settings.publicAccess(),
					settings.accessToken(),
					settings.exposePlayerCoordinates(),
					settings.requestsPerMinute()
				), mapData, loadMapPage(), message -> getLogger().warning(message));
				webServer.start();

				// The access token is never written to the log.
				getLogger().info("SolveViaMap 2.1.0 지도: http://" + settings.bindAddress()
					+ ":" + settings.webPort() + "/");
				if (settings.publicAccess()) {
					getLogger().warning("외부 지도 공개가 켜져 있습니다. access-token 값은 로그에 출력하지 않습니다.");
				}
			} else {
				getLogger().info("SolveViaMap 웹 지도가 config.yml에서 비활성화되어 있습니다.");
			}
		} catch (Exception error) {
			getLogger().severe("SolveViaMap을 시작할 수 없습니다: " + error.getMessage());
			getServer().getPluginManager().disablePlugin(this);
		}
	}

	@Override
	public void onDisable() {
		// Tasks are cancelled first so no timer touches the caches while they are saved and
		// closed.
		Bukkit.getScheduler().cancelTasks(this);
		if (webServer != null) {
			webServer.close();
			webServer = null;
		}
		if (caches != null) {
			// Waits at most 10 seconds for the save. A timeout is only logged, and the caches are
			// closed anyway.
			if (!caches.saveAllBlocking(Duration.ofSeconds(10))) {
				getLogger().warning("일부 지도 캐시가 종료 제한 시간 안에 저장되지 않았습니다.");
			}
			caches.close();
			caches = null;
		}
	}

	@EventHandler
	public void onChunkLoad(ChunkLoadEvent event) {
		enqueue(event.getWorld().getUID(), event.getChunk().getX(), event.getChunk().getZ());
	}

	@EventHandler
	public void onWorldLoad(WorldLoadEvent event) {
		registerWorld(event.getWorld());
		refreshState();
	}

	@EventHandler
	public void onWorldUnload(WorldUnloadEvent event) {
		UUID worldId = event.getWorld().getUID();
		// Queued chunks of the world are dropped before its cache is unloaded, so the tick task
		// cannot sample a world that is gone.
		pendingChunks.removeWorld(worldId);
		caches.unload(worldId);
		requestStateRefresh();
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent ignored) {
		// Join and quit only ask for a refresh, so bursts of them share one snapshot rebuild.
		requestStateRefresh();
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent ignored) {
		requestStateRefresh();
	}

	private void registerWorld(World world) {
		caches.load(world.getUID(), world.getName(), world.getEnvironment().name());
		enqueueLoadedChunks(world);
	}

	private void enqueueLoadedChunks(World world) {
		for (Chunk chunk : world.getLoadedChunks()) {
			enqueue(world.getUID(), chunk.getX(), chunk.getZ());
		}
	}

	private void enqueue(UUID worldId, int chunkX, int chunkZ) {
		pendingChunks.offer(new ChunkRef(worldId, chunkX, chunkZ));
	}

	private void processPendingChunks() {
		// A skipped chunk still uses up one slot of the per-tick budget, because continue still
		// advances the counter. A null poll means the queue is empty.
		for (int processed = 0; processed < settings.chunksPerTick(); processed++) {
			ChunkRef next = pendingChunks.poll();
			if (next == null) {
				return;
			}
			World world = Bukkit.getWorld(next.worldId());
			if (world == null || !world.isChunkLoaded(next.x(), next.z())) {
				continue;
			}
			sampleChunk(world, world.getChunkAt(next.x(), next.z()));
		}
	}

	private void sampleChunk(World world, Chunk chunk) {
		WorldCache cache = caches.load(world.getUID(), world.getName(), world.getEnvironment().name());
		// Chunk coordinates times 16 give the chunk's first block: chunk -2 starts at block -32.
		// Step 1 gives 256 samples per chunk and step 16 gives one.
		int baseX = chunk.getX() * 16;
		int baseZ = chunk.getZ() * 16;
		List<MapSample> samples = new ArrayList<>();
		for (int offsetX = 0; offsetX < 16; offsetX += settings.sampleStepBlocks()) {
			for (int offsetZ = 0; offsetZ < 16; offsetZ += settings.sampleStepBlocks()) {
				int x = baseX + offsetX;
				int z = baseZ + offsetZ;
				Block block = world.getHighestBlockAt(x, z);
				Material material = block.getType();
				samples.add(new MapSample(x, z, block.getY(), MaterialPalette.colorFor(material.name()),
					material.name()));
			}
		}
		cache.put(new ChunkSnapshot(chunk.getX(), chunk.getZ(), System.currentTimeMillis(), samples));
	}

	private void refreshState() {
		// Returns early when startup failed before these fields were assigned, or after onDisable
		// cleared caches.
		if (mapData == null || caches == null) {
			return;
		}
		Map<UUID, WorldCache.CacheView> cacheViews = new HashMap<>();
		for (WorldCache.CacheView view : caches.views()) {
			cacheViews.put(view.worldId(), view);
		}

		List<WorldView> worlds = new ArrayList<>();
		for (World world : Bukkit.getWorlds()) {
			WorldCache.CacheView cache = cacheViews.get(world.getUID());
			// A world with no cache view yet gets its cache loaded here, so every loaded world
			// appears in the snapshot.
			if (cache == null) {
				cache = caches.load(world.getUID(), world.getName(), world.getEnvironment().name()).view();
			}
			Location spawn = world.getSpawnLocation();
			worlds.add(new WorldView(
				world.getName(),
				world.getUID(),
				world.getEnvironment().name(),
				spawn.getBlockX(),
				spawn.getBlockZ(),
				cache.revision(),
				cache.updatedAt(),
				cache.chunkCount(),
				cache.sampleCount(),
				cache.bounds()
			));
		}
		// Worlds and players are sorted by lower-cased name so the snapshot order does not change
		// between refreshes.
		worlds.sort(Comparator.comparing(worldView -> worldView.name().toLowerCase()));

		List<PlayerView> players = new ArrayList<>();
		for (Player player : Bukkit.getOnlinePlayers()) {
			Location location = player.getLocation();
			players.add(new PlayerView(player.getName(), player.getUniqueId(), player.getWorld().getName(),
				player.getWorld().getUID(), location.getBlockX(), location.getBlockY(), location.getBlockZ()));
		}
		players.sort(Comparator.comparing(playerView -> playerView.name().toLowerCase()));

		mapData.update(new StateSnapshot(
			Bukkit.getServer().getName(),
			Bukkit.getMaxPlayers(),
			players,
			worlds,
			pendingChunks.size(),
			pendingChunks.dropped(),
			System.currentTimeMillis()
		));
	}

	private void requestStateRefresh() {
		if (!isEnabled() || !refreshQueued.compareAndSet(false, true)) {
			return;
		}
		Bukkit.getScheduler().runTask(this, () -> {
			// The flag is cleared before the refresh runs, so a request that arrives during the
			// refresh schedules a new one.
			refreshQueued.set(false);
			refreshState();
		});
	}

	private void requestClear(UUID worldId) {
		// The actual work is scheduled onto the server thread.
		if (!isEnabled()) {
			return;
		}
		Bukkit.getScheduler().runTask(this, () -> {
			// The world's queued chunks are removed before its cache is cleared, so no pending
			// sample refills the cleared cache.
			pendingChunks.removeWorld(worldId);
			caches.clear(worldId);
			refreshState();
		});
	}

	private void requestRebuild(UUID worldId) {
		if (!isEnabled()) {
			return;
		}
		Bukkit.getScheduler().runTask(this, () -> {
			pendingChunks.removeWorld(worldId);
			caches.clear(worldId);
			// A world that is no longer loaded is only cleared. Its chunks are queued again when
			// they load.
			World world = Bukkit.getWorld(worldId);
			if (world != null) {
				enqueueLoadedChunks(world);
			}
			refreshState();
		});
	}

	private void prepareConfig() throws IOException {
		var dataFolder = getDataFolder();
		Files.createDirectories(dataFolder.toPath());
		var configFile = new File(dataFolder, "config.yml");
		// A directory named config.yml would block writing the default file, so it is renamed with
		// a timestamp suffix. If the rename fails, startup is aborted.
		if (configFile.isDirectory()) {
			var quarantine = new File(dataFolder, "config.yml.invalid-" + System.currentTimeMillis());
			if (!configFile.renameTo(quarantine)) {
				throw new IOException("config.yml 폴더를 격리할 수 없습니다.");
			}
		}
		// The bundled default is written only when the file is missing. copyDefaults and
		// saveConfig then add any missing default keys to an existing file.
		saveDefaultConfig();
		reloadConfig();
		getConfig().options().copyDefaults(true);
		saveConfig();
	}

	private void persistGeneratedSettings() {
		if (settings.generatedToken()) {
			getConfig().set("access-token", settings.accessToken());
			saveConfig();
			getLogger().warning("외부 공개용 접근 토큰을 config.yml에 새로 생성했습니다.");
		}
		// Also logs when bind-address is missing from the config, because a null value does not
		// equal the loopback string.
		if (!settings.publicAccess() && !"127.0.0.1".equals(getConfig().getString("bind-address"))) {
			getLogger().info("public-access가 꺼져 있어 지도는 127.0.0.1에만 바인드됩니다.");
		}
	}

	private String loadMapPage() throws IOException {
		// The page is read as UTF-8 once at startup. A missing resource aborts startup through
		// onEnable's catch.
		try (InputStream input = getResource("web/map.html")) {
			if (input == null) {
				throw new IOException("web/map.html 리소스가 없습니다.");
			}
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The server type is detected by whether the named class can be loaded.
	 */
	private static boolean isFolia() {
		try {
			Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
			return true;
		} catch (ClassNotFoundException ignored) {
			return false;
		}
	}
}
