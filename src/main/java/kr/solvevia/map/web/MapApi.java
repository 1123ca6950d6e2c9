/*
 * Operations the web layer calls for server state, map viewports and cache clear or rebuild.
 */
package kr.solvevia.map.web;

import java.util.UUID;

public interface MapApi {
    String stateJson(boolean includeCoordinates);
    ApiPayload viewport(UUID worldId, int minX, int maxX, int minZ, int maxZ, int requestedStep);
    void clear(UUID worldId);
    void rebuild(UUID worldId);
}
