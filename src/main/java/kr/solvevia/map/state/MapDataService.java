/*
 * Serves the map API from a volatile state snapshot and a cache repository. `update` swaps in a
 * new `StateSnapshot`, and `stateJson` serializes whichever snapshot is current. `viewport` looks
 * up a world cache, picks a sample step with `effectiveStep`, queries samples and builds the JSON
 * body plus an ETag hashed from the world, revision, bounds and step. `clear` and `rebuild` pass
 * the world id to injected callbacks, then run the state refresh callback.
 */
package kr.solvevia.map.state;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import kr.solvevia.map.Json;
import kr.solvevia.map.cache.CacheRepository;
import kr.solvevia.map.cache.MapSample;
import kr.solvevia.map.cache.WorldCache;
import kr.solvevia.map.web.ApiPayload;
import kr.solvevia.map.web.MapApi;

/** Converts loaded caches into bounded JSON and limits the sample density of viewport queries. */
public final class MapDataService implements MapApi {
    private final CacheRepository caches;
    private final int baseSampleStep;
    private final Runnable stateRefreshRequest;
    private final Consumer<UUID> clearRequest;
    private final Consumer<UUID> rebuildRequest;
    /**
     * Volatile so a snapshot published by `update` on one thread is visible to request threads;
     * each `stateJson` call reads the reference once.
     */
    private volatile StateSnapshot state = StateSnapshot.empty();

    public MapDataService(
        CacheRepository caches,
        int baseSampleStep,
        Runnable stateRefreshRequest,
        Consumer<UUID> clearRequest,
        Consumer<UUID> rebuildRequest
    ) {
        this.caches = caches;
        this.baseSampleStep = baseSampleStep;
        this.stateRefreshRequest = stateRefreshRequest;
        this.clearRequest = clearRequest;
        this.rebuildRequest = rebuildRequest;
    }

    public void update(StateSnapshot next) { state = next; }

    @Override
    public String stateJson(boolean includeCoordinates) { return state.toJson(includeCoordinates); }

    @Override
    public ApiPayload viewport(UUID worldId, int minX, int maxX, int minZ, int maxZ, int requestedStep) {
        WorldCache cache = caches.get(worldId);
        // Null tells the caller the world has no cache in the repository.
        if (cache == null) return null;
        // The view is read once, and its revision feeds both the JSON body and the ETag identity.
        var view = cache.view();
        int step = effectiveStep(minX, maxX, minZ, maxZ, requestedStep);
        List<MapSample> samples = cache.query(minX, maxX, minZ, maxZ, step);
        StringBuilder sampleJson = new StringBuilder();
        for (int index = 0; index < samples.size(); index++) {
            if (index > 0) sampleJson.append(',');
            var sample = samples.get(index);
            sampleJson.append('{')
                .append("\"x\":").append(sample.x()).append(',')
                .append("\"z\":").append(sample.z()).append(',')
                .append("\"y\":").append(sample.y()).append(',')
                .append("\"color\":").append(Json.quote(sample.color())).append(',')
                .append("\"type\":").append(Json.quote(sample.type()))
                .append('}');
        }
        // "truncated" is true once the sample count reaches `WorldCache.MAX_QUERY_SAMPLES`, which
        // signals that the query may have been capped.
        String json = "{\"world\":" + Json.quote(view.worldName())
            + ",\"worldUuid\":" + Json.quote(worldId.toString())
            + ",\"revision\":" + view.revision()
            + ",\"minX\":" + minX
            + ",\"maxX\":" + maxX
            + ",\"minZ\":" + minZ
            + ",\"maxZ\":" + maxZ
            + ",\"step\":" + step
            + ",\"truncated\":" + (samples.size() >= WorldCache.MAX_QUERY_SAMPLES)
            + ",\"samples\":[" + sampleJson + "]}";
        // Requests with the same bounds and effective step share a tag even if their requested
        // steps differed, and a new revision changes the tag.
        String identity = worldId + ":" + view.revision() + ":" + minX + ":" + maxX + ":" + minZ + ":" + maxZ + ":" + step;
        return new ApiPayload(json, etag(identity));
    }

    @Override
    public void clear(UUID worldId) {
        clearRequest.accept(worldId);
        // The refresh runs after the clear request, so the next snapshot can reflect it.
        stateRefreshRequest.run();
    }

    @Override
    public void rebuild(UUID worldId) {
        rebuildRequest.accept(worldId);
        // Same order as `clear`: the rebuild request goes first, then the state refresh.
        stateRefreshRequest.run();
    }

    // Coarsens the step so the estimated sample count stays near the cap, rounded up to a multiple of the base step.
    private int effectiveStep(int minX, int maxX, int minZ, int maxZ, int requestedStep) {
        // Widths are computed in long so `maxX - minX` cannot overflow int. An inverted range
        // gives zero or negative area, so `sqrt` yields 0 or NaN, the cast gives 0, and the
        // minimum falls back to the base step.
        long width = (long) maxX - minX + 1L;
        long depth = (long) maxZ - minZ + 1L;
        double estimatedBaseSamples = (double) width * depth / (baseSampleStep * baseSampleStep);
        // If the estimated base-step samples are 9 times the cap, the square root is 3 and the
        // minimum step becomes 3 times the base. The square root is used because the step shrinks
        // samples along both axes.
        int densityMultiplier = (int) Math.ceil(Math.sqrt(estimatedBaseSamples / WorldCache.MAX_QUERY_SAMPLES));
        int minimum = Math.max(baseSampleStep, densityMultiplier * baseSampleStep);
        int normalizedRequest = Math.max(baseSampleStep, requestedStep);
        int normalized = Math.max(minimum, normalizedRequest);
        // Rounds up to a multiple of the base step, e.g. 5 becomes 6 with base 2, in long so a
        // step near the int maximum cannot wrap. This needs baseSampleStep greater than zero.
        long rounded = ((normalized + (long) baseSampleStep - 1) / baseSampleStep) * baseSampleStep;
        // The 8192 cap is applied after rounding, so a capped step is a multiple of the base only
        // when the base divides 8192.
        return (int) Math.min(rounded, 8192);
    }

    /**
     * Hashes the UTF-8 identity with SHA-256 and keeps the first 12 bytes as 24 lowercase hex
     * characters, wrapped in double quotes as a strong ETag.
     */
    static String etag(String identity) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
            return '"' + HexFormat.of().formatHex(digest, 0, 12) + '"';
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 is a required algorithm on standard Java platforms, so this branch is not
            // expected to run.
            throw new IllegalStateException(impossible);
        }
    }
}
