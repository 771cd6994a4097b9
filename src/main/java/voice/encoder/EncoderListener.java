/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package voice.encoder;

public interface EncoderListener {

}
