/*
 * Counts requests per client key in fixed time windows held in a concurrent map. `allow` admits a
 * request while the current window's count is under the limit, and starts a fresh window once the
 * old one expires. The number of tracked keys is bounded by `MAX_CLIENTS`, and expired windows are
 * pruned only when that bound is hit.
 */
package kr.solvevia.map.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

public final class FixedWindowRateLimiter {
    private static final int MAX_CLIENTS = 4096;
    private final int limit;
    private final long windowMillis;
    private final LongSupplier clock;
    private final Map<String, Window> clients = new ConcurrentHashMap<>();

    public FixedWindowRateLimiter(int limit, long windowMillis) {
        this(limit, windowMillis, System::currentTimeMillis);
    }

    /**
     * Accepts any millisecond clock in place of the system time.
     */
    FixedWindowRateLimiter(int limit, long windowMillis, LongSupplier clock) {
        this.limit = limit;
        this.windowMillis = windowMillis;
        this.clock = clock;
    }

    public boolean allow(String client) {
        long now = clock.getAsLong();
        Window existing = clients.get(client);
        // Keeps the map bounded: at saturation, unknown clients are rejected
        // unless pruning expired windows frees room.
        if (existing == null && clients.size() >= MAX_CLIENTS) {
            prune(now);
            if (clients.size() >= MAX_CLIENTS) return false;
        }
        // The one-element array lets the `compute` lambda report its decision, because the lambda
        // cannot assign a local variable.
        boolean[] allowed = {false};
        clients.compute(client, (ignored, window) -> {
            // With a 1000 ms window started at 5000, a call at 6000 opens a new window with count
            // 1. A call at 4000 does too, because the clock moved backwards.
            if (window == null || now - window.startedAt >= windowMillis || now < window.startedAt) {
                allowed[0] = true;
                return new Window(now, 1);
            }
            // A rejected call returns the window unchanged, so it neither counts nor extends the
            // window.
            if (window.count >= limit) return window;
            allowed[0] = true;
            return new Window(window.startedAt, window.count + 1);
        });
        return allowed[0];
    }

    private void prune(long now) {
        clients.entrySet().removeIf(entry -> now - entry.getValue().startedAt >= windowMillis);
    }

    private record Window(long startedAt, int count) {}
}
