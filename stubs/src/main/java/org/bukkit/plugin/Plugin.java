/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit.plugin;

/** A loaded plug-in, as the plugin manager and the scheduler know it. */
public interface Plugin {
}
