/*
 * Maps a material name to a hex map color by case-sensitive substring tests. The tests run in a
 * fixed order, the first group that matches wins, and any name that matches none gets a default
 * color.
 */
package kr.solvevia.map;

public final class MaterialPalette {
	private MaterialPalette() {
	}

	/**
	 * The order of the groups matters. SANDSTONE stops at the sand group and never reaches STONE.
	 * END_STONE is checked before the general stone group. DEEPSLATE_DIAMOND_ORE falls through to
	 * the stone group. The material must not be null.
	 */
	public static String colorFor(String material) {
		if (containsAny(material, "WATER", "KELP", "SEAGRASS", "ICE")) {
			return "#2b78a6";
		}
		if (containsAny(material, "LAVA", "MAGMA")) {
			return "#d95b2b";
		}
		if (containsAny(material, "SAND", "SANDSTONE")) {
			return "#c9bd75";
		}
		if (containsAny(material, "GRASS", "LEAVES", "MOSS", "VINE", "AZALEA")) {
			return "#328e48";
		}
		if (containsAny(material, "SNOW", "POWDER_SNOW", "QUARTZ")) {
			return "#dceff4";
		}
		if (containsAny(material, "END_STONE")) {
			return "#c5c285";
		}
		if (containsAny(material, "STONE", "DEEPSLATE", "ORE", "TUFF", "BASALT")) {
			return "#666d68";
		}
		if (containsAny(material, "DIRT", "MUD", "ROOTED", "PODZOL")) {
			return "#745638";
		}
		if (containsAny(material, "NETHERRACK", "CRIMSON", "NETHER_WART")) {
			return "#84343b";
		}
		if (containsAny(material, "WARPED")) {
			return "#2e7c78";
		}
		// AIR, CAVE_AIR and VOID_AIR end in AIR; the *_STAIRS blocks only contain it.
		if (material.endsWith("AIR") || containsAny(material, "VOID")) {
			return "#111820";
		}
		return "#4f7f52";
	}

	/**
	 * Returns on the first candidate found in the value. With no candidates, it returns false.
	 */
	private static boolean containsAny(String value, String... candidates) {
		for (String candidate : candidates) {
			if (value.contains(candidate)) {
				return true;
			}
		}
		return false;
	}
}
