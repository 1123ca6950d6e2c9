/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;

public interface World {
    String getName();

    UUID getUID();

    Environment getEnvironment();

    Location getSpawnLocation();

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int x, int z);

    /** Loads the chunk when it is not loaded. */
    Chunk getChunkAt(int x, int z);

    /** The highest block of the column that is not air. */
    Block getHighestBlockAt(int x, int z);

    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
