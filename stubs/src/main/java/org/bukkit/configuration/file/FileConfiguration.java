/* Stand-in for the Bukkit API: only the members that SolveViaMap, the example server and the tests call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A flat YAML configuration, with the defaults that fill keys it lacks; SnakeYAML reads and writes it. */
public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    /** The value, or def when the key is missing or not a boolean. */
    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    /** The value, or def when the key is missing or not a number. */
    public int getInt(String path, int def) {
        return values.get(path) instanceof Number value ? value.intValue() : def;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    /** The value, or the default for the key. */
    public String getString(String path) {
        Object def = defaults.get(path);
        return getString(path, def == null ? null : def.toString());
    }

    public void set(String path, Object value) { values.put(path, value); }

    public FileConfigurationOptions options() { return options; }

    public void load(InputStream input) throws IOException { read(input, values); }

    public void loadDefaults(InputStream input) throws IOException { read(input, defaults); }

    public void save(File file) throws IOException {
        Map<String, Object> written = new LinkedHashMap<>(values);
        if (options.copyDefaults()) defaults.forEach(written::putIfAbsent);
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(dumper).dump(written), StandardCharsets.UTF_8);
    }

    private static void read(InputStream input, Map<String, Object> target) throws IOException {
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            Object document = new Yaml().load(reader);
            if (document instanceof Map<?, ?> map) {
                map.forEach((key, value) -> target.put(String.valueOf(key), value));
            } else if (document != null) {
                throw new IOException("config is not a map");
            }
        } catch (RuntimeException error) {
            throw new IOException(error.getMessage(), error);
        }
    }
}
