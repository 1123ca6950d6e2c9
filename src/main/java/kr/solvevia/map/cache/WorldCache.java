/*
 * Holds one world's sampled chunks keyed by packed chunk coordinates, with a running sample total
 * and chunk extent kept by add. The server thread calls put and clear, which bump the revision
 * through changed; HTTP threads call view and query. CacheRepository checks changedSinceSave, runs
 * writeTo on its save thread, then calls saved with the revision writeTo returned. readFrom
 * rebuilds a cache from that output through add, so loading is not counted as a change.
 */
package kr.solvevia.map.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The sampled chunks of one world. put and clear run on the server thread while HTTP threads
 * query and the save thread writes, so every access holds this cache's lock.
 */
public final class WorldCache {
    /** The most samples one query returns. */
    public static final int MAX_QUERY_SAMPLES = 120_000;
    /**
     * Checked as the first int by readFrom; a file starting with anything else is rejected with an
     * IOException.
     */
    private static final int FILE_MAGIC = 0x53564D43;
    private final UUID worldId;
    private final String worldName;
    private final String environment;
    private final Map<Long, ChunkSnapshot> chunks = new HashMap<>();
    private long revision;
    private long updatedAt;
    private long savedRevision;
    private int sampleCount;
    /**
     * Chunk extent since the last clear: add sets it from the first chunk and only widens it after
     * that, so replacing a chunk never shrinks it.
     */
    private int minChunkX, maxChunkX, minChunkZ, maxChunkZ;

    WorldCache(UUID worldId, String worldName, String environment, long revision, long updatedAt) {
        this.worldId = worldId;
        this.worldName = worldName;
        this.environment = environment;
        this.revision = revision;
        this.updatedAt = updatedAt;
        // Starting savedRevision at revision means a cache just read or created is not written
        // again until it changes.
        this.savedRevision = revision;
    }

    /** Replaces that chunk's samples. */
    public synchronized void put(ChunkSnapshot chunk) {
        add(chunk);
        changed();
    }

    public synchronized void clear() {
        chunks.clear();
        sampleCount = 0;
        changed();
    }

    public synchronized CacheView view() {
        // Chunk bounds become inclusive block bounds: chunks -4 to 4 give blocks -4*16 = -64 to
        // 4*16+15 = 79.
        MapBounds bounds = chunks.isEmpty() ? MapBounds.NONE
            : new MapBounds(minChunkX * 16, maxChunkX * 16 + 15, minChunkZ * 16, maxChunkZ * 16 + 15, false);
        return new CacheView(worldId, worldName, revision, updatedAt, chunks.size(), sampleCount, bounds);
    }

    /** The samples inside the inclusive bounds whose x and z lie on the step grid, at most MAX_QUERY_SAMPLES. */
    public synchronized List<MapSample> query(int minX, int maxX, int minZ, int maxZ, int step) {
        List<MapSample> result = new ArrayList<>();
        // floorDiv keeps negative blocks in their chunk: block -15 is chunk -1, where plain
        // division would give 0, and block 15 is chunk 0.
        int fromChunkX = Math.floorDiv(minX, 16), toChunkX = Math.floorDiv(maxX, 16);
        int fromChunkZ = Math.floorDiv(minZ, 16), toChunkZ = Math.floorDiv(maxZ, 16);
        for (ChunkSnapshot chunk : chunks.values()) {
            if (chunk.chunkX() < fromChunkX || chunk.chunkX() > toChunkX
                || chunk.chunkZ() < fromChunkZ || chunk.chunkZ() > toChunkZ) continue;
            for (MapSample sample : chunk.samples()) {
                // Samples outside the block bounds or off the step grid are left out; with step 8
                // from x -16 to 15 that keeps x -16, -8, 0 and 8.
                if (sample.x() < minX || sample.x() > maxX || sample.z() < minZ || sample.z() > maxZ
                    || Math.floorMod(sample.x(), step) != 0 || Math.floorMod(sample.z(), step) != 0) continue;
                result.add(sample);
                // Stops at the cap, so a capped result holds whichever chunks the HashMap
                // iteration reached first.
                if (result.size() >= MAX_QUERY_SAMPLES) return result;
            }
        }
        return result;
    }

    synchronized boolean changedSinceSave() { return revision != savedRevision; }

    /**
     * Records the revision a finished write held; if a put ran during the write, revision is
     * already ahead and the cache stays changed for the next save.
     */
    synchronized void saved(long writtenRevision) { savedRevision = writtenRevision; }

    /** Writes the cache as it stands now and returns the revision written; the lock is not held while writing. */
    long writeTo(DataOutputStream output) throws IOException {
        List<ChunkSnapshot> copy;
        long writtenRevision, writtenUpdatedAt;
        // Only the copy is made under the lock, so put and query are not held up by disk output;
        // the snapshots need no copying because each holds an unmodifiable list.
        synchronized (this) {
            copy = new ArrayList<>(chunks.values());
            writtenRevision = revision;
            writtenUpdatedAt = updatedAt;
        }
        // Layout: magic, name, environment, revision, updatedAt, chunk count, then per chunk x, z,
        // sampledAt and sample count, then per sample x, z, y, colour and type.
        output.writeInt(FILE_MAGIC);
        output.writeUTF(worldName);
        output.writeUTF(environment);
        output.writeLong(writtenRevision);
        output.writeLong(writtenUpdatedAt);
        output.writeInt(copy.size());
        for (ChunkSnapshot chunk : copy) {
            output.writeInt(chunk.chunkX());
            output.writeInt(chunk.chunkZ());
            output.writeLong(chunk.sampledAt());
            output.writeInt(chunk.samples().size());
            for (MapSample sample : chunk.samples()) {
                output.writeInt(sample.x());
                output.writeInt(sample.z());
                output.writeInt(sample.y());
                output.writeUTF(sample.color());
                output.writeUTF(sample.type());
            }
        }
        return writtenRevision;
    }

    /** Reads what writeTo wrote; the world's current name and environment are kept. */
    static WorldCache readFrom(DataInputStream input, UUID worldId, String worldName, String environment)
        throws IOException {
        if (input.readInt() != FILE_MAGIC) throw new IOException("not a map cache file");
        input.readUTF();
        input.readUTF();
        // Arguments are evaluated left to right, so the first long read is the revision and the
        // second updatedAt, matching writeTo's order.
        WorldCache cache = new WorldCache(worldId, worldName, environment, input.readLong(), input.readLong());
        for (int chunkCount = input.readInt(); chunkCount > 0; chunkCount--) {
            int chunkX = input.readInt(), chunkZ = input.readInt();
            long sampledAt = input.readLong();
            List<MapSample> samples = new ArrayList<>();
            for (int sampleCount = input.readInt(); sampleCount > 0; sampleCount--) {
                samples.add(new MapSample(input.readInt(), input.readInt(), input.readInt(), input.readUTF(), input.readUTF()));
            }
            cache.add(new ChunkSnapshot(chunkX, chunkZ, sampledAt, samples));
        }
        return cache;
    }

    private void add(ChunkSnapshot chunk) {
        // Chunk x fills the high 32 bits and z the low 32; masking z keeps a negative z from
        // sign-extending over x, so x 1, z -1 packs to 0x00000001FFFFFFFF.
        ChunkSnapshot previous = chunks.put(((long) chunk.chunkX() << 32) | (chunk.chunkZ() & 0xFFFFFFFFL), chunk);
        // Adds the new list's size and takes away the replaced one's, so swapping one 16-sample
        // chunk for another leaves the total unchanged.
        sampleCount += chunk.samples().size() - (previous == null ? 0 : previous.samples().size());
        // After a clear the map is empty, so the next chunk added is the only one and resets the
        // extent instead of widening old values.
        boolean first = chunks.size() == 1;
        minChunkX = first ? chunk.chunkX() : Math.min(minChunkX, chunk.chunkX());
        maxChunkX = first ? chunk.chunkX() : Math.max(maxChunkX, chunk.chunkX());
        minChunkZ = first ? chunk.chunkZ() : Math.min(minChunkZ, chunk.chunkZ());
        maxChunkZ = first ? chunk.chunkZ() : Math.max(maxChunkZ, chunk.chunkZ());
    }

    private void changed() {
        revision++;
        updatedAt = System.currentTimeMillis();
    }

    public record CacheView(
        UUID worldId,
        String worldName,
        long revision,
        long updatedAt,
        int chunkCount,
        int sampleCount,
        MapBounds bounds
    ) {}
}
