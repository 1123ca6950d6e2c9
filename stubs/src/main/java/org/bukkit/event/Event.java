/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit.event;

/** What the plugin manager hands to the listeners' event handlers. */
public abstract class Event {
}
