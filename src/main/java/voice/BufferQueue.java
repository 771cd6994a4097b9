package voice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A fixed set of buffers passed from a writer (BufferPool side) to a reader (BufferSource side)
 * and back; each side waits while it has none.
 */
public final class BufferQueue implements BufferPool, BufferSource {
    /**
     * empty holds buffers the writer may fill and filled holds buffers waiting for the reader.
     * Both queues are unbounded, so add never blocks.
     */
    private final BlockingQueue empty = new LinkedBlockingQueue();
    private final BlockingQueue filled = new LinkedBlockingQueue();

    /**
     * Adds count empty buffers of size bytes.
     */
    public final void allocate(int count, int size) {
        for (int i = 0; i < count; i++) {
            empty.add(new Buffer(size));
        }
    }

    @Override
    public final Buffer getBuffer() {
        return take(empty);
    }

    @Override
    public final void freeBuffer(Buffer buf) {
        // The writer releases a buffer it has filled, so the buffer moves to the reader's side.
        filled.add(buf);
    }

    @Override
    public final Buffer getData() {
        return take(filled);
    }

    @Override
    public final void freeData(Buffer buf) {
        // The reader returns a buffer it has read, so the writer can fill it again.
        empty.add(buf);
    }

    /**
     * Puts the end mark on both sides, behind what each side already holds.
     */
    public final void end() {
        // The writer's mark lets a recorder waiting for an empty buffer wake up and end.
        empty.add(Buffer.getShared());
        filled.add(Buffer.getShared());
    }

    // An interrupted wait returns null, which both loops take as no data.
    private static Buffer take(BlockingQueue queue) {
        try {
            return (Buffer) queue.take();
        } catch (InterruptedException e) {
            return null;
        }
    }
}
