/*
 * Turns the plugin's config into one immutable settings record. Out-of-range numbers and bad
 * sample steps are replaced by fixed defaults, and each replacement is reported through the
 * warning consumer. With public access off, the bind address is forced to loopback. With it on,
 * the address is validated and an access token shorter than 32 characters is replaced by a random
 * one. The generatedToken flag tells the caller that the new token must be written back to the
 * config.
 */
package kr.solvevia.map;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.configuration.file.FileConfiguration;

public record MapSettings(
	boolean webEnabled,
	int webPort,
	String bindAddress,
	boolean publicAccess,
	String accessToken,
	boolean exposePlayerCoordinates,
	int chunksPerTick,
	int sampleStepBlocks,
	int cacheSaveIntervalSeconds,
	int maxPendingChunks,
	int requestsPerMinute,
	boolean generatedToken
) {
	/**
	 * Each allowed step divides the 16-block chunk width, so the sampling grid fits a chunk
	 * evenly: step 4 gives offsets 0, 4, 8 and 12 on each axis, which is 16 samples per chunk.
	 */
	private static final Set<Integer> VALID_SAMPLE_STEPS = Set.of(1, 2, 4, 8, 16);

	public static MapSettings load(FileConfiguration config, Consumer<String> warning) {
		boolean publicAccess = config.getBoolean("public-access", false);
		// An out-of-range value becomes the fallback, not the nearest bound: web-port 70000
		// becomes 8124, not 65535.
		int port = clamp(config.getInt("web-port", 8124), 1, 65_535, 8124, "web-port", warning);
		int chunksPerTick = clamp(config.getInt("chunks-per-tick", 2), 1, 16, 2, "chunks-per-tick", warning);
		int saveInterval = clamp(config.getInt("cache-save-interval-seconds", 30), 5, 600, 30,
			"cache-save-interval-seconds", warning);
		int maxPending = clamp(config.getInt("max-pending-chunks", 2048), 64, 16_384, 2048,
			"max-pending-chunks", warning);
		int requestsPerMinute = clamp(config.getInt("requests-per-minute", 120), 30, 600, 120,
			"requests-per-minute", warning);
		int sampleStep = config.getInt("sample-step-blocks", 4);
		if (!VALID_SAMPLE_STEPS.contains(sampleStep)) {
			warning.accept("sample-step-blocks 값이 올바르지 않아 4로 조정했습니다.");
			sampleStep = 4;
		}

		String configuredAddress = value(config.getString("bind-address", "127.0.0.1"));
		// When public access is off, the configured address is neither validated nor used.
		String bindAddress = publicAccess ? validatedAddress(configuredAddress, warning) : "127.0.0.1";
		String token = value(config.getString("access-token", ""));
		boolean generatedToken = false;
		// A non-public setup keeps the configured token as it is, even if it is empty. 32 random
		// bytes encode to 43 URL-safe characters without padding.
		if (publicAccess && token.length() < 32) {
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
			generatedToken = true;
		}

		return new MapSettings(
			config.getBoolean("web-enabled", true),
			port,
			bindAddress,
			publicAccess,
			token,
			config.getBoolean("expose-player-coordinates", false),
			chunksPerTick,
			sampleStep,
			saveInterval,
			maxPending,
			requestsPerMinute,
			generatedToken
		);
	}

	/**
	 * Both bounds are inclusive. The warning names the key and the value it was reset to.
	 */
	private static int clamp(int value, int minimum, int maximum, int fallback, String name,
			Consumer<String> warning) {
		if (value < minimum || value > maximum) {
			warning.accept(name + " 값이 안전 범위를 벗어나 " + fallback + "으로 조정했습니다.");
			return fallback;
		}
		return value;
	}

	private static String validatedAddress(String value, Consumer<String> warning) {
		try {
			// Long values and values containing slash or percent are rejected before any lookup.
			// The lookup may resolve a host name, and the result is returned as a numeric address.
			// Any failure, including a multicast result, falls back to loopback.
			if (value.length() > 64 || value.contains("/") || value.contains("%")) {
				throw new IllegalArgumentException("invalid address");
			}
			InetAddress address = InetAddress.getByName(value);
			if (address.isMulticastAddress()) {
				throw new IllegalArgumentException("multicast address");
			}
			return address.getHostAddress();
		} catch (Exception error) {
			warning.accept("bind-address가 올바르지 않아 127.0.0.1을 사용합니다.");
			return "127.0.0.1";
		}
	}

	/**
	 * A missing string becomes empty, so callers can test its length without a null check.
	 */
	private static String value(String value) {
		return value == null ? "" : value.trim();
	}
}
