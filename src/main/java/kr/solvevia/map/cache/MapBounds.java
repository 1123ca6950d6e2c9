package kr.solvevia.map.cache;

/** An inclusive block area; an empty one has no area and its coordinates mean nothing. */
public record MapBounds(int minX, int maxX, int minZ, int maxZ, boolean empty) {
    public static final MapBounds NONE = new MapBounds(0, 0, 0, 0, true);
}
