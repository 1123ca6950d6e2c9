/*
 * Serializes one player as a JSON object with name, UUID, world name and world UUID, adding block
 * coordinates only when the caller asks for them.
 */
package kr.solvevia.map.state;

import java.util.UUID;

import kr.solvevia.map.Json;

public record PlayerView(String name, UUID uuid, String world, UUID worldId, int x, int y, int z) {
    public String toJson(boolean includeCoordinates) {
        StringBuilder json = new StringBuilder("{")
            .append("\"name\":").append(Json.quote(name)).append(',')
            .append("\"uuid\":").append(Json.quote(uuid.toString())).append(',')
            .append("\"world\":").append(Json.quote(world)).append(',')
            .append("\"worldUuid\":").append(Json.quote(worldId.toString()));
        // With the flag off, the x, y and z keys are left out entirely rather than sent as null.
        if (includeCoordinates) {
            json.append(',').append("\"x\":").append(x)
                .append(',').append("\"y\":").append(y)
                .append(',').append("\"z\":").append(z);
        }
        return json.append('}').toString();
    }
}
