package kr.solvevia.map.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * The loaded world caches and their files, one per world named by its UUID. Background saves run
 * on one save thread, never the server thread.
 */
public final class CacheRepository {
    private final Path folder;
    private final Consumer<String> warning;
    private final Map<UUID, WorldCache> loaded = new ConcurrentHashMap<>();
    private final ExecutorService saveThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SolveViaMap-CacheSave");
        thread.setDaemon(true);
        return thread;
    });

    public CacheRepository(Path folder, Consumer<String> warning) {
        this.folder = folder;
        this.warning = warning;
    }

    /** The loaded cache, else the one saved in the folder, else a new empty one. */
    public WorldCache load(UUID worldId, String name, String environment) {
        return loaded.computeIfAbsent(worldId, id -> read(id, name, environment));
    }

    /** A loaded cache, or null. */
    public WorldCache get(UUID worldId) { return loaded.get(worldId); }

    public List<WorldCache.CacheView> views() {
        return loaded.values().stream().map(WorldCache::view).toList();
    }

    /** Saves the world's cache and forgets it. */
    public void unload(UUID worldId) {
        WorldCache cache = loaded.remove(worldId);
        if (cache != null) write(cache);
    }

    /** Empties a loaded cache; the emptied state is what the next save writes. */
    public void clear(UUID worldId) {
        WorldCache cache = loaded.get(worldId);
        if (cache != null) cache.clear();
    }

    public void saveAllAsync() { saveThread.execute(this::saveAll); }

    /** Saves every changed cache and waits at most the timeout; true when all were written. */
    public boolean saveAllBlocking(Duration timeout) {
        try {
            return saveThread.submit(this::saveAll).get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException | RejectedExecutionException error) {
            return false;
        }
    }

    /** Stops the save thread once the saves already queued have run. */
    public void close() { saveThread.shutdown(); }

    private boolean saveAll() {
        boolean written = true;
        for (WorldCache cache : loaded.values()) written &= write(cache);
        return written;
    }

    /** Writes a temporary file and moves it over the old one, so a failed write leaves the old file. */
    private synchronized boolean write(WorldCache cache) {
        if (!cache.changedSinceSave()) return true;
        WorldCache.CacheView view = cache.view();
        Path target = file(view.worldId());
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(folder);
            long revision;
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                revision = cache.writeTo(output);
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            cache.saved(revision);
            return true;
        } catch (IOException error) {
            warning.accept("지도 캐시를 저장할 수 없습니다(" + view.worldName() + "): " + error.getMessage());
            return false;
        }
    }

    private WorldCache read(UUID worldId, String name, String environment) {
        Path file = file(worldId);
        if (Files.exists(file)) {
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                return WorldCache.readFrom(input, worldId, name, environment);
            } catch (IOException error) {
                warning.accept("지도 캐시 파일을 읽을 수 없어 빈 캐시로 시작합니다(" + name + "): " + error.getMessage());
            }
        }
        return new WorldCache(worldId, name, environment, 0L, 0L);
    }

    private Path file(UUID worldId) { return folder.resolve(worldId + ".cache"); }
}
