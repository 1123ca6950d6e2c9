/* Stand-in for a Bukkit world, part of the example server: a small deterministic terrain. */
package example;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Chunks are loaded and unloaded on the server thread only. */
public final class ExampleWorld implements World {
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Set<Long> loadedChunks = new LinkedHashSet<>();

    /** Loads the square of chunks within radius of the spawn chunk. */
    ExampleWorld(String name, Environment environment, int radius) {
        this.name = name;
        // The same name always gives the same UUID, so cache files outlive a restart.
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.environment = environment;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) getChunkAt(x, z);
        }
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUID() { return uid; }

    @Override
    public Environment getEnvironment() { return environment; }

    @Override
    public Location getSpawnLocation() { return new Location(this, 0, getHighestBlockAt(0, 0).getY() + 1, 0); }

    @Override
    public Chunk[] getLoadedChunks() {
        return loadedChunks.stream().map(key -> new Area((int) (key >> 32), key.intValue())).toArray(Chunk[]::new);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(key(x, z)); }

    @Override
    public Chunk getChunkAt(int x, int z) {
        loadedChunks.add(key(x, z));
        return new Area(x, z);
    }

    public void unloadChunk(int x, int z) { loadedChunks.remove(key(x, z)); }

    /** Water, sand, grass, stone and snow by height; netherrack with lava pools; end stone. */
    @Override
    public Block getHighestBlockAt(int x, int z) {
        double wave = Math.sin(x / 23.0) * Math.cos(z / 29.0) + 0.5 * Math.sin((x + 2 * z) / 41.0);
        int height = 64 + (int) Math.round(wave * 14);
        return switch (environment) {
            case NETHER -> wave < -0.5 ? new Column(Material.LAVA, 31) : new Column(Material.NETHERRACK, height);
            case THE_END -> new Column(Material.END_STONE, 50 + (int) Math.round(wave * 6));
            default -> height < 62 ? new Column(Material.WATER, 62)
                : new Column(height < 65 ? Material.SAND : height < 74 ? Material.GRASS_BLOCK
                    : height < 80 ? Material.STONE : Material.SNOW_BLOCK, height);
        };
    }

    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    private record Area(int x, int z) implements Chunk {
        @Override
        public int getX() { return x; }

        @Override
        public int getZ() { return z; }
    }

    private record Column(Material type, int y) implements Block {
        @Override
        public Material getType() { return type; }

        @Override
        public int getY() { return y; }
    }
}
