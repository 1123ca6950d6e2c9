/*
 * Fills one row of 480 chunks and checks that WorldCache caps a query over everything at
 * MAX_QUERY_SAMPLES, that a stepped query keeps only grid points inside inclusive bounds, and that
 * a repeated chunk key replaces the held chunk.
 */
package kr.solvevia.map.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class WorldCacheTest {
    @Test
    void queryKeepsInclusiveBoundsAndTheStepGridAndStopsAtTheCap() {
        WorldCache cache = new WorldCache(UUID.randomUUID(), "world", "NORMAL", 0L, 0L);
        // 480 chunks of 256 samples each, 122,880 in all, in the chunk row z = -1.
        for (int chunkX = 0; chunkX < 480; chunkX++) {
            List<MapSample> samples = new ArrayList<>();
            for (int x = 0; x < 16; x++) {
                for (int z = -16; z < 0; z++) samples.add(new MapSample(chunkX * 16 + x, z, 64, "#328e48", "GRASS_BLOCK"));
            }
            cache.put(new ChunkSnapshot(chunkX, -1, 0L, samples));
        }
        assertEquals(WorldCache.MAX_QUERY_SAMPLES, cache.query(-100_000, 100_000, -100, 100, 1).size());
        // x 0, 4, 8, 12, 16 and z -16, -12 lie on the grid of 4 inside the bounds.
        assertEquals(10, cache.query(-3, 16, -16, -9, 4).size());

        // Chunk (0, -1) is put again with one sample, so its 256 samples drop out and the chunk
        // count stays 480.
        cache.put(new ChunkSnapshot(0, -1, 0L, List.of(new MapSample(0, -16, 64, "#2b78a6", "WATER"))));
        WorldCache.CacheView view = cache.view();
        assertEquals(480, view.chunkCount());
        assertEquals(479 * 256 + 1, view.sampleCount());
        // 481 puts in all, the 480 chunks plus this replacement, give revision 481.
        assertEquals(481, view.revision());
        // 7679 is 480 × 16 − 1, the last x of chunk 479, and the one row spans z -16 to -1.
        assertEquals(new MapBounds(0, 7679, -16, -1, false), view.bounds());
    }
}
