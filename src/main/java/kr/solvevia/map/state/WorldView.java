/*
 * Serializes one world's metadata, spawn point, revision and cache counts as a JSON object, with
 * its block bounds as a nested object.
 */
package kr.solvevia.map.state;

import java.util.UUID;

import kr.solvevia.map.Json;
import kr.solvevia.map.cache.MapBounds;

public record WorldView(
    String name,
    UUID uuid,
    String environment,
    int spawnX,
    int spawnZ,
    long revision,
    long updatedAt,
    int chunkCount,
    int sampleCount,
    MapBounds bounds
) {
    public String toJson() {
        // Bounds are written as JSON null when `bounds.empty()` is true, so clients must handle
        // both shapes.
        String boundsJson = bounds.empty()
            ? "null"
            : "{\"minX\":" + bounds.minX() + ",\"maxX\":" + bounds.maxX()
                + ",\"minZ\":" + bounds.minZ() + ",\"maxZ\":" + bounds.maxZ() + "}";
        return "{\"name\":" + Json.quote(name)
            + ",\"uuid\":" + Json.quote(uuid.toString())
            + ",\"environment\":" + Json.quote(environment)
            + ",\"spawnX\":" + spawnX
            + ",\"spawnZ\":" + spawnZ
            + ",\"revision\":" + revision
            + ",\"updatedAt\":" + updatedAt
            + ",\"chunkCount\":" + chunkCount
            + ",\"sampleCount\":" + sampleCount
            + ",\"bounds\":" + boundsJson + '}';
    }
}
