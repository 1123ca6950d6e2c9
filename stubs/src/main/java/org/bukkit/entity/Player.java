/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Player {
    String getName();

    UUID getUniqueId();

    World getWorld();

    Location getLocation();
}
