package kr.solvevia.map.cache;

/** The highest block of one column: block coordinates, its y, its colour and its material name. */
public record MapSample(int x, int z, int y, String color, String type) {}
