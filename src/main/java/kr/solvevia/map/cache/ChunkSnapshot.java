package kr.solvevia.map.cache;

import java.util.List;

/** The samples taken from one chunk at sampledAt; the list is copied, so it can be shared. */
public record ChunkSnapshot(int chunkX, int chunkZ, long sampledAt, List<MapSample> samples) {
    public ChunkSnapshot {
        samples = List.copyOf(samples);
    }
}
