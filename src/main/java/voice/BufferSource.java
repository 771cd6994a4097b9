/*
 * Supplies data buffers to a consumer, which hands each one back through freeData.
 */
package voice;

public interface BufferSource {
    Buffer getData();
    void freeData(Buffer buf);
}
