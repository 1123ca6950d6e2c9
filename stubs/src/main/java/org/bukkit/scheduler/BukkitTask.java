/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
}
