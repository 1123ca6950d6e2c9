/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();
}
