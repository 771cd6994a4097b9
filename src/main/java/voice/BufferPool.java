/*
 * Hands out Buffer objects and takes them back once a caller is done.
 */
package voice;

public interface BufferPool {
    Buffer getBuffer();
    void freeBuffer(Buffer buf);
}
