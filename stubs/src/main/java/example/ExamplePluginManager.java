/* Stand-in for a Bukkit server's plugin manager, part of the example server. */
package example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class ExamplePluginManager implements PluginManager {
    private final ExampleScheduler scheduler;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    ExamplePluginManager(ExampleScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and no priority is read, so handlers run in registration
        // order, while Bukkit also scans the listener class's own non-public methods and orders
        // handlers by EventPriority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException error) {
                Logger.getLogger("Server").log(Level.SEVERE, event.getClass().getSimpleName() + " 처리 중 오류가 났습니다.",
                    error instanceof InvocationTargetException invocation ? invocation.getCause() : error);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.isEnabled()) javaPlugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    private record Handler(Plugin plugin, Listener listener, Method method) {}
}
