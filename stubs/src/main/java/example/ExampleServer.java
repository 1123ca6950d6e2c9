/*
 * Stand-in for a Bukkit server, which no reachable registry serves: the example host. It makes
 * three worlds and one player, loads the plug-in that plugin.yml names and ticks 20 times a second.
 */
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** Console commands and ticks run on the server thread; the console is read on its own thread. */
public final class ExampleServer implements Server {
    private static final Logger LOGGER = Logger.getLogger("Server");
    private static final String USAGE = "명령: join 이름 월드 X Y Z | quit 이름 | chunk 월드 CX CZ"
        + " | world 이름 NORMAL|NETHER|THE_END | unload 월드 | stop";
    private final File runFolder;
    private final ExampleScheduler scheduler = new ExampleScheduler();
    private final ExamplePluginManager pluginManager = new ExamplePluginManager(scheduler);
    private final List<ExampleWorld> worlds = new CopyOnWriteArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Queue<String> console = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private JavaPlugin plugin;

    public ExampleServer(File runFolder) {
        this.runFolder = runFolder;
        // Any later server replaces this static one, whereas Bukkit's own setServer throws once a
        // server is set.
        Bukkit.setServer(this);
        worlds.add(new ExampleWorld("world", World.Environment.NORMAL, 4));
        worlds.add(new ExampleWorld("world_nether", World.Environment.NETHER, 4));
        worlds.add(new ExampleWorld("world_the_end", World.Environment.THE_END, 4));
        players.put("Steve", new ExamplePlayer("Steve", worlds.get(0).getSpawnLocation()));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        ConsoleHandler handler = new ConsoleHandler();
        handler.setEncoding("UTF-8");
        Logger root = Logger.getLogger("");
        for (var old : root.getHandlers()) root.removeHandler(old);
        root.addHandler(handler);

        ExampleServer server = new ExampleServer(new File("run"));
        CountDownLatch stopped = new CountDownLatch(1);
        // Ctrl+C and SIGTERM stop the tick loop and wait for the plug-in to be disabled.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.running = false;
            try {
                stopped.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }));
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) server.console.add(line);
            } catch (IOException ignored) {
                // The server goes on without a console.
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        server.loadPlugin();
        LOGGER.info(USAGE);
        while (server.running) {
            long started = System.nanoTime();
            server.tick();
            long left = 50L - (System.nanoTime() - started) / 1_000_000L;
            if (left > 0) Thread.sleep(left);
        }
        server.shutdown();
        stopped.countDown();
    }

    /** Loads and enables the class that plugin.yml names; its data folder is plugins/NAME. */
    public JavaPlugin loadPlugin() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream input = ExampleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (input == null) throw new IOException("plugin.yml이 클래스 경로에 없습니다.");
            description = new Yaml().load(input);
        }
        String name = String.valueOf(description.get("name"));
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(runFolder, "plugins/" + name));
        LOGGER.info(name + " " + description.get("version") + " 플러그인을 켭니다.");
        plugin.setEnabled(true);
        return plugin;
    }

    /** One tick: the console's commands, then the tasks that are due. */
    public void tick() {
        for (String line; (line = console.poll()) != null; ) command(line);
        scheduler.tick();
    }

    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> {
                    World world = world(words[2]);
                    players.put(words[1], new ExamplePlayer(words[1], new Location(world,
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]))));
                    // The event is built with no player, so listeners must find the new player
                    // among the online players, unlike Bukkit's PlayerJoinEvent, which carries the
                    // player and a join message.
                    pluginManager.callEvent(new PlayerJoinEvent());
                }
                case "quit" -> {
                    if (players.containsKey(words[1])) pluginManager.callEvent(new PlayerQuitEvent());
                    players.remove(words[1]);
                }
                case "chunk" -> {
                    World world = world(words[1]);
                    pluginManager.callEvent(new ChunkLoadEvent(world,
                        world.getChunkAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]))));
                }
                case "world" -> {
                    ExampleWorld world = new ExampleWorld(words[1], World.Environment.valueOf(words[2]), 4);
                    worlds.add(world);
                    pluginManager.callEvent(new WorldLoadEvent(world));
                }
                case "unload" -> {
                    World world = world(words[1]);
                    // The world is removed whatever the listeners do, while Bukkit lets a listener
                    // cancel a world unload.
                    pluginManager.callEvent(new WorldUnloadEvent(world));
                    worlds.remove(world);
                }
                case "stop" -> running = false;
                case "" -> { }
                default -> LOGGER.info(USAGE);
            }
        } catch (RuntimeException error) {
            LOGGER.warning("명령을 처리할 수 없습니다: " + line + " (" + error + ")");
        }
    }

    /** Disables the plug-in, whose final save then runs. */
    public void shutdown() {
        LOGGER.info("플러그인을 끄고 서버를 멈춥니다.");
        if (plugin != null) pluginManager.disablePlugin(plugin);
    }

    public ExampleWorld world(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("알 수 없는 월드: " + name));
    }

    @Override
    public String getName() { return "Example Server"; }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    @Override
    public World getWorld(UUID uid) {
        return worlds.stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    /**
     * Fixed at 20 here, whereas a Bukkit server takes its player limit from its settings.
     */
    @Override
    public int getMaxPlayers() { return 20; }
}
