/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit.event;

/** A class whose @EventHandler methods take events. */
public interface Listener {
}
