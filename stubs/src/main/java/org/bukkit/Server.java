/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    List<World> getWorlds();

    /** The world with this UUID, or null. */
    World getWorld(UUID uid);

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();
}
