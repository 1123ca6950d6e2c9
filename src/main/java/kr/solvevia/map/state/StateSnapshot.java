/*
 * Holds one moment of server status and serializes it for the state endpoint. Players and worlds
 * are written through their own `toJson` methods and joined with commas, and the coordinate flag
 * is passed to each player.
 */
package kr.solvevia.map.state;

import java.util.List;

import kr.solvevia.map.Json;

public record StateSnapshot(
    String serverName,
    int maxPlayers,
    List<PlayerView> players,
    List<WorldView> worlds,
    int pendingChunks,
    long droppedChunks,
    long generatedAt
) {
    public StateSnapshot {
        // `List.copyOf` keeps the snapshot unaffected by later changes to the caller's lists, and
        // it throws `NullPointerException` for a null list or null element.
        players = List.copyOf(players);
        worlds = List.copyOf(worlds);
    }

    public static StateSnapshot empty() {
        // Placeholder state used before the first `update`, stamped with the current time.
        return new StateSnapshot("Minecraft Server", 0, List.of(), List.of(), 0, 0L, System.currentTimeMillis());
    }

    public String toJson(boolean includeCoordinates) {
        StringBuilder playerJson = new StringBuilder();
        for (int index = 0; index < players.size(); index++) {
            if (index > 0) playerJson.append(',');
            playerJson.append(players.get(index).toJson(includeCoordinates));
        }
        StringBuilder worldJson = new StringBuilder();
        for (int index = 0; index < worlds.size(); index++) {
            if (index > 0) worldJson.append(',');
            worldJson.append(worlds.get(index).toJson());
        }
        // "online" is the size of the players list, not a separate count; the API and plugin
        // versions are fixed literals.
        return "{\"apiVersion\":2"
            + ",\"pluginVersion\":\"2.1.0\""
            + ",\"serverName\":" + Json.quote(serverName)
            + ",\"online\":" + players.size()
            + ",\"maxPlayers\":" + maxPlayers
            + ",\"players\":[" + playerJson + "]"
            + ",\"worlds\":[" + worldJson + "]"
            + ",\"cache\":{\"pendingChunks\":" + pendingChunks + ",\"droppedChunks\":" + droppedChunks + "}"
            + ",\"generatedAt\":" + generatedAt + '}';
    }
}
