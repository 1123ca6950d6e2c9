package kr.solvevia.map.cache;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * A bounded FIFO of chunks waiting to be sampled. A chunk already queued is not queued twice, and
 * a chunk offered to a full queue is dropped and counted. Used on the server thread only.
 */
public final class ChunkQueue {
    private final int maxPending;
    private final LinkedHashSet<ChunkRef> pending = new LinkedHashSet<>();
    private long dropped;

    public ChunkQueue(int maxPending) {
        this.maxPending = maxPending;
    }

    public void offer(ChunkRef chunk) {
        if (pending.contains(chunk)) return;
        if (pending.size() >= maxPending) {
            dropped++;
            return;
        }
        pending.add(chunk);
    }

    public ChunkRef poll() {
        Iterator<ChunkRef> first = pending.iterator();
        if (!first.hasNext()) return null;
        ChunkRef chunk = first.next();
        first.remove();
        return chunk;
    }

    public void removeWorld(UUID worldId) {
        pending.removeIf(chunk -> chunk.worldId().equals(worldId));
    }

    public int size() { return pending.size(); }

    public long dropped() { return dropped; }
}
