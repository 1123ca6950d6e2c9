/*
 * Drives FixedWindowRateLimiter with a hand-set clock: a limit of 2 per 1,000 ms, counted per
 * client key, refuses further calls until the clock reaches 1,000, where the next window starts.
 */
package kr.solvevia.map.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FixedWindowRateLimiterTest {
    @Test
    void eachClientGetsTheLimitPerWindow() {
        long[] now = {0L};
        FixedWindowRateLimiter limiter = new FixedWindowRateLimiter(2, 1_000L, () -> now[0]);
        assertTrue(limiter.allow("a"));
        assertTrue(limiter.allow("a"));
        assertFalse(limiter.allow("a"));
        assertTrue(limiter.allow("b"));
        now[0] = 999L;
        assertFalse(limiter.allow("a"));
        now[0] = 1_000L;
        assertTrue(limiter.allow("a"));
    }
}
