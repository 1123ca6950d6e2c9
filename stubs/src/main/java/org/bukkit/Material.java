/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit;

/** Only the materials of the example server's terrain. */
public enum Material {
    WATER,
    SAND,
    GRASS_BLOCK,
    STONE,
    SNOW_BLOCK,
    NETHERRACK,
    LAVA,
    END_STONE
}
