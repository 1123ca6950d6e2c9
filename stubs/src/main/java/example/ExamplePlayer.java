/* Stand-in for a Bukkit player, part of the example server. */
package example;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class ExamplePlayer implements Player {
    private final String name;
    private final UUID uniqueId;
    private final Location location;

    ExamplePlayer(String name, Location location) {
        this.name = name;
        // The same name always gives the same UUID, as on an offline-mode server.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uniqueId; }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public Location getLocation() { return location; }
}
