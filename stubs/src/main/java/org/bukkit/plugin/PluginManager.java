/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers each @EventHandler method of the listener for the plug-in. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Hands the event to each registered handler that takes its type. */
    void callEvent(Event event);

    /** Runs onDisable once, then drops the plug-in's tasks and handlers. */
    void disablePlugin(Plugin plugin);
}
