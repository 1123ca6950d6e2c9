/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** A plug-in's main class; the host calls init, then setEnabled. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final boolean isEnabled() { return enabled; }

    /** The flag changes first, so onDisable already sees the plug-in disabled. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    public final Server getServer() { return server; }

    public final Logger getLogger() { return logger; }

    public final File getDataFolder() { return dataFolder; }

    /** A resource from the plug-in's jar, or null. */
    public InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the bundled config.yml as its defaults. */
    public void reloadConfig() {
        config = new FileConfiguration();
        try (InputStream bundled = getResource("config.yml")) {
            if (bundled != null) config.loadDefaults(bundled);
            File file = configFile();
            if (file.isFile()) {
                try (InputStream input = new FileInputStream(file)) {
                    config.load(input);
                }
            }
        } catch (IOException error) {
            logger.log(Level.SEVERE, "config.yml을 읽을 수 없습니다: " + error.getMessage());
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException error) {
            logger.log(Level.SEVERE, "config.yml을 저장할 수 없습니다: " + error.getMessage());
        }
    }

    /** Copies the bundled config.yml into the data folder unless a config.yml is there. */
    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) return;
        try (InputStream bundled = getResource("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(bundled, file.toPath());
        } catch (IOException error) {
            logger.log(Level.SEVERE, "기본 config.yml을 쓸 수 없습니다: " + error.getMessage());
        }
    }

    private File configFile() { return new File(dataFolder, "config.yml"); }
}
