package kr.solvevia.map.cache;

import java.util.UUID;

/** A chunk of one world, by chunk coordinates. */
public record ChunkRef(UUID worldId, int x, int z) {}
